package com.velvano.android.activities.signup;

/**
 * One Facebook friend in an invite checklist: the friend's Facebook id and name, and whether the
 * row is checked.
 */
public class FacebookOnboardUser {
    private Long id;
    private String name;
    private boolean checked;

    public FacebookOnboardUser() {
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
