/*
 * Runs a started Android service that turns command intents into calls on a web API and reports
 * each outcome as a broadcast. Callers use the static send helpers, which put extras on an
 * explicit intent. onStartCommand matches the action and calls an action method. That method
 * builds a URL from API_URL, sends it through the shared async HTTP client and parses a JSON reply
 * with one shared Gson; it broadcasts an intent with the same action, or with that action plus
 * CATEGORY_FAILURE when the request fails. Sign-in and startup instead make blocking posts on a
 * private handler thread, store the session cookie and keep the signed-in user in me, which later
 * requests and the conversation cache read. The current user and the conversation lists are kept
 * as sticky broadcasts, which getMe and getCachedConversations read back without binding to the
 * service.
 */
package com.velvano.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.LandingActivity;
import com.velvano.android.activities.signup.BoardingActivity;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.AddressBookMatch;
import com.velvano.entity.BaseEntity;
import com.velvano.entity.ConnectionRequest;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.EmailAddress;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.Message;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.PagedLikes;
import com.velvano.entity.PagedRecentActivities;
import com.velvano.entity.PagedSubscriptions;
import com.velvano.entity.PagedUsers;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.facebook.FacebookUser;
import com.velvano.gson.deserializers.ConversationDeserializer;
import com.velvano.gson.deserializers.DateDeserializer;
import com.velvano.gson.deserializers.MessageDeserializer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BestMatchSpec;
import org.apache.http.message.BasicNameValuePair;

