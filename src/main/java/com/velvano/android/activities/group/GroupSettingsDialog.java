/*
 * A settings dialog for one group, whose layout and actions depend on whether the session user
 * owns the group, decided once in the constructor. Owners can toggle privacy, rename the group
 * through a nested name dialog, and close the group. Non-owners see the invitation policy as text
 * and can leave. Every change goes through the group provider: on success the returned group or
 * value is stored, and on failure the toggles are reset from the stored group. Closing or leaving
 * dismisses the dialog and then reports the returned group to the OnLeaveGroupListener through the
 * handler.
 */
package com.velvano.android.activities.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloGroupProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.Group;
import com.velvano.entity.User;

public class GroupSettingsDialog extends Dialog implements View.OnClickListener{

	/**
	 * Replaced by the group returned from privacy changes and renames, and read by every later
	 * call and view refresh.
	 */
	protected Group group;
	@Inject
	protected HalloGroupProvider groupProvider;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the dialog; the toasts
	 * and the listener call are posted to it.
	 */
	private final Handler handler = new Handler();
	protected ToggleButton privacyToggle;
	protected ToggleButton notificationToggle;
	/**
	 * Computed once in the constructor, so it does not follow later changes to the group's owner.
	 */
	protected boolean isOwner;
	
	protected TextView nameText;
	protected View groupNameButton;
	protected OnLeaveGroupListener listener;
	
	public GroupSettingsDialog(Context context, Group group, OnLeaveGroupListener listener) {
		super(context,R.style.Theme_Tapvox_Dialog);
		
		this.listener = listener;
		this.group = group;
		
		User me = HalloClientSession.currentSession().getSessionUser();
		this.isOwner = group.getOwner().equals(me);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);

		// Both layouts must provide the ids looked up below. The owner layout also needs the
		// privacy switch, and the non-owner layout needs the status title.
		if(this.isOwner) {
			this.setContentView(R.layout.group_settings_owner);
		} else {
			this.setContentView(R.layout.group_settings_nonowner);
		}
		ImageButton button = (ImageButton) this.findViewById(R.id.group_settings_button);

		this.groupNameButton = this.findViewById(R.id.group_settings_name_button);
		this.groupNameButton.setOnClickListener(this);
		
		this.nameText = (TextView) this.findViewById(R.id.group_settings_name);
		this.nameText.setText(this.group.getName());
		
