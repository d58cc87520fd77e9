package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedSubscriptions;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

/**
 * Loads and changes the follow relations of the user given at construction, and tracks whether
 * that data is current.
 */
public class HalloSubscriptionsSource extends HalloClientSource {

	private User me;
	
	//create an instance of this source with a user and a session attached
	public HalloSubscriptionsSource(User user, HalloClientSession session, Context context) {
		
		super(session, context);		
		this.me = user;
	}
	
	/**
	 * This method will attempt to load subscriptions
	 * 
	 * @param callback A call back that is raised when the operations completes
	 */	
	public void loadSubscriptions(Long startIndex,Long pageSize,
			final HalloClientCallback callback){
		
		// Without a user there is no id for the URL, so it fails with no result and no exception,
		// and sends no request.
		if(this.me == null){
			callback.completed(false, null, null);
			return;
		}		
			
		// The user id is part of the path; startIndex and pageSize are concatenated as-is, so null
		// becomes the text "null".
		String url = Settings.getInstance().getAPIUrl() + "/user/"+this.me.getId()+"/subscriptions/";
		
		//append start and page size
		url = url + "?startIndex="+startIndex+"&pageSize="+pageSize;
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject pagedSubscriptionsJSON =(JsonObject) ((JsonObject)parser.parse(content)).get("pagedSubscriptions");
					
					PagedSubscriptions pagedSubscriptions = gson.fromJson(pagedSubscriptionsJSON, PagedSubscriptions.class);

					// Marked current only after the page has parsed; a parse failure leaves the
					// flag as it was.
					isUpToDate = true;
					callback.completed(true, pagedSubscriptions, null);
				}
				catch(JsonSyntaxException ex){
					callback.completed(false, null, ex);
				}					
			}

			@Override
			public void onFailure(Throwable ex, String response) {				
				callback.completed(false, null, ex);
			}			
		});
	}
	
	public void loadMyFollowingStrings(final HalloClientCallback callback)
	{	
		// Like loadSubscriptions, this fails with no result when there is no user.
		if(this.me == null){
			callback.completed(false, null, null);
			return;
		}
		String url = Settings.getInstance().getAPIUrl() + "/user/"+this.me.getId()+"/subscriptions/user-names/";
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{									
					JsonParser parser = new JsonParser();
					// Returns a plain list of user names rather than paged Subscription objects.
					JsonArray nameArray = (((JsonObject)parser.parse(content)).getAsJsonArray("subscriptionsUserNames"));
					
					ArrayList<String> names = new ArrayList<String>();
					
					for(int i=0;i<nameArray.size();i++)
					{
						// Null entries are dropped, so the list can be shorter than the server's
						// array.
						if(!(nameArray.get(i) instanceof JsonNull)){
							names.add(nameArray.get(i).getAsString());
						}
					}
					callback.completed(true, names, null);
				}
				catch(JsonSyntaxException ex){
					callback.completed(false, null, ex);
				}					
			}

			@Override
			public void onFailure(Throwable ex, String response) {				
				callback.completed(false, null, ex);
			}			
		});		
	}
	
	public void loadSubscibers(Long startIndex,Long pageSize,
									final HalloClientCallback callback){
					
		if(this.me == null){
			callback.completed(false, null, null);
			return;
		}
		String url = Settings.getInstance().getAPIUrl() + "/user/"+this.me.getId()+"/subscribers/";
		
		//append start and page size
		url = url + "?startIndex="+startIndex+"&pageSize="+pageSize;
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject subscriptionJSON =(JsonObject) ((JsonObject)parser.parse(content)).get("pagedSubscribers");
					
					PagedSubscriptions pagedSubscriptions = gson.fromJson(subscriptionJSON, PagedSubscriptions.class);
					// Subscribers and subscriptions share one isUpToDate flag, so loading either
					// marks the source current.
					isUpToDate = true;
					
					callback.completed(true, pagedSubscriptions, null);				
				}
				catch(JsonSyntaxException ex){
					callback.completed(false, null, ex);
				}					
			}

			@Override
			public void onFailure(Throwable ex, String response) {				
				callback.completed(false, null, ex);
			}			
		});
	}
	
	/**
	 * This method will attempt to subscribe me to another user
	 * @param	targetUser		The user that me should now follow
	 * @param	callback		Call back that is raised when the operation completes
	 */
	public void subscribeMeToUser(User targetUser, final HalloClientCallback callback){
		
		//try to build post url
		String url = Settings.getInstance().getAPIUrl() + "/user/"+targetUser.getId()+"/subscribe/";
										
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.post(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject subscriptionJSON =(JsonObject) ((JsonObject)parser.parse(content)).get("subscription");
					
					Subscription subscription = gson.fromJson(subscriptionJSON, Subscription.class);
					// Following someone changes the subscription list, so cached pages are stale
					// even though this call succeeded.
					isUpToDate = false;
					
					// The caller is told first, then the broadcast tells other sources about the
					// new subscription.
					callback.completed(true, subscription, null);
					
					//broadcast message
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					
					//create intent for subscribe
					Intent broadcastIntent = new Intent("com.velvano.notifications.SubscribedToUserNotification");
					
					//add subscription to intent
					broadcastIntent.putExtra("subscription", subscription);
					
					//send notification
					broadcaster.sendBroadcast(broadcastIntent);										
				}
				catch(JsonSyntaxException ex){
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable ex, String response) {				
				callback.completed(false, null, ex);
			}			
		});	
	}
	
	/**
	 * This method will attempt to unsubscribe me to another user
	 * @param	targetUser		The user that me is no longer following
	 * @param	callback		Call back that is raised when the operation completes
	 */
	public void unsubscribeMeFromUser(User targetUser, final HalloClientCallback callback){
		
		//try to build post url
		String url = Settings.getInstance().getAPIUrl() + "/user/"+targetUser.getId()+"/unsubscribe/";
										
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.post(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject subscriptionJSON =(JsonObject) ((JsonObject)parser.parse(content)).get("subscription");
					
					Subscription subscription = gson.fromJson(subscriptionJSON, Subscription.class);
					// Unfollowing changes the list just as following does, so the cache is marked
					// stale here too.
					isUpToDate = false;
					
					callback.completed(true, subscription, null);
					
					//broadcast message
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					
					//create intent for unsubscribe
					Intent broadcastIntent = new Intent("com.velvano.notifications.UnsubscribedFromUserNotification");
					
					//add unsubscription to intent
					broadcastIntent.putExtra("subscription", subscription);
					
					//send notification
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch(JsonSyntaxException ex){
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable ex, String response) {				
				callback.completed(false, null, ex);
			}			
		});		
	}
	
	@Override
	protected void notificationReceived(Context context, Intent intent) {

		//check to see if the message is one we care about
		if(intent.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification")
				|| intent.getAction().equals("com.velvano.notifications.SubscribedToUserNotification"))
		{			
			//if subscriptions changed, then we are no longer up to date
			this.isUpToDate = false;			
		}
	}
}
