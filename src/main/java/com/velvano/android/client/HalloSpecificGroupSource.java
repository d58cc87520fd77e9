package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velvano.entity.Group;
import com.velvano.entity.User;

public class HalloSpecificGroupSource extends HalloClientSource {

	private Group group;
	
	public HalloSpecificGroupSource(Group group,
			HalloClientSession session, Context context) {
		
		super(session, context);
		this.group = group;
	}	
	
	public void rename(String newName,HalloClientCallback callback){
		this.notifyGroupChanged();
	}
		
	public void changePrivacyStatus(String privacyStatus,HalloClientCallback callback){
		this.notifyGroupChanged();
	}
	
	public void setNotificationsEnabled(boolean isEnabled,HalloClientCallback callback){
		this.notifyGroupChanged();
	}
	
	/**
	 * Sets the flag to true and sends no broadcast, unlike the other operations here.
	 */
	public void loadNotificationSettings(HalloClientCallback callback){
		//this does not actually force a new load on the group
		this.isUpToDate = true;
	}
	
	public void addUser(User user, HalloClientCallback callback){
		this.notifyGroupChanged();
	}
	
	public void removeUser(User user, HalloClientCallback callback){
		this.notifyGroupChanged();
	}
	
	public void closeGroup(HalloClientCallback callback){
		this.notifyGroupChanged();
	}
	
	public void leaveGroup(HalloClientCallback callback){
		this.notifyGroupChanged();
	}	
	
	/**
	 * Marks this source stale first, then broadcasts the group so other sources holding it can
	 * mark themselves stale too.
	 */
	private void notifyGroupChanged(){
		
		this.isUpToDate = false;
		
		//broadcast message
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
		
		//create intent for group modification
		Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
		
		//add group to intent
		broadcastIntent.putExtra("group", this.group);
		
		//send notification
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	@Override
	protected void notificationReceived(Context context, Intent intent) {

		//check to see if the message is one we care about
		if(intent.getAction().equals("com.velvano.notifications.GroupModifiedNotification"))
		{
			//check to see if group is included
			if(intent.hasExtra("group")){
				
				//get the stored group and compare it to see if it's the current one
				Group modifiedGroup = intent.getParcelableExtra("group");
				
				//if this is the modified group, then we are no longer up to date
				if(modifiedGroup.getId().equals(this.group.getId())){
					this.isUpToDate = false;
				}							
			}
			else{
				//group no longer up to date if the group is not specified
				this.isUpToDate = false;
			}
		}
	}

}
