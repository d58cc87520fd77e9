/*
 * Holds a user and an up-to-date flag for that user's replied messages. loadRepliedMessages sets
 * the inherited isUpToDate flag. notificationReceived clears it when any of the same five message
 * actions used by the feed source arrives.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.velvano.entity.User;

public class HalloUserRepliedMessagesSource extends HalloClientSource {	
	private User user;
	
	public HalloUserRepliedMessagesSource(User user, HalloClientSession session, Context context) {
		super(session, context);
		this.user = user;
	}
	
	public void loadRepliedMessages(Long startIndex, Long pageSize, final HalloClientCallback callback) {
		isUpToDate = true;
	}

	/**
	 * A deleted, liked, unliked, posted or replied message clears the flag; other actions leave it
	 * as it is.
	 */
	@Override
	protected void notificationReceived(Context context, Intent notification) {
		//Check for MessageDeletedNotification
		if (notification.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageLikedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageLikedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageUnlikedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageUnlikedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessagePostedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessagePostedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageReplyNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageReplyNotification")) {
			isUpToDate = false;
		}
	}
}