		// If this isn't the owner, set its member text view.
		if(!this.isOwner) {
			TextView statusTitle = (TextView) findViewById(R.id.group_status_title);
			TextView statusText = (TextView) this.findViewById(R.id.group_settings_status_text);
			if(!this.group.getIsPublic()) {
				statusTitle.setText("Invitations");
				statusText.setText("Only the group owner can add new members");
			} else {
				statusTitle.setText("Invitations");
				statusText.setText("Anyone in the group can add new members");
			}
		}else{
			TextView statusText = (TextView) this.findViewById(R.id.group_settings_status_text);
			this.privacyToggle = (ToggleButton) this.findViewById(R.id.group_settings_group_switch);
			// A checked switch means private, so its state is the inverse of getIsPublic.
			privacyToggle.setChecked(!this.group.getIsPublic());
			
			statusText.setText("Only you can add new members");
			// Each flip sends "private" or "public". Success and failure both reset the switch
			// from the stored group, so it ends up showing either the server's answer or the
			// previous state.
			privacyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					String privacyStatus;
					if(checked)
					{
						privacyStatus = "private";
					}
					else
					{
						privacyStatus = "public";
					}
					groupProvider.changePrivacyStatus(group.getId().toString(), privacyStatus, new HalloGenericCallback<Group>(){
						public void onSuccess(Group data) {
							group = data;
							privacyToggle.setChecked(!group.getIsPublic());  
						}
						public void onFailure(APIError error, Throwable throwable) {
							Toast.makeText(getContext(), "Failed to change group status", Toast.LENGTH_SHORT).show();
							privacyToggle.setChecked(!group.getIsPublic()); 
						}});
				}});
		}

		// The notification toggle exists in both layouts. A successful call applies the returned
		// Boolean to the toggle and the group, and a failure restores the stored setting.
		this.notificationToggle = (ToggleButton) this.findViewById(R.id.group_notification_settings);
		notificationToggle.setChecked(this.group.getNotificationSetting());
		notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton compoundButton,boolean checked) {
				groupProvider.setNotificationSettings(checked, group.getId().toString(), new HalloGenericCallback<Boolean>(){

					public void onSuccess(Boolean data) {
				    	notificationToggle.setChecked(data);
				    	group.setNotificationSetting(data);
					}
					public void onFailure(APIError error, Throwable throwable) {
				    	notificationToggle.setChecked(group.getNotificationSetting());
				    	Toast.makeText(getContext(), "Failed to change group notification setting", Toast.LENGTH_SHORT).show();
					}});
			}});
		
		// Shares onClick with the name button. Any view other than the name button is treated as
		// the close or leave action.
		button.setOnClickListener(this);
	}
	
	/**
	 * Repeats the text setup from onCreate without attaching listeners; the rename callback uses
	 * it to show the new name.
	 */
	private void setViewContent(){
		this.nameText = (TextView) this.findViewById(R.id.group_settings_name);
		this.nameText.setText(this.group.getName());
		
		// If this isn't the owner, set its member text view.
		if(!this.isOwner) {
			TextView statusTitle = (TextView) findViewById(R.id.group_status_title);
			TextView statusText = (TextView) this.findViewById(R.id.group_settings_status_text);
			if(!this.group.getIsPublic()) {
				statusTitle.setText("Invitations");
				statusText.setText("Only the group owner can add new members");
			} else {
				statusTitle.setText("Invitations");
				statusText.setText("Anyone in the group can add new members");
			}
		}else{
			TextView statusText = (TextView) this.findViewById(R.id.group_settings_status_text);
			this.privacyToggle = (ToggleButton) this.findViewById(R.id.group_settings_group_switch);
			privacyToggle.setChecked(!this.group.getIsPublic());
			
			statusText.setText("Only you can add new members");
		}
	}

	public void onClick(View v) {
		// Only owners get a rename dialog; for others a tap on the name does nothing.
		if (v.equals(this.groupNameButton)){
			if (this.isOwner){
				NameChangeDialog dialog = new NameChangeDialog();
				dialog.show();
			}
		}else{
			if(this.isOwner) {
				new AlertDialog.Builder(this.getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Close Group")
				.setMessage("Are you sure you want to close this group?")
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The close request is sent only after confirmation. The group from the
						// response goes to displayToastAndLeaveGroup, and a failure only toasts.
						GroupSettingsDialog.this.groupProvider.closeGroup(GroupSettingsDialog.this.group.getId().toString(), new HalloGenericCallback<Group>() {
							@Override
							public void onSuccess(Group data) {
								GroupSettingsDialog.this.displayToastAndLeaveGroup("You has successfully closed the group", data);
							}

							@Override
							public void onFailure(APIError err, Throwable e) {
								GroupSettingsDialog.this.displayToast("Failed to close group");
							}
						});
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
			} else {
				new AlertDialog.Builder(this.getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Leave Group")
				.setMessage("Are you sure you want to leave this group?")
				.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Same confirm-then-request flow as closing, but calls leaveGroup for a
						// non-owner.
						GroupSettingsDialog.this.groupProvider.leaveGroup(GroupSettingsDialog.this.group.getId().toString(), new HalloGenericCallback<Group>() {
							@Override
							public void onSuccess(Group data) {
								GroupSettingsDialog.this.displayToastAndLeaveGroup("You has successfully left the group", data);
							}

							@Override
							public void onFailure(APIError err, Throwable e) {
								GroupSettingsDialog.this.displayToast("Failed to leave group");
							}
						});
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
			}
		}

	}

	private void displayToastAndLeaveGroup(final String message, final Group group) {
		// Dismisses first; the listener call and toast are posted, so they run after this method
		// returns.
		dismiss();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.leftGroup(group);
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void displayToast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * Inner dialog that shares the outer group field and provider, so a successful rename updates
	 * the settings dialog directly.
	 */
	private class NameChangeDialog extends Dialog implements TextView.OnEditorActionListener{

		private EditText editText;
		public NameChangeDialog() {
			super(GroupSettingsDialog.this.getContext(),R.style.Theme_Tapvox_Dialog_Group_Dialog);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Opens with the soft keyboard already showing for the name field.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			this.setContentView(R.layout.group_name_dialog);
			// The length filter caps the typed name at 30 characters.
			InputFilter[] filterLength = new InputFilter[]{new InputFilter.LengthFilter(30)};
			this.editText = (EditText) findViewById(R.id.group_edit_dialog);
			this.editText.setFilters(filterLength);
			this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.editText.setOnEditorActionListener(this);
		}


		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean retval = false;
	        if (actionId == EditorInfo.IME_ACTION_DONE) {
	        	String name = this.editText.getText().toString();
	        	if (TextUtils.isEmpty(name)){
	        		Toast.makeText(getContext(), "Cannot make an empty group name", Toast.LENGTH_SHORT).show();
	        	}else{
	        		groupProvider.rename(group.getId().toString(), name, new HalloGenericCallback<Group>(){
	
						public void onSuccess(Group data) {
							group = data;
							setViewContent();
						}
	
						public void onFailure(APIError error, Throwable throwable) {
							Toast.makeText(getContext(), "Error changing group name", Toast.LENGTH_SHORT).show();
						}});
	        		
	        		this.dismiss();
	        		retval = true;
	        	}
	        }
			return retval;
		}
		
	}
	
	/**
	 * Implemented by the host to react after the user has closed or left the group; it receives
	 * the group from the response.
	 */
	public interface OnLeaveGroupListener{
		void leftGroup(Group group);
	}
}