import roboguice.service.RoboService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TapvoxClientService extends RoboService {

	/**
	 * Matches the result broadcasts of the actions added in the static block below. Because the
	 * failure category is also on the filter, an intent matches whether or not it carries
	 * CATEGORY_FAILURE: a filter may hold categories the intent lacks, but not the reverse.
	 * ACTION_CONVERSATION_CACHE and ACTION_GET_CURRENT_USER are not on it; they are read through
	 * their own filters in the static readers.
	 */
	public static final IntentFilter INTENT_FILTER = new IntentFilter();

	/**
	 * Sent to start the service without a command; onStartCommand treats it like a null intent and
	 * runs performStartup on the client thread.
	 */
	public static final String ACTION_START_UP = "com.tapvox.android.TapVoxClientService.StartUp";

	public static final String ACTION_SIGN_IN_WITH_FACEBOOK = "com.tapvox.android.TapVoxClientService.FacebookSignIn";
	public static final String ACTION_SIGN_IN_WITH_TWITTER = "com.tapvox.android.TapVoxClientService.TwitterSignIn";
	public static final String ACTION_SIGN_IN_WITH_EMAIL = "com.tapvox.android.TapVoxClientService.EmailSignIn";
	public static final String ACTION_CREATE_ACCOUNT_WITH_FACEBOOK = "com.tapvox.android.TapVoxClientService.CreateAccountFacebook";
	public static final String ACTION_CREATE_ACCOUNT_WITH_TWITTER = "com.tapvox.android.TapVoxClientService.CreateAccountTwitter";
	public static final String ACTION_CREATE_ACCOUNT_WITH_EMAIL = "com.tapvox.android.TapVoxClientService.CreateAccountEmail";
	public static final String ACTION_C2DM_REGISTRATION = "com.tapvox.android.TapVoxClientService.C2DMRegistration";
	public static final String ACTION_NUMBER_OF_RECENT = "com.tapvox.android.TapVoxClientService.NumOfRecent";

	public static final String ACTION_ALL_CONVERSATIONS = "com.tapvox.android.TapVoxClientService.MyConversations";
	/**
	 * Added to a broadcast that carries the same action a success would, so one receiver can tell
	 * the outcome apart with hasCategory.
	 */
	public static final String CATEGORY_FAILURE = "com.tapvox.android.TapVoxClientService.Failure";

	public static final String ACTION_NOTIFICATION = "com.tapvox.android.TapVoxClientService.Notification";

	public static final String ACTION_ADDRESSBOOK_MATCH = "com.tapvox.android.TapVoxClientService.AddressBookMatch";

	public static final String ACTION_GROUP_CONVERSATIONS = "com.tapvox.android.TapVoxClientService.GroupConversations";
	/**
	 * Names a sticky broadcast whose extras are the cached conversations, one per partner id
	 * written as a decimal string; written by requestAllConversations and read by
	 * getCachedConversations.
	 */
	public static final String ACTION_CONVERSATION_CACHE = "com.tapvox.android.TapVoxClientService.ConversationCache";
	public static final String ACTION_CREATE_GROUP = "com.tapvox.android.TapVoxClientService.CreateGroup";
	public static final String ACTION_UPDATE_GROUP_NAME = "com.tapvox.android.TapVoxClientService.UpdateGroup";
	public static final String ACTION_CLOSE_GROUP = "com.tapvox.android.TapVoxClientService.CloseGroup";
	public static final String ACTION_LEAVE_GROUP = "com.tapvox.android.TapVoxClientService.LeaveGroup";
	public static final String ACTION_SEND_MESSAGE = "com.tapvox.android.TapVoxClientService.SendMessage";
	public static final String ACTION_DELETE_MESSAGE = "com.tapvox.android.TapVoxClientService.DeleteMessage";
	public static final String ACTION_UPDATE_GROUP_STATUS = "com.tapvox.android.TapVoxClientService.UpdateGroupStatus";
	public static final String ACTION_ADD_GROUP_MEMBER = "com.tapvox.android.TapVoxClientService.AddGroupMember";
	public static final String ACTION_REMOVE_GROUP_MEMBER = "com.tapvox.android.TapVoxClientService.RemoveGroupMember";

	public static final String ACTION_SEND_WORLD_MESSAGE = "com.tapvox.android.TapVoxClientService.SendWorldMessage";
	public static final String ACTION_GET_FEED = "com.tapvox.android.TapVoxClientService.GetFeed";
	public static final String ACTION_GET_REPLIES = "com.tapvox.android.TapVoxClientService.GetReplies";
	public static final String ACTION_LIKE_MESSAGE = "com.tapvox.android.TapVoxClientService.LikeMessage";
	public static final String ACTION_UNLIKE_MESSAGE = "com.tapvox.android.TapVoxClientService.UnLikeMessage";

	public static final String ACTION_GET_ALL_SUBSCRIPTIONS = "com.tapvox.android.TapVoxClientService.GetAllSubscriptions";
	public static final String ACTION_GET_USER = "com.tapvox.android.TapVoxClientService.GetUser";
	public static final String ACTION_GET_SUBSCRIPTIONS = "com.tapvox.android.TapVoxClientService.GetSubscriptions";
	public static final String ACTION_GET_SUBSCRIBERS = "com.tapvox.android.TapVoxClientService.GetSubscribers";
	public static final String ACTION_SUBSCRIBE = "com.tapvox.android.TapVoxClientService.Subscribe";
	public static final String ACTION_UNSUBSCRIBE = "com.tapvox.android.TapVoxClientService.Unsubscribe";

	public static final String ACTION_GET_LIKES = "com.tapvox.android.TapVoxClientService.Likes";
	public static final String ACTION_GET_SUGGESTED = "com.tapvox.android.TapVoxClientService.GetSuggested";
	public static final String ACTION_SEARCH_WORLD = "com.tapvox.android.TapVoxClientService.SearchWorld";
	public static final String ACTION_CONNECT = "com.tapvox.android.TapVoxClientService.Connect";
	public static final String ACTION_GET_POPULAR = "com.tapvox.android.TapVoxClientService.GetPopular";
	public static final String ACTION_REPORT_MESSAGE = "com.tapvox.android.TapVoxClientService.ReportMessage";
	public static final String ACTION_GET_PROFILE_FEED = "com.tapvox.android.TapVoxClientService.GetProfileFeed";

	public final static String ACTION_GET_RECENT_ACTIVITY = "com.tapvox.android.TapVoxClientService.GetRecentActivity";
	/**
	 * Names the sticky broadcast holding the signed-in user under the extra "me"; sent after
	 * account creation or sign-in and read by getMe.
	 */
	public final static String ACTION_GET_CURRENT_USER = "com.tapvox.android.TapVoxClientService.GetCurrentUser";

	/**
	 * Read once when the class is initialised; every request URL is formatted as this base
	 * followed by a path such as "/feed/mine/".
	 */
	public static final String API_URL = Settings.getInstance().getAPIUrl();

	/**
	 * Host and the fixed port 443 form the secure cookie origin that doPostSignIn parses session
	 * cookies against, so cookies are matched to the API host over HTTPS.
	 */
	public static final String HOST = android.net.Uri.parse(API_URL).getHost();
	public static final int PORT = 443;

	/**
	 * One client for every request; onCreate gives it the persistent cookie store, and the
	 * blocking sign-in and matching calls use its underlying HttpClient.
	 */
	private final AsyncHttpClient httpClient;
	@Inject private Facebook facebook;
	private Twitter twitter;
	private CookieStore cookieStore;
	/**
	 * Posts work to handlerThread; blocking sign-in, startup and address-book queuing run here,
	 * off the thread that calls onStartCommand.
	 */
	private final Handler clientHandler;
	private final HandlerThread handlerThread = new HandlerThread("client-thread");
	/**
	 * The signed-in user, null until an account is created or a sign-in succeeds; finishSignIn and
	 * actionGetAllSubscriptions dereference it, and the conversation cache compares senders to it.
	 */
	private User me = null;
	private final Gson gson;

	/**
	 * A single worker, so address-book match requests run one at a time in the order they were
	 * queued.
	 */
	private ExecutorService matchingService = Executors.newSingleThreadExecutor();

	/**
	 * Contacts waiting to be matched. Vector makes add and contains synchronized on the vector
	 * itself, the same lock the matching job takes when it serializes and clears the list.
	 */
	private final Vector<Contact> pendingMatches = new Vector<Contact>();

	/**
	 * Filled by requestAllConversations; its lists and map are what the conversation broadcasts
	 * carry.
	 */
	private ConversationCache cache = new ConversationCache();

	/**
	 * Actions with a request in flight, guarded by synchronizing on the list itself. It is a list,
	 * so one action can appear more than once, and remove drops one occurrence at a time.
	 */
	private ArrayList<String> activeActions = new ArrayList<String>();


	static {
		INTENT_FILTER.addAction(ACTION_SIGN_IN_WITH_FACEBOOK);
		INTENT_FILTER.addAction(ACTION_SIGN_IN_WITH_TWITTER);
		INTENT_FILTER.addAction(ACTION_SIGN_IN_WITH_EMAIL);
		INTENT_FILTER.addAction(ACTION_CREATE_ACCOUNT_WITH_FACEBOOK);
		INTENT_FILTER.addAction(ACTION_CREATE_ACCOUNT_WITH_TWITTER);
		INTENT_FILTER.addAction(ACTION_CREATE_ACCOUNT_WITH_EMAIL);

		INTENT_FILTER.addAction(ACTION_ALL_CONVERSATIONS);
		INTENT_FILTER.addAction(ACTION_GROUP_CONVERSATIONS);
		INTENT_FILTER.addAction(ACTION_ADDRESSBOOK_MATCH);
		INTENT_FILTER.addAction(ACTION_CREATE_GROUP);
		INTENT_FILTER.addAction(ACTION_UPDATE_GROUP_NAME);
		INTENT_FILTER.addAction(ACTION_CLOSE_GROUP);
		INTENT_FILTER.addAction(ACTION_LEAVE_GROUP);
		INTENT_FILTER.addAction(ACTION_UPDATE_GROUP_STATUS);
		INTENT_FILTER.addAction(ACTION_ADD_GROUP_MEMBER);
		INTENT_FILTER.addAction(ACTION_REMOVE_GROUP_MEMBER);
		INTENT_FILTER.addAction(ACTION_SEND_MESSAGE);
		INTENT_FILTER.addAction(ACTION_DELETE_MESSAGE);

		INTENT_FILTER.addAction(ACTION_SEND_WORLD_MESSAGE);
		INTENT_FILTER.addAction(ACTION_REPORT_MESSAGE);
		INTENT_FILTER.addAction(ACTION_NUMBER_OF_RECENT);
		INTENT_FILTER.addAction(ACTION_GET_FEED);
		INTENT_FILTER.addAction(ACTION_GET_PROFILE_FEED);
		INTENT_FILTER.addAction(ACTION_GET_POPULAR);
		INTENT_FILTER.addAction(ACTION_GET_REPLIES);
		INTENT_FILTER.addAction(ACTION_LIKE_MESSAGE);
		INTENT_FILTER.addAction(ACTION_UNLIKE_MESSAGE);

		INTENT_FILTER.addAction(ACTION_GET_ALL_SUBSCRIPTIONS);
		INTENT_FILTER.addAction(ACTION_GET_USER);
		INTENT_FILTER.addAction(ACTION_GET_SUBSCRIPTIONS);
		INTENT_FILTER.addAction(ACTION_GET_SUBSCRIBERS);
		INTENT_FILTER.addAction(ACTION_SUBSCRIBE);
		INTENT_FILTER.addAction(ACTION_UNSUBSCRIBE);

		INTENT_FILTER.addAction(ACTION_GET_LIKES);
		INTENT_FILTER.addAction(ACTION_GET_SUGGESTED);
		INTENT_FILTER.addAction(ACTION_SEARCH_WORLD);
		INTENT_FILTER.addAction(ACTION_CONNECT);
		INTENT_FILTER.addAction(ACTION_GET_RECENT_ACTIVITY);
		INTENT_FILTER.addCategory(CATEGORY_FAILURE);
	}

	/**
	 * Passing a null receiver to registerReceiver registers nothing and returns the latest
	 * matching sticky intent, or null if none was sent yet, that is before any sign-in. The
	 * application class loader is set so the User parcelable can be rebuilt from the extras.
	 */
	public static User getMe(Context context) {
		IntentFilter filter = new IntentFilter(ACTION_GET_CURRENT_USER);
		Intent intent = context.registerReceiver(null, filter);
		if(intent == null)
			return null;
		intent.setExtrasClassLoader(TapVoxApplication.getInstance().getClassLoader());
		return (User) intent.getParcelableExtra("me");
	}

	/**
	 * Rebuilds the map from the sticky cache broadcast: each extra key is a partner id as a
	 * decimal string, parsed back with Long.valueOf, so key "42" maps to the conversation with
	 * partner 42. When no sticky intent exists an immutable empty map is returned, so callers must
	 * not add to it.
	 */
	public static Map<Long,Conversation> getCachedConversations(Context context) {
		IntentFilter filter = new IntentFilter(TapvoxClientService.ACTION_CONVERSATION_CACHE);
		Map<Long, Conversation> map;
		Intent intent = context.registerReceiver(null, filter);
		if(intent != null) {
			intent.setExtrasClassLoader(TapVoxApplication.getInstance().getClassLoader());
			Bundle bundle = intent.getExtras();
			map = new HashMap<Long,Conversation>();
			// A sticky intent without extras yields an empty but mutable map.
			if(bundle != null)
			for(String key : bundle.keySet()) {
				Conversation conv = (Conversation) bundle.getParcelable(key);
				map.put(Long.valueOf(key), conv);
			}
		} else {
			map = Collections.emptyMap();
		}
		return map;
	}

	/**
	 * An explicit intent naming this class, so startService delivers it to onStartCommand whatever
	 * the action string.
	 */
	private static Intent createBaseIntent(Context context, String action) {
		return new Intent(context, TapvoxClientService.class).setAction(action);
	}

	/**
	 * The action picks which of the three create-account paths runs. The bitmap may be null: each
	 * create method compresses it inside a try that catches any exception, so the picture is then
	 * left out of the request.
	 */
	public static void sendCreateAccountIntent(Context context, String action, User user, String password, Bitmap bitmap) {
		Intent intent = createBaseIntent(context, action);
		intent.putExtra("user", user);
		intent.putExtra("password", password);
		intent.putExtra("bitmap",bitmap);
		context.startService(intent);
	}

	public static void sendSignInWithEmailIntent(Context context, String username,
			String password) {
		Intent intent = createBaseIntent(context, TapvoxClientService.ACTION_SIGN_IN_WITH_EMAIL);
		intent.putExtra("nameOrEmail", username);
		intent.putExtra("password", password);
		context.startService(intent);
	}

	/**
	 * Expires is stored in settings as given but applied to the Facebook session only when it is
	 * above zero, and the token only when it is non-empty.
	 */
	public static void sendSignInWithFacebookIntent(Context context, String token, long expires) {
		Intent intent = createBaseIntent(context, ACTION_SIGN_IN_WITH_FACEBOOK);
		intent.putExtra("token", token);
		intent.putExtra("expires", expires);
		context.startService(intent);
	}

	public static void sendSignInWithTwitterIntent(Context context, String authToken, String authSecret) {
		Intent intent = createBaseIntent(context, ACTION_SIGN_IN_WITH_TWITTER);
		intent.putExtra("token", authToken);
		intent.putExtra("secret", authSecret);
		context.startService(intent);
	}

	/**
	 * The registration id is posted together with the device id; the outcome is not broadcast.
	 */
	public static void sendC2DMRegistrationIntent(Context context, String registration) {
		context.startService(createBaseIntent(context, ACTION_C2DM_REGISTRATION).putExtra("registration", registration));
	}

	/**
	 * One contact per intent; contacts sent in quick succession are batched by
	 * actionAddressBookMatch.
	 */
	public static void sendAddressBookMatchIntent(Context context, Contact contact) {
		context.startService(createBaseIntent(context, ACTION_ADDRESSBOOK_MATCH).putExtra("contact", contact));
	}

	public static void sendNumberOfRecentIntent(Context context) {
		context.startService(createBaseIntent(context, ACTION_NUMBER_OF_RECENT));
	}

	/**
	 * Either this or sendGroupConversationsIntent triggers one fetch of all conversations, which
	 * answers both the all-conversations and the group-conversations broadcasts.
	 */
	public static void sendMyConversationsIntent(Context context) {
		context.startService(createBaseIntent(context, ACTION_ALL_CONVERSATIONS));
	}

	public static void sendGroupConversationsIntent(Context context) {
		context.startService(createBaseIntent(context, ACTION_GROUP_CONVERSATIONS));		
	}

	public static void sendCreateGroupIntent(Context context, Group group) {
		context.startService(createBaseIntent(context, ACTION_CREATE_GROUP).putExtra("group", group));		
	}

	public static void sendAddGroupMemberIntent(Context context, Group group, User member) {
		context.startService(createBaseIntent(context, ACTION_ADD_GROUP_MEMBER).putExtra("group", group).putExtra("member", member));		
	}
	
	public static void sendRemoveGroupMemberIntent(Context context, Group group, User member) {
		context.startService(createBaseIntent(context, ACTION_REMOVE_GROUP_MEMBER).putExtra("group", group).putExtra("member", member));		
	}
	
	public static void sendUpdateGroupNameIntent(Context context, Group group, String name) {
		context.startService(createBaseIntent(context, ACTION_UPDATE_GROUP_NAME).putExtra("group", group).putExtra("name", name));
	}

	public static void sendUpdateGroupStatusIntent(Context context, Group group, boolean isPublic) {
		context.startService(createBaseIntent(context, ACTION_UPDATE_GROUP_STATUS).putExtra("group", group).putExtra("public", isPublic));
	}

	public static void sendLeaveGroupIntent(Context context, Group group) {
		context.startService(createBaseIntent(context, ACTION_LEAVE_GROUP).putExtra("group", group));
	}

	public static void sendCloseGroupIntent(Context context, Group group) {
		context.startService(createBaseIntent(context, ACTION_CLOSE_GROUP).putExtra("group", group));	
	}

	/**
	 * Only the conversation's recipient travels in the intent; actionSendMessage picks the group
	 * endpoint when that recipient is a Group and the one-to-one endpoint otherwise. The file is
	 * passed as an absolute path and opened by the service.
	 */
	public static void sendNewMessage(Context context, File file, int duration, Conversation conv) {
		Bundle extras = new Bundle();
		extras.putString("file", file.getAbsolutePath());
		extras.putInt("duration", duration);
		extras.putParcelable("recipient", conv.getRecipient());
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_SEND_MESSAGE);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	/**
	 * A null parent posts a top-level world message; a parent makes it a reply by sending the
	 * parent's id as parentId.
	 */
	public static void sendWorldMessage(Context context, File file, int duration, String snippet, WorldMessage parent) {
		Bundle extras = new Bundle();
		extras.putString("snippet", snippet);
		extras.putString("file", file.getAbsolutePath());
		extras.putInt("duration", duration);
		extras.putParcelable("parent", parent);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_SEND_WORLD_MESSAGE);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	public static void sendLikeMessageIntent(Context context, WorldMessage message) {
		context.startService(TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_LIKE_MESSAGE).putExtra("message", message));
	}

	public static void sendReportMessageIntent(Context context, WorldMessage message) {
		context.startService(TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_REPORT_MESSAGE).putExtra("message", message));
	}


	public static void sendUnLikeMessageIntent(Context context, WorldMessage message) {
		context.startService(TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_UNLIKE_MESSAGE).putExtra("message", message));
	}


	public static void sendDeleteMessage(Context context, Message message) {
		context.startService(createBaseIntent(context, ACTION_DELETE_MESSAGE).putExtra("message", message));
	}

	public static void sendGetAllSubscriptions(Context context) {
		context.startService(createBaseIntent(context, ACTION_GET_ALL_SUBSCRIPTIONS));		
	}	

	public static void sendGetRecentActivity(Context context) {
		context.startService(createBaseIntent(context, ACTION_GET_RECENT_ACTIVITY));		
	}

	public static void sendSubscribeIntent(Context context, User user) {
		context.startService(createBaseIntent(context, ACTION_SUBSCRIBE).putExtra("user", user));		
	}

	public static void sendUnsubscribeIntent(Context context, User user) {
		context.startService(createBaseIntent(context, ACTION_UNSUBSCRIBE).putExtra("user", user));		
	}

	/**
	 * Builds the same paging extras as the feed requests: startIndex is a long offset and pageSize
	 * an item count.
	 */
	public static void sendSearchWorldIntent(Context context, String query, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		extras.putString("query", query);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_SEARCH_WORLD);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	public static void sendGetFeedIntent(Context context, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_GET_FEED);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	/**
	 * The caller's action picks the handler; those that read only startIndex and pageSize, such as
	 * ACTION_GET_FEED and ACTION_GET_POPULAR, fit these extras.
	 */
	public static void sendGetFeedIntent(Context context, String action, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		Intent intent = TapvoxClientService.createBaseIntent(context, action);
		intent.putExtras(extras);
		context.startService(intent);		
	}	

	/**
	 * Same as above plus the user whose items are wanted; ACTION_GET_PROFILE_FEED and
	 * ACTION_GET_LIKES both read "user" together with the paging extras.
	 */
	public static void sendProfileFeedIntent(Context context, String action, User user, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putParcelable("user",user);
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		Intent intent = TapvoxClientService.createBaseIntent(context, action);
		intent.putExtras(extras);
		context.startService(intent);
	}

	public static void sendGetSubscriptionsIntent(Context context, User user, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putParcelable("user", user);
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_GET_SUBSCRIPTIONS);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	public static void sendGetSubscribersIntent(Context context, User user, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putParcelable("user", user);
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_GET_SUBSCRIBERS);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	/**
	 * The message goes along so the reply broadcast can return it as "parent", letting receivers
	 * tell which thread a page of replies belongs to.
	 */
	public static void sendGetRepliesIntent(Context context, WorldMessage message, long startIndex, int pageSize) {
		Bundle extras = new Bundle();
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		extras.putParcelable("message", message);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_GET_REPLIES);
		intent.putExtras(extras);
		context.startService(intent);
	}

	/**
	 * Email and phone are posted as emailAddress and phoneNumber to the chosen user's connect
	 * endpoint.
	 */
	public static void sendConnectIntent(Context context, User user, String emailAddress, String phoneNumber) {
		context.startService(createBaseIntent(context, ACTION_CONNECT).putExtra("user", user).putExtra("email", emailAddress).putExtra("phone", phoneNumber));
	}

	public static void sendGetUserIntent(Context context, String userName) {
		context.startService(createBaseIntent(context, ACTION_GET_USER).putExtra("userName", userName));
	}

	
	/**
	 * The onboarding flag is posted as the text "true" or "false".
	 */
	public static void sendGetSuggestedIntent(Context context, long startIndex,
			int pageSize, boolean onboarding) {
		Bundle extras = new Bundle();
		extras.putLong("startIndex", startIndex);
		extras.putInt("pageSize", pageSize);
		extras.putBoolean("onboarding", onboarding);
		Intent intent = TapvoxClientService.createBaseIntent(context, TapvoxClientService.ACTION_GET_SUGGESTED);
		intent.putExtras(extras);
		context.startService(intent);		
	}

	/**
	 * Turns the caller's intent into a tap target: its action and class are overwritten so a tap
	 * starts this service with ACTION_NOTIFICATION. With request code 0 and flags 0,
	 * PendingIntent.getService returns any existing matching PendingIntent unchanged, and extras
	 * are not part of that match. Notification id 0 means each new post replaces the one already
	 * shown.
	 */
	public static void postNotification(Context context, Intent notificationIntent) {
		notificationIntent.setAction(TapvoxClientService.ACTION_NOTIFICATION);
		notificationIntent.setClass(context, TapvoxClientService.class);

		String message = notificationIntent.getStringExtra("message");
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();

		CharSequence contentTitle = "TapVox";
		CharSequence contentText = message;

		PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, 0);

		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				pendingIntent);

		// Adds the default sound; auto-cancel removes the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(0, notification);		
	}

	/**
	 * Indexes one downloaded conversation list three ways: the full list newest first, the group
	 * conversations by name, and a map from the other party's id to its conversation. It is filled
	 * from the client-thread callback of requestAllConversations; the getters hand out the live
	 * collections, which the next setConversations clears and refills in place.
	 */
	private class ConversationCache {

		/**
		 * Newest activity first, by negating compareTo. With lhs at 2000 ms and rhs at 1000 ms,
		 * compareTo gives 1, negated to -1, so lhs sorts ahead.
		 */
		private Comparator<Conversation> convComp = new Comparator<Conversation>() {
			public int compare(Conversation lhs, Conversation rhs) {
				Long t1 = lhs.getMostRecentActivityDate().getTime();
				Long t2 = rhs.getMostRecentActivityDate().getTime();
				return -t1.compareTo(t2);
			}
		};

		/**
		 * Orders groups by name with a collator at primary strength, which ignores case and
		 * accents, so "Band" and "band" compare equal and keep their list order because
		 * Collections.sort is stable.
		 */
		private Comparator<GroupConversation> groupComp = new Comparator<GroupConversation>() {

			private Collator collator = Collator.getInstance();
			{
				// Instance initializer: sets the strength once, when the comparator is built,
				// before any compare runs.
				collator.setStrength(Collator.PRIMARY);
			}

			@Override
			public int compare(GroupConversation lhs, GroupConversation rhs) {
				return collator.compare(lhs.getName(), rhs.getName());
			}
		};

		/**
		 * Null means no list has arrived yet; hasCachedConversations reports exactly that.
		 */
		private ArrayList<Conversation> conversations = null;
		private Map<Long, Conversation> cachedConversations = new HashMap<Long, Conversation>();
		private ArrayList<GroupConversation> groupConversations = new ArrayList<GroupConversation>();

		/**
		 * Keeps the given list itself, not a copy, and sorts it in place, so the caller's list is
		 * reordered too.
		 */
		public void setConversations(ArrayList<Conversation> conversations) {
			this.conversations = conversations;
			cachedConversations.clear();
			groupConversations.clear();
			for(Conversation conversation : conversations) {
				Long key;
				// Groups are keyed by the group id, the group being the recipient. A one-to-one
				// conversation is keyed by the other party: with me at id 5, sender 5 and
				// recipient 9 gives key 9, and sender 9 writing to recipient 5 gives key 9 as
				// well.
				if(conversation instanceof GroupConversation) {
					GroupConversation conv = (GroupConversation) conversation;
					groupConversations.add(conv);
					key = conv.getRecipient().getId();
				} else {
					if(conversation.getSender().equals(me))
						key = conversation.getRecipient().getId();
					else
						key = conversation.getSender().getId();
				}
				// A later conversation with the same key replaces the earlier one in the map.
				cachedConversations.put(key, conversation);
			}
			// Sorting after indexing leaves the map unaffected; the broadcasts read the lists
			// after this returns, so they see the sorted order.
			Collections.sort(conversations, convComp);
			Collections.sort(groupConversations, groupComp);
		}


		public boolean hasCachedConversations() {
			return conversations != null;
		}

		public ArrayList<Conversation> getConversations() {
			return conversations;
		}

		public ArrayList<GroupConversation> getGroupConversations() {
			return groupConversations;
		}

		public Map<Long,Conversation> getCachedConversations() {
			return cachedConversations;
		}

	}

	/**
	 * Base for every async callback: it records the action as in flight between onStart and
	 * onFinish and moves all library callbacks onto the client thread. Subclasses build their
	 * result and failure broadcasts from action.
	 */
	private class AsyncResponseHandler extends AsyncHttpResponseHandler {

		/**
		 * Protected so anonymous subclasses can name their broadcasts with it.
		 */
		protected String action;
		private Handler handler;

		public AsyncResponseHandler(String action) {
			super();
			this.action = action;
			// Deliver responses on the client thread instead of the caller's looper
			handler = new Handler(handlerThread.getLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					AsyncResponseHandler.this.handleMessage(msg);
				}
			};
		}

		/**
		 * Every library callback message passes through here. handler is null only before this
		 * constructor assigns it; a message arriving then would be handled on the calling thread.
		 */
		@Override
		protected void sendMessage(android.os.Message msg) {
			if(handler != null)
				handler.sendMessage(msg);
			else
				handleMessage(msg);
		}

		/**
		 * Adds the action under the list lock; requestAllConversations overrides this to do
		 * nothing because it adds its entry itself before sending the request.
		 */
		@Override
		public void onStart() {
			synchronized(activeActions) {
				activeActions.add(action);
			}
		}


		/**
		 * Removes one occurrence, so an action listed twice stays listed until each of its
		 * requests has finished.
		 */
		@Override
		public void onFinish() {
			synchronized(activeActions) {
				activeActions.remove(action);
			}
		}

		/**
		 * Builds the message from the client-thread handler so sendMessage can post it back
		 * through that same handler.
		 */
		@Override
		protected android.os.Message obtainMessage(int responseMessage,
				Object response) {
			android.os.Message msg;
			if(handler != null)
				msg = handler.obtainMessage(responseMessage, response);
			else {
				msg = new android.os.Message();
				msg.what = responseMessage;
				msg.obj = response;
			}
			return msg;
		}

	}


	/**
	 * Shared by the three create-account requests: success signs the new user in locally and opens
	 * onboarding, failure forwards the server's error object.
	 */
	private class CreateAccountResponseHandler extends AsyncResponseHandler {

		public CreateAccountResponseHandler(String action) {
			super(action);
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			JsonParser parser = new JsonParser();
			// The body is expected to be a JSON object; the key is the lowercase simple class
			// name, so the user sits under "user".
			JsonObject jo = (JsonObject)parser.parse(content);
			String userClass = User.class.getSimpleName().toLowerCase();
			JsonElement je = jo.get(userClass);
			User apiResponseObject = gson.fromJson(je, User.class);
			// Sets me before the sticky broadcast so getMe and later requests both see the new
			// account.
			me = apiResponseObject;
			Intent intent = new Intent(ACTION_GET_CURRENT_USER);
			intent.putExtra("me", me);
			sendStickyBroadcast(intent);
			Intent intent2 = new Intent(TapvoxClientService.this, BoardingActivity.class);
			// Starting an activity from a service context needs a new task.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			// A plain broadcast with the create action signals success to listeners; it carries no
			// extras.
			Intent intent4 = new Intent(action );
			sendBroadcast(intent4);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Stays null when there is no body or when it is not a JSON object with "error": the
			// parse runs inside a catch of RuntimeException, so a bad body still ends in a failure
			// broadcast, with a null "error" extra.
			APIError apierror = null;
			if(content != null) {
				JsonParser parser = new JsonParser();
				try {
					JsonElement je = parser.parse(content).getAsJsonObject().get("error");
					apierror = gson.fromJson(je, APIError.class);
				} catch(RuntimeException e) {
				}
			}
			Intent intent = new Intent(action);
			intent.addCategory(CATEGORY_FAILURE);
			intent.putExtra("error", apierror);
			sendBroadcast(intent);
		}
	}

	/**
	 * Expects a body like {"group": {...}} and broadcasts the parsed group under "group" with the
	 * request's action; each group call supplies its own onFailure.
	 */
	private class GroupAsyncResponseHandler extends AsyncResponseHandler {

		public GroupAsyncResponseHandler(String action) {
			super(action);
		}

		public void onSuccess(String content) {
			JsonParser parser = new JsonParser();
			JsonObject jo = (JsonObject)parser.parse(content);
			String userClass = Group.class.getSimpleName().toLowerCase();
			JsonElement je = jo.get(userClass);
			Intent intent = new Intent(action);
			Group group = gson.fromJson(je, Group.class);
			intent.putExtra("group", group);
			sendBroadcast(intent);
		}		
	}

	/**
	 * Expects {"message": {...}}; Gson applies the registered Message deserializer, and the result
	 * is broadcast under "message".
	 */
	private class MessageAsyncResponseHandler extends AsyncResponseHandler {

		public MessageAsyncResponseHandler(String action) {
			super(action);
		}

		public void onSuccess(String content) {
			JsonParser parser = new JsonParser();
			JsonObject jo = (JsonObject)parser.parse(content);
			String userClass = Message.class.getSimpleName().toLowerCase();
			JsonElement je = jo.get(userClass);
			Message message = gson.fromJson(je, Message.class);
			Intent intent = new Intent(action);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		}

	}

	/**
	 * The persistent cookie store keeps cookies across restarts, so the session cookie saved by
	 * doPostSignIn stays with the client. Twitter is given the saved token only when both token
	 * and secret are non-empty.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		cookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(cookieStore);
		Settings settings = Settings.getInstance();
		twitter = settings.getTwitterInstance();
		String token = settings.getTwitterAccessToken();
		String secret = settings.getTwitterAccessSecret();
		if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret))
			twitter.setOAuthAccessToken(new AccessToken(token, secret));
	}

	/**
	 * Runs on the main thread. Most action methods only queue an async request and return at once;
	 * those that need blocking I/O post to clientHandler. An action that matches no branch is
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system passes when it restarts a START_STICKY service, is
		// handled like ACTION_START_UP.
		if(intent != null && !TapvoxClientService.ACTION_START_UP.equals(intent.getAction())) {
			if(TapvoxClientService.ACTION_SIGN_IN_WITH_FACEBOOK.equals(intent.getAction()))
				actionSignInWithFacebook(intent.getExtras());
			else if(TapvoxClientService.ACTION_SIGN_IN_WITH_TWITTER.equals(intent.getAction()))
				actionSignInWithTwitter(intent.getExtras());
			else if(TapvoxClientService.ACTION_SIGN_IN_WITH_EMAIL.equals(intent.getAction()))
				actionSignInWithEmail(intent.getExtras());
			else if(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_FACEBOOK.equals(intent.getAction()))
				actionCreateAccountWithFacebook(intent.getExtras());
			else if(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_TWITTER.equals(intent.getAction()))
				actionCreateAccountWithTwitter(intent.getExtras());
			else if(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_EMAIL.equals(intent.getAction()))
				actionCreateAccountWithEmail(intent.getExtras());
			else if(TapvoxClientService.ACTION_C2DM_REGISTRATION.equals(intent.getAction()))
				actionC2DMRegistration(intent.getStringExtra("registration"));
			else if(TapvoxClientService.ACTION_NUMBER_OF_RECENT.equals(intent.getAction()))
				actionNumberOfRecent();
			else if(TapvoxClientService.ACTION_ALL_CONVERSATIONS.equals(intent.getAction()))
				actionMyConversations();
			else if(TapvoxClientService.ACTION_GROUP_CONVERSATIONS.equals(intent.getAction()))
				actionGroupConversations();
			else if(TapvoxClientService.ACTION_NOTIFICATION.equals(intent.getAction()))
				actionNotification(intent.getExtras());
			else if(TapvoxClientService.ACTION_ADDRESSBOOK_MATCH.equals(intent.getAction()))
				actionAddressBookMatch(intent.getExtras());
			else if(TapvoxClientService.ACTION_SEND_MESSAGE.equals(intent.getAction()))
				actionSendMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_DELETE_MESSAGE.equals(intent.getAction()))
				actionDeleteMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_CREATE_GROUP.equals(intent.getAction()))
				actionCreateGroup(intent.getExtras());
			else if(TapvoxClientService.ACTION_UPDATE_GROUP_NAME.equals(intent.getAction()))
				actionUpdateGroupName(intent.getExtras());
			else if(TapvoxClientService.ACTION_UPDATE_GROUP_STATUS.equals(intent.getAction()))
				actionUpdateGroupStatus(intent.getExtras());
			else if(TapvoxClientService.ACTION_CLOSE_GROUP.equals(intent.getAction()))
				actionCloseGroup(intent.getExtras());
			else if(TapvoxClientService.ACTION_LEAVE_GROUP.equals(intent.getAction()))
				actionLeaveGroup(intent.getExtras());
			else if(TapvoxClientService.ACTION_ADD_GROUP_MEMBER.equals(intent.getAction()))
				actionAddGroupMember(intent.getExtras());
			else if(TapvoxClientService.ACTION_REMOVE_GROUP_MEMBER.equals(intent.getAction()))
				actionRemoveGroupMember(intent.getExtras());
			else if(TapvoxClientService.ACTION_SEND_WORLD_MESSAGE.equals(intent.getAction()))
				actionSendWorldMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_FEED.equals(intent.getAction()))
				actionGetFeed(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_REPLIES.equals(intent.getAction()))
				actionGetReplies(intent.getExtras());
			else if(TapvoxClientService.ACTION_LIKE_MESSAGE.equals(intent.getAction()))
				actionLikeMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_UNLIKE_MESSAGE.equals(intent.getAction()))
				actionUnLikeMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_ALL_SUBSCRIPTIONS.equals(intent.getAction()))
				actionGetAllSubscriptions();
			else if(TapvoxClientService.ACTION_GET_USER.equals(intent.getAction()))
				actionGetUser(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_SUBSCRIPTIONS.equals(intent.getAction()))
				actionGetSubscriptions(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_SUBSCRIBERS.equals(intent.getAction()))
				actionGetSubscribers(intent.getExtras());
			else if(TapvoxClientService.ACTION_SUBSCRIBE.equals(intent.getAction()))
				actionSubscribe(intent.getExtras());
			else if(TapvoxClientService.ACTION_UNSUBSCRIBE.equals(intent.getAction()))
				actionUnsubscribe(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_LIKES.equals(intent.getAction()))
				actionGetLikes(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_SUGGESTED.equals(intent.getAction()))
				actionGetSuggested(intent.getExtras());
			else if(TapvoxClientService.ACTION_SEARCH_WORLD.equals(intent.getAction()))
				actionSearchWorld(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_POPULAR.equals(intent.getAction()))
				actionGetPopular(intent.getExtras());
			else if(TapvoxClientService.ACTION_CONNECT.equals(intent.getAction()))
				actionConnect(intent.getExtras());
			else if(TapvoxClientService.ACTION_REPORT_MESSAGE.equals(intent.getAction()))
				actionReportMessage(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_PROFILE_FEED.equals(intent.getAction()))
				actionGetProfileFeed(intent.getExtras());
			else if(TapvoxClientService.ACTION_GET_RECENT_ACTIVITY.equals(intent.getAction()))
				actionGetRecentActivity(intent.getExtras());
		} else {
			// Startup makes blocking sign-in requests, so it runs on the client thread.
			clientHandler.post(new Runnable() {
				public void run() {
					performStartup();
				}
			});
		}
		// Asks the system to recreate the service after it is killed; the recreated call carries a
		// null intent and runs startup again.
		return START_STICKY;
	}



	

	/**
	 * No paging parameters; the reply's "pagedRecentActivities" object is broadcast under the same
	 * name.
	 */
	private void actionGetRecentActivity(Bundle data) {
		String url = String.format("%s/account/recent-activity/", API_URL);
		RequestParams params = new RequestParams();
		httpClient.get(url, params, new AsyncResponseHandler(ACTION_GET_RECENT_ACTIVITY) {

			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedRecentActivities");
				PagedRecentActivities recentActivities = gson.fromJson(je, PagedRecentActivities.class);
				Intent intent = new Intent(action);
				intent.putExtra("pagedRecentActivities", recentActivities);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action,error, "error getting paged recent activities");				
			}

		});
	}

	/**
	 * Missing paging extras read as 0. The path carries the user's id, so id 42 gives API_URL
	 * followed by "/feed/42/"; the reply's "pagedFeed" is broadcast as "feed".
	 */
	private void actionGetProfileFeed(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		User user  = data.getParcelable("user");
		String url = String.format("%s/feed/%d/", API_URL, user.getId());
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url,params, new AsyncResponseHandler(ACTION_GET_PROFILE_FEED) {

			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedFeed");
				PagedFeed feed = gson.fromJson(je, PagedFeed.class);
				Intent intent = new Intent(action);
				intent.putExtra("feed", feed);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get profile feed");
			}

		});
	}

	/**
	 * Posts a flag for the message with no body; on success the parent handler broadcasts the
	 * returned message.
	 */
	private void actionReportMessage(Bundle data) {
		WorldMessage message =  data.getParcelable("message");
		String url = String.format("%s/messages/%d/flag/", API_URL, message.getId());
		httpClient.post(url, new MessageAsyncResponseHandler(ACTION_REPORT_MESSAGE) {

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to report message");
			}
		});
	}

	/**
	 * On success the reply's "connectionRequest" object is broadcast under the same name.
	 */
	private void actionConnect(Bundle data) {
		String email = data.getString("email");
		String phone = data.getString("phone");
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/connect/", API_URL, user.getId() );
		RequestParams params = new RequestParams();
		params.put("emailAddress", email);
		params.put("phoneNumber", phone);
		httpClient.post(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_CONNECT) {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonElement je = parser.parse(content).getAsJsonObject().get("connectionRequest");
				ConnectionRequest request = gson.fromJson(je, ConnectionRequest.class);
				Intent intent = new Intent(action);
				intent.putExtra("connectionRequest", request);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to connect");
			}

			// Receives the response body along with the error. For an HTTP status error a failure
			// broadcast is sent directly, and only a 400 adds the raw body as a String "error"
			// extra, unlike the APIError object of account creation. Other errors go to the
			// superclass, whose two-argument form in the async library forwards to the
			// one-argument onFailure above.
			@Override
			public void onFailure(Throwable error, String content) {
				if(error instanceof HttpResponseException) {
					HttpResponseException ex = (HttpResponseException)error;
					Intent intent = new Intent(action);
					if(ex.getStatusCode() == 400) {
						intent.putExtra("error", content);
					}
					intent.addCategory(TapvoxClientService.CATEGORY_FAILURE);
					sendBroadcast(intent);
				} else {
					super.onFailure(error, content);
				}
			}


		});




	}

	/**
	 * Public popular feed, paged like the other feeds; "pagedFeed" is broadcast as "feed".
	 */
	private void actionGetPopular(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		String url = String.format("%s/feed/public/popular/", API_URL);
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_POPULAR) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedFeed");
				PagedFeed feed = gson.fromJson(je, PagedFeed.class);
				Intent intent = new Intent(action);
				intent.putExtra("feed", feed);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get popular feed");			
			}
		});
	}

	private void actionSearchWorld(Bundle data) {
		String query = data.getString("query");
	}

	/**
	 * The reply key is "pagedSuggestedUsers" but the broadcast extra is "pagedUsers".
	 */
	private void actionGetSuggested(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		boolean onboarding = data.getBoolean("onboarding");
		String url = String.format("%s/user/suggested/", API_URL);
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		params.put("onboarding", Boolean.toString(onboarding));
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_SUGGESTED) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedSuggestedUsers");
				PagedUsers pagedUsers = gson.fromJson(je, PagedUsers.class);
				Intent intent = new Intent(action);
				intent.putExtra("pagedUsers", pagedUsers);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get suggested users");			
			}
		});
	}

	/**
	 * The server's "pagedMessageLikes" object arrives at receivers as "pagedLikes".
	 */
	private void actionGetLikes(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/likes/", API_URL, user.getId());
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_LIKES) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedMessageLikes");
				PagedLikes subs = gson.fromJson(je, PagedLikes.class);
				Intent intent = new Intent(action);
				intent.putExtra("pagedLikes", subs);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get likes");			
			}
		});
	}

	/**
	 * A POST with no parameters; subscribe and unsubscribe both answer with a "subscription"
	 * object, broadcast under the same name.
	 */
	private void actionSubscribe(Bundle data) {
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/subscribe/", API_URL, user.getId());
		httpClient.post(url, new AsyncResponseHandler(TapvoxClientService.ACTION_SUBSCRIBE) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("subscription");
				Subscription subs = gson.fromJson(je, Subscription.class);
				Intent intent = new Intent(action);
				intent.putExtra("subscription", subs);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to subscribe");			
			}
		});
	}

	private void actionUnsubscribe(Bundle data) {
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/unsubscribe/", API_URL, user.getId());
		httpClient.post(url, new AsyncResponseHandler(TapvoxClientService.ACTION_UNSUBSCRIBE) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("subscription");
				Subscription subs = gson.fromJson(je, Subscription.class);
				Intent intent = new Intent(action);
				intent.putExtra("subscription", subs);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to unsubscribe");			
			}
		});
	}


	/**
	 * The reply key is "pagedSubscribers", yet it is parsed as PagedSubscriptions and broadcast as
	 * "pagedSubscriptions", the same extra the subscriptions request uses; receivers tell the two
	 * apart by action.
	 */
	private void actionGetSubscribers(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/subscribers/", API_URL, user.getId());
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_SUBSCRIBERS) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedSubscribers");
				PagedSubscriptions subs = gson.fromJson(je, PagedSubscriptions.class);
				Intent intent = new Intent(action);
				intent.putExtra("pagedSubscriptions", subs);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get subscriptions");				
			}
		});
	}

	private void actionGetSubscriptions(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		User user = data.getParcelable("user");
		String url = String.format("%s/user/%d/subscriptions/", API_URL, user.getId());
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_SUBSCRIPTIONS) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedSubscriptions");
				PagedSubscriptions subs = gson.fromJson(je, PagedSubscriptions.class);
				Intent intent = new Intent(action);
				intent.putExtra("pagedSubscriptions", subs);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get subscriptions");				

			}
		});		
	}

	/**
	 * The user name is put into the path exactly as given, with no encoding step here.
	 */
	private void actionGetUser(Bundle data) {
		String userName = data.getString("userName");
		String url = String.format("%s/user/%s/", API_URL, userName);
		httpClient.get(url, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_USER) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonObject jo = (JsonObject)parser.parse(content);
				User user = gson.fromJson(jo.get("user"), User.class);
				Intent intent = new Intent(action);
				intent.putExtra("user", user);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get user");				

			}
		});
	}

	/**
	 * Reads me, so it needs a completed sign-in or account creation first.
	 */
	private void actionGetAllSubscriptions() {
		String url = String.format("%s/user/%d/subscriptions/all/", API_URL, me.getId());
		httpClient.get(url, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_ALL_SUBSCRIPTIONS) {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				// The reply holds an array under "subscriptions"; each element is parsed on its
				// own and the list is sent as a parcelable array list.
				JsonArray ja = (JsonArray)((JsonObject)parser.parse(content)).get("subscriptions").getAsJsonArray();
				ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
				for(JsonElement je : ja) {
					Subscription sub = gson.fromJson(je, Subscription.class);
					subscriptions.add(sub);
				}
				Intent intent = new Intent(action);
				intent.putParcelableArrayListExtra("subscriptions", subscriptions);
				sendBroadcast(intent);
			}


			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get subscriptions");
			}			
		});
	}

	/**
	 * Like and unlike post with no body and broadcast the message object the server returns.
	 */
	private void actionLikeMessage(Bundle data) {
		WorldMessage message =  data.getParcelable("message");
		String url = String.format("%s/messages/%d/like/", API_URL, message.getId());
		httpClient.post(url, new MessageAsyncResponseHandler(TapvoxClientService.ACTION_LIKE_MESSAGE) {

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to like message");

			}
		});

	}

	private void actionUnLikeMessage(Bundle data) {
		WorldMessage message =  data.getParcelable("message");
		String url = String.format("%s/messages/%d/unlike/", API_URL, message.getId());
		httpClient.post(url, new MessageAsyncResponseHandler(TapvoxClientService.ACTION_UNLIKE_MESSAGE) {

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to unlike message");
			}
		});

	}


	/**
	 * Replies arrive under "pagedReplies", are parsed as a PagedFeed and broadcast as "replies".
	 */
	private void actionGetReplies(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		// Final so the callback can return it as "parent".
		final WorldMessage message = (WorldMessage) data.getParcelable("message");
		String url = String.format("%s/messages/%d/replies/", API_URL, message.getId());
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_REPLIES) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedReplies");
				PagedFeed replies = gson.fromJson(je, PagedFeed.class);
				Intent intent = new Intent(action);
				intent.putExtra("replies", replies);
				intent.putExtra("parent", message);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get feed");				
			}
		});
	}


	/**
	 * The caller's own feed under "/feed/mine/", paged by startIndex and pageSize; "pagedFeed" is
	 * broadcast as "feed".
	 */
	private void actionGetFeed(Bundle data) {
		Long startIndex = data.getLong("startIndex");
		Integer pageSize = data.getInt("pageSize");
		String url = String.format("%s/feed/mine/", API_URL);
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		httpClient.get(url, params, new AsyncResponseHandler(TapvoxClientService.ACTION_GET_FEED) {
			@Override
			public void onSuccess(String content) {			
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("pagedFeed");
				PagedFeed feed = gson.fromJson(je, PagedFeed.class);
				Intent intent = new Intent(action);
				intent.putExtra("feed", feed);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to get feed");				
			}
		});
	}

	/**
	 * Posts the name and one "member" field per distinct member JSON; the returned group is
	 * broadcast by GroupAsyncResponseHandler.
	 */
	private void actionCreateGroup(Bundle data) {

		Group group = (Group)data.getParcelable("group");
		String url = String.format("%s/groups/create/", API_URL);
		RequestParams params = new RequestParams();
		params.put("name", group.getName());
		// A set is sent as one "member" field per element.
		Set<String> members = new LinkedHashSet<String>();
		// Each member is turned into JSON with the service Gson; the LinkedHashSet keeps the order
		// and drops members whose JSON is identical, so two identical entries become one field.
		for(User user : group.getMembers()) {
			members.add(gson.toJson(user));
		}
		params.put("member", members);
		httpClient.post(url, params, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_CREATE_GROUP) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to create group");
			}
		});
	}

	/**
	 * Adding sends the whole member as JSON under "user", while removing sends only the id as
	 * "userId".
	 */
	private void actionAddGroupMember(Bundle extras) {
		Group group = (Group) extras.getParcelable("group");
		User member = (User) extras.getParcelable("member");
		String url = String.format("%s/groups/%d/members/add/", API_URL, group.getId());
		RequestParams params = new RequestParams();
		params.put("user", gson.toJson(member));
		httpClient.post(url, params, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_ADD_GROUP_MEMBER) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to add group member");
			}
		});		
	}

	private void actionRemoveGroupMember(Bundle extras) {
		Group group = (Group) extras.getParcelable("group");
		User member = (User) extras.getParcelable("member");
		String url = String.format("%s/groups/%d/members/remove/", API_URL, group.getId());
		RequestParams params = new RequestParams();
		params.put("userId", member.getId().toString());
		httpClient.post(url, params, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_REMOVE_GROUP_MEMBER) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to remove group member");
			}
		});		
	}
	
	private void actionUpdateGroupName(Bundle data) {
		Group group = (Group)data.getParcelable("group");
		String name = data.getString("name");
		String url = String.format("%s/groups/%d/name/update/", API_URL, group.getId() );
		RequestParams params = new RequestParams();
		params.put("name", name);
		httpClient.post(url, params, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_UPDATE_GROUP_NAME)  {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to update group name");
			}
		});
	}

	private void actionUpdateGroupStatus(Bundle data) {
		Group group = (Group) data.getParcelable("group");
		boolean isPublic = data.getBoolean("public");
		String url = String.format("%s/groups/%d/status/update/", API_URL, group.getId());
		RequestParams params = new RequestParams();
		// The boolean becomes the text "public" or "private".
		params.put("status", isPublic ? "public" : "private");
		httpClient.post(url, params, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_UPDATE_GROUP_STATUS) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to update group status");
			}
		});
	}

	/**
	 * Leave and close are posts with no body; the server's group reply is broadcast.
	 */
	private void actionLeaveGroup(Bundle data) {
		Group group = (Group)data.getParcelable("group");
		String url = String.format("%s/groups/%d/leave/", API_URL, group.getId());
		httpClient.post(url, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_LEAVE_GROUP) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to leave group");
			}
		});
	}

	private void actionCloseGroup(Bundle data) {
		Group group = (Group)data.getParcelable("group");
		String url = String.format("%s/groups/%d/close/", API_URL, group.getId());
		httpClient.post(url, new GroupAsyncResponseHandler(TapvoxClientService.ACTION_CLOSE_GROUP) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to close group");
			}
		});
	}

	/**
	 * Group recipients go to the group endpoint with just their id; any other recipient is
	 * serialized whole as "recipient".
	 */
	private void actionSendMessage(Bundle data) {
		String file = data.getString("file");
		int duration = data.getInt("duration");
		BaseEntity recipient = (BaseEntity) data.getParcelable("recipient");
		boolean isGroupMessage = (recipient instanceof Group);
		String url;
		if(isGroupMessage)
			url = String.format("%s/messages/group/send/", API_URL);
		else
			url = String.format("%s/messages/one-to-one/send/", API_URL);
		RequestParams params = new RequestParams();
		if(isGroupMessage)
			params.put("recipientId", Long.toString(recipient.getId()));
		else
			params.put("recipient", gson.toJson(recipient));
		params.put("duration", Integer.toString(duration));
		try {
			// The file is opened here but read by the client when the request runs, as the
			// multipart part "soundFile" with type audio/3gpp. If the file cannot be opened the
			// method returns without a request or a broadcast.
			FileInputStream fis = new FileInputStream(file);
			params.put("soundFile", fis, "soundFile", "audio/3gpp");
			httpClient.post(url, params, new MessageAsyncResponseHandler(TapvoxClientService.ACTION_SEND_MESSAGE) {
				@Override
				public void onFailure(Throwable error) {
					reportFailure(action, error, "failed to send message");
				}
			});

		} catch (FileNotFoundException e) {

		}
	}

	/**
	 * Posts the snippet and duration with the sound file; parentId is added only for a reply.
	 */
	private void actionSendWorldMessage(Bundle bundle) {
		String snippet = bundle.getString("snippet");
		String file = bundle.getString("file");
		int duration = bundle.getInt("duration");
		WorldMessage parent = (WorldMessage) bundle.getParcelable("parent");
		String url = String.format("%s/messages/world/send/", API_URL);
		RequestParams params = new RequestParams();
		params.put("duration", Integer.toString(duration));
		params.put("snippet", snippet);
		if(parent != null) {
			params.put("parentId", parent.getId().toString());
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			params.put("soundFile", fis, "soundFile", "audio/3gpp");
			httpClient.post(url, params, new MessageAsyncResponseHandler(TapvoxClientService.ACTION_SEND_WORLD_MESSAGE) {
				@Override
				public void onFailure(Throwable error) {
					reportFailure(action, error, "failed to send message");
				}
			});

		} catch (FileNotFoundException e) {

		}
	}

	/**
	 * The reply is parsed by MessageAsyncResponseHandler, so it must carry a "message" object.
	 */
	private void actionDeleteMessage(Bundle data) {
		Message message = (Message) data.getParcelable("message");
		String url = String.format("%s/messages/%d/delete/", API_URL, message.getId());
		httpClient.post(url, new MessageAsyncResponseHandler(TapvoxClientService.ACTION_DELETE_MESSAGE) {
			@Override
			public void onFailure(Throwable error) {
				reportFailure(action, error, "failed to delete message");
			}
		});
	}

	/**
	 * Moves to the client thread so the duplicate check and add in the overload below run on one
	 * thread for every contact.
	 */
	private void actionAddressBookMatch(final Bundle data) {
		clientHandler.post(new Runnable() {
			public void run() {
				Contact contact = (Contact) data.getParcelable("contact");
				actionAddressBookMatch(contact);
			}
		});
	}

	/**
	 * Skips a contact already waiting, by Contact.equals. Each new contact queues a job, but the
	 * first job to run sends every waiting contact and later jobs find the list empty. Example: A,
	 * B and C queued before the first job starts give three jobs; the first sends all three and
	 * the other two return at once.
	 */
	private void actionAddressBookMatch(final Contact contact) {
		if(!pendingMatches.contains(contact) ) {
			pendingMatches.add(contact);
			// Contacts queued while a request is pending are sent together in one batch
			matchingService.execute(new Runnable() {
				public void run() {
					String jsonAddressBook;
					synchronized(pendingMatches) {
						if(pendingMatches.isEmpty())
							return;
						Map<String,List<Contact>> addressBook = new HashMap<String,List<Contact>>(1);
						// The vector is serialized while its lock is held and cleared only
						// afterwards, so a contact added by the client thread cannot slip in
						// between and be dropped or sent twice.
						addressBook.put("addressBook", pendingMatches);
						jsonAddressBook = gson.toJson(addressBook);
						pendingMatches.clear(); 
					}
					List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>(1);
					namevaluePairs.add(new BasicNameValuePair("addressBook", jsonAddressBook));
					final String url = String.format("%s/account/contacts/match/lame/", API_URL);
					HttpPost httppost = new HttpPost(url);
					try {
						httppost.setEntity(new UrlEncodedFormEntity(namevaluePairs, "UTF-8"));
						// A blocking call on the matching thread, using the client's underlying
						// HttpClient rather than its async path.
						HttpResponse response = httpClient.getHttpClient().execute(httppost);
						JsonParser parser = new JsonParser();
						// The reply is a top-level array of objects, each holding one
						// "addressBookMatch".
						JsonArray ja = (JsonArray) parser.parse(new InputStreamReader(response.getEntity().getContent()));
						ArrayList<AddressBookMatch> matches = new ArrayList<AddressBookMatch>();
						for(int i = 0; i < ja.size(); i++) {
							JsonObject je = (JsonObject) ja.get(i);
							AddressBookMatch match = gson.fromJson(je.get("addressBookMatch"), AddressBookMatch.class);
							matches.add(match);
						}
						// No broadcast is sent when nothing matched.
						if(!matches.isEmpty()) {
							Intent intent = new Intent(ACTION_ADDRESSBOOK_MATCH);
							intent.putParcelableArrayListExtra("matches", matches);
							sendBroadcast(intent);
						}
					} catch (ClientProtocolException e) {
						reportFailure(ACTION_ADDRESSBOOK_MATCH, e, "failed to perform address book matching");
					} catch (IOException e) {
						reportFailure(ACTION_ADDRESSBOOK_MATCH, e, "failed to perform address book matching");
					}

				}
			});
		}
	}

	/**
	 * Runs before onCreate. The handler thread is started before its looper is requested;
	 * getLooper waits until the thread has one. Gson is built once here and shared by every
	 * callback.
	 */
	public TapvoxClientService() {
		handlerThread.start();
		clientHandler = new Handler(handlerThread.getLooper());
		httpClient = new AsyncHttpClient();
		gson = createGson();
	}

	/**
	 * Registers the project's deserializers for dates, conversations and messages, so every parse
	 * through gson in this class uses them.
	 */
	private Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new DateDeserializer());
		builder.registerTypeAdapter(Conversation.class, new ConversationDeserializer());
		builder.registerTypeAdapter(Message.class, new MessageDeserializer());
		return builder.create();
	}

	/**
	 * shutdown lets queued matching jobs finish but takes no new ones; quit stops the client
	 * looper and drops Runnables still waiting in it.
	 */
	@Override
	public void onDestroy() {
		matchingService.shutdown();
		handlerThread.quit();
		super.onDestroy();	
	}

	/**
	 * Binding is not offered, so clients talk to the service only through started intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Reached by tapping a notification: with no valid Facebook session the sign-in screen is
	 * started; otherwise nothing happens.
	 */
	private void actionNotification(Bundle extras) {
		if(!facebook.isSessionValid()) {
			Intent actIntent = new Intent(this, SignInActivity.class);
			actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(actIntent);
		}
	}

	/**
	 * Posts the push registration id with the phone's device id; both callbacks are empty, so no
	 * broadcast follows either way.
	 */
	private void actionC2DMRegistration(String registration) {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		final String url = String.format("%s/notifications/c2dm/register/", API_URL);
		RequestParams params = new RequestParams();
		params.put("registrationId", registration);
		params.put("uniqueIdentifier",manager.getDeviceId());
		httpClient.post(url, params, new AsyncResponseHandler(ACTION_C2DM_REGISTRATION) {
			@Override
			public void onSuccess(String content) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		});
	}

	/**
	 * Reads the integer "conversationsWithNewMessages" and broadcasts it as "recentCount".
	 */
	private void actionNumberOfRecent() {
		String url = String.format("%s/conversations/mine/new/count/", API_URL);
		httpClient.get(url, new AsyncResponseHandler(ACTION_NUMBER_OF_RECENT) {
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonElement je = ((JsonObject)parser.parse(content)).get("conversationsWithNewMessages");
				int count = je.getAsInt();
				Intent intent = new Intent(ACTION_NUMBER_OF_RECENT);
				intent.putExtra("recentCount", count);
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(Throwable error)
			{
				reportFailure(ACTION_NUMBER_OF_RECENT, error, "failed to retrieve number of recent conversations");
			}
		});
	}

	/**
	 * Both list actions fetch everything, since one reply fills both broadcasts.
	 */
	private void actionMyConversations() {
		requestAllConversations();
	}

	private void actionGroupConversations() {
		requestAllConversations();
	}


	/**
	 * Allows one fetch at a time: the check and the add happen in one synchronized block, so of
	 * two calls arriving together one sends and the other returns, later getting the result from
	 * the sticky broadcasts. Example: an empty list gives idle true and adds the action; a second
	 * call then sees it and does nothing.
	 */
	private void requestAllConversations() {
		boolean idle;
		synchronized(activeActions) {
			idle = !activeActions.contains(ACTION_ALL_CONVERSATIONS);
			if(idle)
				activeActions.add(ACTION_ALL_CONVERSATIONS);
		}
		if(idle) {
			String url = String.format("%s/conversations/mine/", API_URL);
			System.currentTimeMillis();
			httpClient.get(url, new AsyncResponseHandler(ACTION_ALL_CONVERSATIONS) {
				// Empty so the action is not added a second time; the inherited onFinish still
				// removes the single entry.
				@Override
				public void onStart() {
				}

				public void onSuccess(String content) {
					System.currentTimeMillis();
					JsonParser parser = new JsonParser();
					// The reply is a top-level JSON array of conversations, each parsed through
					// the Conversation deserializer.
					JsonArray ja = (JsonArray)parser.parse(content);
					System.currentTimeMillis();
					ArrayList<Conversation> conversations = new ArrayList<Conversation>();
					for(int i = 0; i < ja.size(); i++) {
						JsonObject je = (JsonObject) ja.get(i);
						Conversation conversation = gson.fromJson(je, Conversation.class);
						conversations.add(conversation);
					}
					// Fills the cache first; the broadcasts then read back its sorted lists and
					// map.
					cache.setConversations(conversations);
					Intent intent = new Intent(ACTION_ALL_CONVERSATIONS);
					intent.putParcelableArrayListExtra("conversations", cache.getConversations());
					// All three results are sticky so screens opened later can read them;
					// performStartup removes them on the next start.
					TapvoxClientService.this.sendStickyBroadcast(intent);
					Intent intent2 = new Intent(ACTION_GROUP_CONVERSATIONS);
					intent2.putParcelableArrayListExtra("conversations", cache.getGroupConversations());
					TapvoxClientService.this.sendStickyBroadcast(intent2);
					Intent intent4 = new Intent(ACTION_CONVERSATION_CACHE );
					Map<Long, Conversation> map = cache.getCachedConversations();
					// One extra per partner id, keyed by the id as text, matching what
					// getCachedConversations parses.
					for(Long key : map.keySet()) {
						Conversation conv = map.get(key);
						intent4.putExtra(key.toString(), conv);
					}
					TapvoxClientService.this.sendStickyBroadcast(intent4);
				}

				@Override
				public void onFailure(Throwable error) {
					// Failure is reported under both actions, since a group list request also
					// waits on this fetch.
					reportFailure(ACTION_ALL_CONVERSATIONS, error, "error getting list of conversations");
					reportFailure(ACTION_GROUP_CONVERSATIONS, error, "error getting list of conversations");
				}
			});
		}
	}



	/**
	 * Only the action and the failure category reach receivers; error and message are not put on
	 * the intent.
	 */
	private void reportFailure(String action, Throwable error, String message) {
		sendBroadcast(new Intent(action).addCategory(CATEGORY_FAILURE));
	}

	/**
	 * Posts the profile fields and password; birthday and phoneNumber are sent only when set.
	 * Success and failure are handled by CreateAccountResponseHandler.
	 */
	private void actionCreateAccountWithEmail(Bundle data) {

		User user = data.getParcelable("user");
		String password = data.getString("password");
		String url = String.format("%s/account/create/with-email/", API_URL);
		RequestParams params = new RequestParams();
		Bitmap bitmap= (Bitmap) data.getParcelable("bitmap");
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 90 is ignored; the bytes go up as the multipart
			// part "pictureData". A null bitmap throws inside the try and the picture is left out.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
			params.put("pictureData", in,"thefile","application/octet-stream");
		} catch(Exception e) {
		}
		params.put("firstName",user.getFirstName());
		params.put("lastName",user.getLastName());
		params.put("email",user.getEmail().getAddress());
		params.put("userName",user.getUserName());
		if(user.getDateOfBirth() != null) {
			// Formatted as a four-digit year, two-digit month and two-digit day joined by hyphens.
			params.put("birthday",new SimpleDateFormat("yyyy-MM-dd").format(user.getDateOfBirth()));
		}
		params.put("password",password);
		if(user.getPhoneNumber() != null) {
			params.put("phoneNumber",user.getPhoneNumber().toString());
		}
		httpClient.post(url, params, new CreateAccountResponseHandler(ACTION_CREATE_ACCOUNT_WITH_EMAIL));
	}

	private void actionCreateAccountWithTwitter(Bundle data) {
		User user = (User)data.getParcelable("user");
		String url = String.format("%s/account/create/with-twitter/", API_URL);
		RequestParams params = new RequestParams();
		Bitmap bitmap= (Bitmap) data.getParcelable("bitmap");
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
			params.put("pictureData", in,"thefile","application/octet-stream");
		} catch(Exception e) {
		}
		params.put("firstName",user.getFirstName());
		params.put("lastName",user.getLastName());
		params.put("email",user.getEmail().getAddress());
		params.put("userName",user.getUserName());
		if(user.getDateOfBirth() != null) {
			params.put("birthday",new SimpleDateFormat("yyyy-MM-dd").format(user.getDateOfBirth()));
		}
		// Twitter accounts also send the OAuth token, secret and numeric Twitter id taken from the
		// user built at sign-in.
		params.put("twitterOAuthToken",user.getTwitterOAuthToken());
		params.put("twitterOAuthTokenSecret",user.getTwitterOAuthTokenSecret());
		params.put("twitterId", String.valueOf(user.getTwitterId()));
		if(user.getPhoneNumber() != null) {
			params.put("phoneNumber",user.getPhoneNumber().toString());
		}
		httpClient.post(url, params, new CreateAccountResponseHandler(ACTION_CREATE_ACCOUNT_WITH_TWITTER));
	}

	private void actionCreateAccountWithFacebook(Bundle data) {
		User user = (User)data.getParcelable("user");
		Bitmap bitmap = (Bitmap)data.getParcelable("bitmap");
		String url = String.format("%s/account/create/with-facebook/", API_URL);
		RequestParams params = new RequestParams();
		params.put("firstName",user.getFirstName());
		params.put("lastName",user.getLastName());
		params.put("email",user.getEmail().getAddress());
		params.put("userName",user.getUserName());
		if(user.getDateOfBirth() != null) {
			params.put("birthday",new SimpleDateFormat("yyyy-MM-dd").format(user.getDateOfBirth()));
		}
		// The access token comes from the injected Facebook object set during sign-in, not from
		// the user.
		params.put("fbaccesstoken",facebook.getAccessToken());
		params.put("facebookid", Long.toString(user.getFacebookId()));
		if(user.getPhoneNumber() != null) {
			params.put("phoneNumber",user.getPhoneNumber().toString());
		}
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
			params.put("pictureData", in,"thefile","application/octet-stream");
		} catch(Exception e) {
		}
		httpClient.post(url, params, new CreateAccountResponseHandler(ACTION_CREATE_ACCOUNT_WITH_FACEBOOK));
	}

	/**
	 * Stores the credentials in settings before trying them, then signs in on the client thread. A
	 * non-200 reply is taken as no such account and opens the create-account screen with an empty
	 * user; I/O and cookie errors become a failure broadcast.
	 */
	private void actionSignInWithEmail(Bundle data) {
		final String nameOrEmail = data.getString("nameOrEmail");
		final String password = data.getString("password");
		Settings settings = Settings.getInstance();
		settings.setNameOrEmail(nameOrEmail);
		settings.setPassword(password);
		clientHandler.post(new Runnable() {
			public void run() {
				try {
					if(signInThroughEmail(nameOrEmail, password)) {
						finishSignIn(ACTION_SIGN_IN_WITH_EMAIL);
					} else { //Create Account with Email
						User user = new User();	
						launchCreateAccountActivity(user, ACTION_CREATE_ACCOUNT_WITH_EMAIL);
					}
				} catch (MalformedURLException e) {
					reportFailure(ACTION_SIGN_IN_WITH_EMAIL, e, "error");
				} catch (ClientProtocolException e) {
					reportFailure(ACTION_SIGN_IN_WITH_EMAIL, e, "error");
				} catch (IOException e) {
					reportFailure(ACTION_SIGN_IN_WITH_EMAIL, e, "error");
				} catch (MalformedCookieException e) {
					reportFailure(ACTION_SIGN_IN_WITH_EMAIL, e, "error");
				}
			}
		});
	}

	/**
	 * Blocking post of the name or email and password. A 200 reply goes to doPostSignIn, which
	 * stores the cookie and sets me; any other status drains the body so the connection can be
	 * reused, and returns false.
	 */
	private boolean signInThroughEmail(String nameOrEmail, String password) throws ClientProtocolException, IOException, MalformedCookieException {
		boolean z = false;
		List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>(1);
		namevaluePairs.add(new BasicNameValuePair("userNameOrEmail", nameOrEmail));		
		namevaluePairs.add(new BasicNameValuePair("password", password));
		final String url = String.format("%s/account/signin/with-email-or-username/", API_URL);
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(namevaluePairs));
		HttpResponse response = httpClient.getHttpClient().execute(httppost);
		if(response.getStatusLine().getStatusCode() == 200) {
			doPostSignIn(response);
			z = true;
		} else if(response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		return z;		
	}

	/**
	 * accountType carries the create action the screen should send later, matching one of the
	 * create-account paths.
	 */
	private void launchCreateAccountActivity(User user, String accountType) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);
		bundle.putString("accountType", accountType);
		Intent intent = new Intent(this, CreateAccountActivity.class);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Needs me, set by doPostSignIn. Broadcasts the sign-in action with no extras, then opens the
	 * main tabs if onboarding is complete or the onboarding screen if not, and registers the
	 * receiver.
	 */
	private void finishSignIn(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
		if(me.getCompletedOnboarding()) {
			Intent intent1 = new Intent(this, GlobalTabs.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
		} else {
			Intent intent1 = new Intent(this, BoardingActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
		}
		TapvoxReceiver.register(this);		
	}

	/**
	 * Saves the token and secret first, then tries the server sign-in on the client thread. When
	 * the server does not accept it, the Twitter profile is fetched to prefill a new user,
	 * including the token and secret, and the create-account screen opens.
	 */
	private void actionSignInWithTwitter(Bundle data) {

		final String token = data.getString("token");
		final String secret = data.getString("secret");
		Settings settings = Settings.getInstance();
		settings.setTwitterAccessToken(token);
		settings.setTwitterAccessSecret(secret);
		clientHandler.post(new Runnable() {
			public void run() {
				try {
					AccessToken accessToken = new AccessToken(token, secret );
					twitter.setOAuthAccessToken(accessToken);
					if(signInThroughTwitter(accessToken)) {
						finishSignIn(ACTION_SIGN_IN_WITH_TWITTER);
					} else { //Create Account With Twitter
						twitter4j.User tUser = twitter.verifyCredentials();
						Contact contact = new Contact();
						contact.setName(tUser.getName());
						User user = new User(contact);
						user.setUserName(tUser.getScreenName());
						user.setTwitterOAuthToken(token);
						user.setTwitterId(tUser.getId());
						user.setTwitterOAuthTokenSecret(secret);
						user.setTwitterScreenName(tUser.getScreenName());
						launchCreateAccountActivity(user, ACTION_CREATE_ACCOUNT_WITH_TWITTER);
					}
				} catch (MalformedURLException e) {
					reportFailure(ACTION_SIGN_IN_WITH_TWITTER, e, "error");
				} catch (ClientProtocolException e) {
					reportFailure(ACTION_SIGN_IN_WITH_TWITTER, e, "error");
				} catch (IOException e) {
					reportFailure(ACTION_SIGN_IN_WITH_TWITTER, e, "error");
				} catch (MalformedCookieException e) {
					reportFailure(ACTION_SIGN_IN_WITH_TWITTER, e, "error");
				} catch (TwitterException e) {	
					reportFailure(ACTION_SIGN_IN_WITH_TWITTER, e, "error");
				}

			}
		});
	}

	/**
	 * Posts the token, secret and the user id the AccessToken holds; the same 200 rule applies as
	 * for the email sign-in.
	 */
	private boolean signInThroughTwitter(AccessToken accessToken) throws ClientProtocolException, IOException, MalformedCookieException {
		boolean z = false;
		List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>(1);
		namevaluePairs.add(new BasicNameValuePair("twitterOAuthToken", accessToken.getToken()));		
		namevaluePairs.add(new BasicNameValuePair("twitterOAuthTokenSecret",accessToken.getTokenSecret()));
		namevaluePairs.add(new BasicNameValuePair("twitterId", Long.toString(accessToken.getUserId())));
		final String url = String.format("%s/account/signin/with-twitter/", API_URL);
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(namevaluePairs));
		HttpResponse response = httpClient.getHttpClient().execute(httppost);
		if(response.getStatusLine().getStatusCode() == 200) {
			doPostSignIn(response);
			z = true;
		} else if(response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		return z;	
	}



	/**
	 * Clears all stored cookies, then parses only the first Set-Cookie header against the API host
	 * on port 443, path "/", secure. Every parsed cookie is stored, and the one named TVSESSIONID,
	 * in any letter case, is also copied into the current client session. The body's "user" object
	 * becomes me and is published as a sticky broadcast.
	 */
	private void doPostSignIn(HttpResponse response) throws MalformedCookieException,
			JsonIOException, JsonSyntaxException, IllegalStateException,
			IOException {
		cookieStore.clear();
		CookieSpec spec = new BestMatchSpec();
		CookieOrigin origin = new CookieOrigin(HOST, PORT, "/", true);
		List<Cookie> cookies = spec.parse(response.getFirstHeader("Set-Cookie"), origin);
		for(Cookie cookie : cookies) { 
			if(cookie.getName().equalsIgnoreCase("TVSESSIONID")) {
				HalloClientSession session = HalloClientSession.currentSession();
				session.setSessionID(cookie.getValue());
			}
			cookieStore.addCookie(cookie);
		}

		JsonParser parser = new JsonParser();
		JsonObject jo = (JsonObject)parser.parse(new InputStreamReader(response.getEntity().getContent()));
		String userClass = User.class.getSimpleName().toLowerCase();
		JsonElement je = jo.get(userClass);
		User user = gson.fromJson(je, User.class);
		me = user;
		Intent intent = new Intent(ACTION_GET_CURRENT_USER);
		intent.putExtra("me", me);
		sendStickyBroadcast(intent);
	}

	/**
	 * Applies the token only when non-empty and the expiry only when above zero, so an empty or
	 * zero value keeps what the Facebook object had. On the client thread it loads the profile: an
	 * error reply gives a failure broadcast, a known account finishes sign-in, and otherwise the
	 * profile prefills a new user for the create-account screen.
	 */
	private void actionSignInWithFacebook(Bundle data) {
		final String accessToken = data.getString("token");
		final long accessExpires = data.getLong("expires");
		Settings settings = Settings.getInstance();
		settings.setFacebookAccessToken(accessToken);
		settings.setFacebookAccessExpires(accessExpires);
		if(!TextUtils.isEmpty(accessToken))
			facebook.setAccessToken(accessToken);
		if(accessExpires > 0)
			facebook.setAccessExpires(accessExpires);
		clientHandler.post(new Runnable() {
			public void run() {
				try {
					FacebookUser facebookUser = retrieveFacebookUser();
					if(facebookUser == null) {
						reportFailure(ACTION_SIGN_IN_WITH_FACEBOOK, null, "error");
						return;
					}
					if(signInThroughFacebook(facebookUser.getId())) {
						finishSignIn(ACTION_SIGN_IN_WITH_FACEBOOK);
					} else { //Create Account With Facebook
						User user = new User();
						user.setFirstName(facebookUser.getFirstName());
						user.setLastName(facebookUser.getLastName());
						user.addEmailAddress(new EmailAddress(facebookUser.getEmail()));
						user.setDateOfBirth(facebookUser.getBirthday());
						user.setUserName(facebookUser.getUserName());
						user.setFacebookAccessToken(facebookUser.getFacebookAccessToken());
						user.setFacebookId(facebookUser.getId());
						Bundle bundle = new Bundle();
						bundle.putParcelable("user", user);
						bundle.putString("accountType", ACTION_CREATE_ACCOUNT_WITH_FACEBOOK);
						Intent intent = new Intent(TapvoxClientService.this,CreateAccountActivity.class);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);						
					}
				} catch (MalformedURLException e) {

				} catch (ClientProtocolException e) {

				} catch (IOException e) {

				} catch (MalformedCookieException e) {

				}
			}
		});
	}

	/**
	 * Startup path with the saved token: success opens the main tabs directly, without the
	 * onboarding check finishSignIn makes, and registers the receiver; otherwise the landing
	 * screen opens.
	 */
	private void doTwitterLogin() { 
		try {
			Settings settings = Settings.getInstance();
			String token = settings.getTwitterAccessToken();
			String secret = settings.getTwitterAccessSecret();
			AccessToken accessToken = new AccessToken(token, secret);
			twitter.setOAuthAccessToken(accessToken);
			if(signInThroughTwitter(accessToken)) {
				Intent intent = new Intent(this, GlobalTabs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				TapvoxReceiver.register(this);
			} else {
				Intent intent = new Intent(this, LandingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (MalformedURLException e) {

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (MalformedCookieException e) {

		}
	}

	/**
	 * Both branches return, so the landing screen at the end opens only after a caught exception.
	 */
	private void doFacebookLogin() {
		try {
			FacebookUser user = retrieveFacebookUser();
			if(user!= null && signInThroughFacebook(user.getId())) {
				Intent intent = new Intent(this, GlobalTabs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				TapvoxReceiver.register(this);
				return;
			} else {
				Intent intent = new Intent(this, LandingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
		} catch (MalformedURLException e) {

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (MalformedCookieException e) {

		}
		Intent intent = new Intent(this, LandingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Removes the three sticky conversation broadcasts so lists from an earlier run are not read,
	 * then picks one route: a valid Facebook session first, then a saved Twitter token, else the
	 * landing screen.
	 */
	private void performStartup() {
		boolean facebookValid = facebook.isSessionValid();
		String token = Settings.getInstance().getTwitterAccessToken();
		boolean twitterValid = (token != null);			
		boolean sessionValid = false;
		Intent intent = new Intent(ACTION_CONVERSATION_CACHE);
		removeStickyBroadcast(intent );
		Intent intent1 = new Intent(ACTION_GROUP_CONVERSATIONS);
		removeStickyBroadcast(intent1);
		Intent intent2 = new Intent(ACTION_ALL_CONVERSATIONS);
		removeStickyBroadcast(intent2);
		if(sessionValid) {
			Intent actIntent = new Intent(this, GlobalTabs.class);
			actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(actIntent);			
		} else if(facebookValid) {
			doFacebookLogin();
		} else if (twitterValid) {
			doTwitterLogin();
		} else {
			launchLandingScreen();
		}
	}

	private void launchLandingScreen() {
		Intent intent = new Intent(this, LandingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);		
	}

	/**
	 * Blocking Graph request for the current user with the listed fields. Facebook sends dates as
	 * month/day/year, so a separate Gson with that format parses the profile. A reply with an
	 * "error" key returns null.
	 */
	private FacebookUser retrieveFacebookUser() throws MalformedURLException, IOException {
		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,name,gender,locale,username,third_party_id,timezone,birthday,email,location");
		String response = facebook.request("me", params);
		JsonParser parser = new JsonParser();
		Gson facebookGson = new GsonBuilder().setDateFormat("MM/dd/yyyy").create();
		JsonElement je = parser.parse(response);
		if(je.getAsJsonObject().has("error"))
			return null;
		return facebookGson.fromJson(je, FacebookUser.class);
	}

	/**
	 * Posts the Facebook id with the current access token; the same 200 rule applies as for the
	 * other sign-ins.
	 */
	private boolean signInThroughFacebook(Long facebookId) throws ClientProtocolException, IOException, MalformedCookieException {
		boolean z = false;
		List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>(1);
		namevaluePairs.add(new BasicNameValuePair("facebookid", facebookId.toString()));		
		namevaluePairs.add(new BasicNameValuePair("fbaccesstoken", facebook.getAccessToken()));
		final String url = String.format("%s/account/signin/with-facebook/", API_URL);
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(namevaluePairs));
		HttpResponse response = httpClient.getHttpClient().execute(httppost);
		if(response.getStatusLine().getStatusCode() == 200) {
			doPostSignIn(response);
			z = true;
		} else if(response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		return z;
	}
}
