/*
 * Defines the broadcast action strings the client uses to announce changes, such as conversations,
 * groups, users, world messages, connection requests, sessions and linked social accounts, and
 * builds one shared IntentFilter that matches most of them. The strings are plain constants used
 * as Intent actions. A sender puts one as the action of a broadcast, and a receiver registered
 * with HALLO_INTENT_FILTER gets every action the static block added. Receivers then branch on the
 * action string, so they compare string values, not the Java field names.
 */
package com.velvano.android.client;

import android.content.IntentFilter;

/**
 * Holds only static members and has no behaviour beyond building the filter when the class is
 * first loaded, so any first reference to the class makes the filter ready to use.
 */
public class HalloClientNotifications {

    /**
     * Each value is the action string an Intent carries, and matching is an exact string
     * comparison on that value. Renaming a field is harmless, but changing a value breaks any
     * sender or receiver that still uses the old text.
     */
    public static final String ConversationsModifiedNotification = "com.velvano.notifications.ConversationsModifiedNotification";
    public static final String One2OneConversationModifiedNotification = "com.velvano.notifications.One2OneConversationModifiedNotification";
    public static final String GroupConversationModifiedNotification = "com.velvano.notifications.GroupConversationModifiedNotification";
    public static final String GroupModifiedNotification = "com.velvano.notifications.GroupModifiedNotification";
    public static final String GroupClosedNotification = "com.velvano.notifications.GroupClosedNotification";
    public static final String UserLeftGroupNotification = "com.velvano.notifications.UserLeftGroupNotification";
    public static final String UserAddedToGroupNotification = "com.velvano.notifications.UserAddedToGroupNotification";
    public static final String UserRemovedFromGroupNotification = "com.velvano.notifications.UserRemovedFromGroupNotification";
    public static final String UserModifiedNotification = "com.velvano.notifications.UserModifiedNotification";
    /**
     * The field name is spelled Notifcation, while its value is spelled ModifiedNotification, so
     * callers must use the field name exactly as it is written.
     */
    public static final String UserSettingsModifiedNotifcation = "com.velvano.notifications.UserSettingsModifiedNotification";

    public static final String WorldMessagePostedNotification = "com.velvano.notifications.WorldMessagePostedNotification";
    public static final String WorldMessageReplyNotification = "com.velvano.notifications.WorldMessageReplyNotification";
    public static final String WorldMessageLikedNotification = "com.velvano.notifications.WorldMessageLikedNotification";
    public static final String WorldMessageUnlikedNotification = "com.velvano.notifications.WorldMessageUnlikedNotification";
    public static final String WorldMessageReportedNotification = "com.velvano.notifications.WorldMessageReportedNotification";

    /**
     * The field names say MySelf, but the values are SubscribedToUserNotification and
     * UnsubscribedFromUserNotification. Anything that logs or matches the raw action will see
     * those shorter strings.
     */
    public static final String SubscribedMySelfToUserNotification = "com.velvano.notifications.SubscribedToUserNotification";
    public static final String UnsubscribedMySelfFromUserNotification = "com.velvano.notifications.UnsubscribedFromUserNotification";

    public static final String UserConnectionRequestNotification = "com.velvano.notifications.UserConnectionRequestNotification";
    public static final String UserConnectionRequestApprovedNotification = "com.velvano.notifications.UserConnectionRequestApprovedNotification";
    public static final String UserConnectionRequestDeniedNotification = "com.velvano.notifications.UserConnectionRequestDeniedNotification";
    public static final String UserConnectionDisconnectedNotification = "com.velvano.notifications.UserConnectionDisconnectedNotification";

    public static final String MessageDeletedNotification = "com.velvano.notifications.MessageDeletedNotification";

    /**
     * This action is not added to HALLO_INTENT_FILTER, so a receiver registered only with that
     * filter never gets it. Code that needs it must register a filter that lists it.
     */
    public static final String ConversationHeaderModifiedNotification = "com.velvano.notifications.ConversationHeaderModifiedNotification";

    public static final String HalloContactJoinedNotification = "com.velvano.notifications.HalloContactJoinedNotification";
    public static final String HalloNewNotificationNotice = "com.velvano.notifications.HalloNewNotificationNotice";

    public static final String LocalAddressBookContactsChanged = "com.velvano.notifications.LocalAddressBookContactsChanged";

    public static final String SessionStartedNotification = "com.velvano.notifications.SessionStartedNotification";
    public static final String SessionEndedNotification = "com.velvano.notifications.SessionEndedNotification";

    public static final String HalloTwitterConnectedNotification = "com.velvano.notifications.HalloTwitterConnectedNotification";
    public static final String HalloFacebookConnectedNotification = "com.velvano.notifications.HalloFacebookConnectedNotification";
    /**
     * Like ConversationHeaderModifiedNotification, this action is left out of HALLO_INTENT_FILTER.
     * Its value also ends in ChangedNotification, unlike its field name.
     */
    public static final String HalloSocialConnectionsChanged = "com.velvano.notifications.HalloSocialConnectionsChangedNotification";

    public static final String WorldMessageDeletedNotification = "com.velvano.notifications.WorldMessageDeletedNotification";

    public static final String HalloHeadphonePlug = "com.velvano.notifications.HalloHeadphonePlug";

	/**
	 * One IntentFilter instance is shared by every class that registers with it. A call to
	 * addAction on it from anywhere changes what all later registrations match.
	 */
	public static final IntentFilter HALLO_INTENT_FILTER;
	static {
		// The filter gets actions only, with no categories, data schemes or MIME types. Under
		// Android's matching rules, a broadcast that carries a data URI or a type does not match,
		// even when its action is in the list.
		HALLO_INTENT_FILTER = new IntentFilter();
		// The order of these addAction calls does not affect matching, because an Intent matches
		// if its action equals any listed action. Adding a new constant above does nothing for
		// receivers until it is also added here.
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.ConversationsModifiedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.One2OneConversationModifiedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.GroupConversationModifiedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.GroupModifiedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.GroupClosedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserLeftGroupNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserAddedToGroupNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserRemovedFromGroupNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserModifiedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserSettingsModifiedNotifcation);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.SubscribedMySelfToUserNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UnsubscribedMySelfFromUserNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserConnectionRequestNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserConnectionRequestApprovedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserConnectionRequestDeniedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.UserConnectionDisconnectedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.MessageDeletedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessagePostedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessageReplyNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessageLikedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessageUnlikedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessageReportedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.LocalAddressBookContactsChanged);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.SessionStartedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.SessionEndedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.HalloContactJoinedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.HalloNewNotificationNotice);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.HalloTwitterConnectedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.HalloFacebookConnectedNotification);
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.WorldMessageDeletedNotification);
		// The headphone action is listed with the other actions, so receivers on this filter get
		// it mixed with data-change events and must check the action before they act.
		HALLO_INTENT_FILTER.addAction(HalloClientNotifications.HalloHeadphonePlug);
	}
	
}
