/*
 * Pairs a notification type with an enabled flag that defaults to true. Equality and hashCode look
 * only at the type, so a set holds at most one setting per type whatever the flag.
 * User.addNotificationSetting relies on this.
 */
package com.velvano.entity;

import android.os.Parcelable;

public class UserNotificationSetting extends BaseEntity implements Parcelable {
    private UserNotificationType type;
    private Boolean enabled = true;
    
    public UserNotificationType getType() {
        return type;
    }
    public void setType(UserNotificationType type) {
        this.type = type;
    }
    public Boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns null for a null type; a null enabled keeps the default of true.
     */
    public static UserNotificationSetting create(UserNotificationType type, Boolean enabled) {
        if (type == null)
            return null;
        
        UserNotificationSetting notif = new UserNotificationSetting();
        notif.setType(type);
        if (enabled != null)
            notif.setEnabled(enabled);
        return notif;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof UserNotificationSetting)
        {
            if (this == o)
            {
                return true;
            }
            else
            {
                UserNotificationSetting u = (UserNotificationSetting) o;
                // Compares enum constants by identity; two settings that both have a null type are
                // also equal.
                if (this.getType() == u.getType())
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return type == null ? 0 : type.hashCode();
    }

}
