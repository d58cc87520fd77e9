/*
 * Hosts a two-tab screen for one group, a conversation tab and a member-list tab, each running its
 * own child activity that receives the group and conversation parcelables from the launching
 * intent. On creation it reads the group from the intent extras, builds both tabs from that copy,
 * then asks the injected provider for the full group behind a progress dialog. Success replaces
 * the group field and fetches the notification setting; failure shows a message and closes the
 * screen or sends the user to sign in. The title-bar speaker toggle is shown only while the
 * conversation tab is active, and the options menu opens a settings dialog unless the group is
 * closed.
 */
package com.velvano.android.activities.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.velvano.android.R;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloGroupProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.Group;

import roboguice.activity.RoboTabActivity;

public class GroupTabsActivity extends RoboTabActivity {
    /**
     * Each tab tag is also its indicator text, and the tab-change listener compares against
     * CONVERSATION to decide the speaker button's visibility.
     */
    private static final String CONVERSATION = "conversation";
    private static final String MEMBER_LIST = "members";

    /**
     * Passed to showDialog and matched in onCreateDialog; the platform calls onCreateDialog only
     * the first time this id is shown, so the dialog keeps the group object the field held at that
     * moment.
     */
    private static final int SETTINGS_DIALOG = 1;

    @Inject protected HalloGroupProvider provider;
    @Inject protected Injector injector;

    /**
     * Starts as the parcel from the intent and is replaced by the server copy once loadGroup
     * succeeds, so code running before then sees the intent's copy.
     */
    public Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feature request must precede setContentView and setFeatureInt must follow it; the
        // platform rejects a feature request made after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.group_tabbed_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_group_conv);

        // Read before the addTab calls because addTab copies this field into each tab's extras, so
        // both tabs get the intent's copy rather than the later server copy.
        group = getIntent().getExtras().getParcelable("group");

        addTab(CONVERSATION, GroupConversationActivity.class, R.drawable.sub_tab_left);
        addTab(MEMBER_LIST, GroupMemberListActivity.class, R.drawable.sub_tab_right);

        // Set after the tabs are added, so it does not fire for the initially selected first tab
        // and the speaker button keeps the layout's own visibility until the user switches tabs.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                CheckBox button = (CheckBox) findViewById(R.id.title_speaker_button);

                // INVISIBLE rather than GONE keeps the button's space in the title bar, so the
                // title layout does not shift between tabs.
                if (tabId.equals(CONVERSATION)) {
                    // show title bar speaker button
                    button.setVisibility(View.VISIBLE);
                } else {
                    // hide title bar speaker button
                    button.setVisibility(View.INVISIBLE);
                }
            }
        });

        // grab full info from the server
        final ProgressDialog progressDialog = new ProgressDialog(this, 0);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Loads asynchronously; the progress dialog stays up until one of the two callbacks
        // dismisses it.
        provider.loadGroup(group.getId() + "", new HalloGenericCallback<Group>() {
            @Override
            public void onSuccess(Group data) {
                progressDialog.dismiss();
                // Replaces only this activity's field; the tab activities already started keep the
                // group they received in their extras.
                group = data;

                // get notification preferences
                provider.loadNotificationSettings(group.getId().toString(),
                        new HalloGenericCallback<Boolean>() {

                            @Override
                            public void onSuccess(Boolean data) {
                                // Stored on the server copy, which the settings dialog receives
                                // only if it is first created after this point; the failure
                                // callback leaves the setting as it was.
                                group.setNotificationSetting(data);

                            }
                            @Override
                            public void onFailure(APIError err, Throwable ex) {

                            }

                });

            }

            @Override
            public void onFailure(APIError err, Throwable ex) {
                progressDialog.dismiss();
                if (err != null) {
                    // The UNKNOWN code is read as the user no longer being a member; error codes
                    // other than the two handled here dismiss the dialog but leave the screen
                    // open.
                    if (err.getCode().equals(APIErrorCode.UNKNOWN)) {
                        Toast.makeText(GroupTabsActivity.this,
                                "You are no longer in this group", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (err.getCode().equals(APIErrorCode.INVALID_CREDENTIALS)) {
                        Intent intent = new Intent(GroupTabsActivity.this, GlobalTabs.class);
                        intent.putExtra("signin", true);
                        // CLEAR_TOP removes activities above an existing GlobalTabs in the task,
                        // and this activity finishes first so it does not stay behind the new
                        // screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        finish();
                        startActivity(intent);
                    }

                } else {
                    // A null APIError means the failure carried no server error, so a generic
                    // message is shown and the screen closes.
                    Toast.makeText(GroupTabsActivity.this, "Error loading group", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Each tab gets its own Intent and Bundle carrying the current group field and the
     * conversation parcelable from this activity's extras, which is null when the launching intent
     * has none.
     */
    private void addTab(String name, Class<?> activityClass, int image) {
        Intent intent = new Intent().setClass(this, activityClass);

        Bundle extras = new Bundle();
        extras.putParcelable("group", group);
        extras.putParcelable("conversation",
            getIntent().getExtras().getParcelable("conversation"));
        intent.putExtras(extras);

        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(image);
        view.setText(name);
        view.setTextSize(12);
        view.setTextColor(getResources().getColor(R.color.tapvox_darkgray4));

        // The same name serves as the tab's tag and as the text of its custom indicator view.
        TabHost.TabSpec spec = getTabHost().newTabSpec(name).setContent(intent).setIndicator(view);

        getTabHost().addTab(spec);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is added, so onOptionsItemSelected does not check which item was picked.
        menu.add("Settings").setIcon(R.drawable.settingsicon);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than SETTINGS_DIALOG return null.
        Dialog d = null;
        switch(id) {
        case SETTINGS_DIALOG:
            d = new GroupSettingsDialog(this, group, new GroupSettingsDialog.OnLeaveGroupListener() {
                @Override
                public void leftGroup(Group group) {
                    // go back to the previous screen
                    finish();
                }
            });
            // The dialog is built with new rather than by the injector, so its injectable members
            // are filled here before it is shown.
            injector.injectMembers(d);
            break;
        }
        return d;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // don't show the settings dialog if the group is closed
        if(!group.getClosed())
            showDialog(SETTINGS_DIALOG);
        // Returns true even when the dialog is suppressed, so the selection is always consumed.
        return true;
    }
}
