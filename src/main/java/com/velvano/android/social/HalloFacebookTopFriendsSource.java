/*
 * Loads pages of the user's Facebook friends who are not found among the app's users, with close
 * friends first. The first loadMoreFriends call chains asynchronous Graph requests for the
 * close_friends list, its members, then the first me/friends page. Later calls fetch me/friends
 * pages by offset. Each reply is routed by the tag last pushed onto requestQueue. HalloUsersSource
 * filters out friends already linked to app users, and the result goes to the Callback on the main
 * thread.
 */
package com.velvano.android.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.entity.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HalloFacebookTopFriendsSource implements AsyncFacebookRunner.RequestListener {

	/**
	 * Tags pushed onto requestQueue before each request, so handleFacebookOnComplete knows which
	 * kind of reply it is parsing.
	 */
	private static final String LoadFriendListMembers = "LoadFriendListMembers";
	private static final String LoadCloseFriendsId = "LoadCloseFriendsId";
	private static final String LoadFriends = "LoadFriends";
	private HalloClientSession appSession;
	private Facebook facebookClient;
	private Callback callback;
	/**
	 * Becomes true after the first successful friends page; until then loadMoreFriends starts from
	 * the close-friends list.
	 */
	private boolean mostInteractedFriendsLoaded;
	/**
	 * Starts true and turns false on an empty page or on most failures; hasMoreFriends reports it.
	 */
	private boolean hasMoreUsers;
	/**
	 * Offset for the next me/friends page, advanced by the raw size of each page received; for
	 * example 0, then 25 after one full page.
	 */
	private int nextOffset;
	/**
	 * Ids of close-friend-list members already delivered, used to drop them from friends pages so
	 * each appears only once.
	 */
	private HashSet<Long> mostInteractedFriends;
	/**
	 * Buffer for the next delivery: it holds close-friend members until the first friends page is
	 * appended, and it is cleared after each successful callback.
	 */
	private ArrayList<JSONObject> facebookUsers;
	/**
	 * Stack of request tags; the reply handler pops the most recent tag and treats the reply as
	 * belonging to it.
	 */
	private ArrayList<String> requestQueue;
	private Context appContext;
	private boolean running = false;
	
	public static interface Callback {
		void completed(boolean success, ArrayList<JSONObject> facebookUsers, Exception error);
	}
	
	/**
	 * Copies app id, token and expiry into a new client, so later changes to the caller's client
	 * object do not affect this source's requests.
	 */
	public HalloFacebookTopFriendsSource(Facebook facebookClient, HalloClientSession appSession, Context appContext) {
		
	    this.facebookClient =  new Facebook(facebookClient.getAppId());
	    this.facebookClient.setAccessToken(facebookClient.getAccessToken());
	    this.facebookClient.setAccessExpires((facebookClient.getAccessExpires()));
		
		this.appSession = appSession;
		this.appContext = appContext;
		this.mostInteractedFriendsLoaded = false;
		this.hasMoreUsers = true;
		this.facebookUsers = new ArrayList<JSONObject>();
		this.requestQueue = new ArrayList<String>();
		this.mostInteractedFriends = new HashSet<Long>();
		this.nextOffset = 0;
	}		

	public void setCallback(Callback callback){
		this.callback = callback;
	}
	
	public Callback getCallback(){
		return callback;
	}
	
	public boolean hasMoreFriends() {
		return hasMoreUsers;
	}
	
	/**
	 * The callback must be set before this call, since every outcome calls
	 * getCallback().completed. Pages are requested 25 friends at a time.
	 */
	public void loadMoreFriends() {
		
		setRunning(true);
		
		if (!mostInteractedFriendsLoaded) {
			
			requestQueue.add(LoadCloseFriendsId);
			AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
			// First call: the close-friends list reply continues the chain in
			// handleFacebookOnComplete.
			facebookRunner.request("me/friendlists/close_friends", this);
		}
		else {
			
			requestQueue.add(LoadFriends);
			AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
	        Bundle parameters = new Bundle();
	        // Later calls page by offset; for example, after one full page this sends offset 25
	        // and limit 25.
	        parameters.putString("offset", "" + nextOffset);
	        parameters.putString("limit", "25");
			facebookRunner.request("me/friends", parameters, this);
		}
	}
	
	/**
	 * Moves reply handling to the main thread, so field updates and the user callback run there.
	 */
	@Override
	public void onComplete(final String response, Object state) {
				
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				handleFacebookOnComplete(response);
			}
		});
	}

	@Override
	public void onIOException(IOException e, Object state) {
		
		// Errors go through handleFacebookException, which also reports on the main thread.
		handleFacebookException(e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		
		handleFacebookException(e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		
		handleFacebookException(e);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		
		handleFacebookException(e);
	}
	
	/**
	 * Pops the newest tag and branches on it. Any exception, including unparsable JSON, ends the
	 * load with hasMoreUsers false and a failed callback. A reply that arrives with an empty queue
	 * is parsed and then ignored.
	 */
	private void handleFacebookOnComplete(String response) {
		
		try {
			
			JSONObject jsonResponse = new JSONObject(response);
			
			if (requestQueue.size() > 0) {
				
				String lastRequest = requestQueue.get(requestQueue.size()-1);
				requestQueue.remove(requestQueue.size()-1);
				
				if (lastRequest.equals(LoadCloseFriendsId)) {
					
					// A reply without data falls back to all friends, as an empty list does.
					JSONArray friendLists = jsonResponse.has("data") ? jsonResponse.getJSONArray("data") : null;
					
					// The first list in data is taken as the close-friends list; its id forms the
					// members path, for example id 7 gives "7/members".
					if (friendLists != null && friendLists.length() > 0) {
						
						JSONObject closeFriends = friendLists.getJSONObject(0);
						String relativeUrl = closeFriends.getLong("id") + "/members";
						
						requestQueue.add(LoadFriendListMembers);
						AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
						facebookRunner.request(relativeUrl, this);
					}
					else {
						//pick from whole list
					   	requestQueue.add(LoadFriends);
					   	
					   	// No offset is sent here, so this page starts at the beginning of the
					   	// friend list.
					   	AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
					    Bundle parameters = new Bundle();
					    parameters.putString("limit", "25");
						facebookRunner.request("me/friends", parameters, this);
					}
				}
				else if (lastRequest.equals(LoadFriendListMembers)) {
					
					if (jsonResponse.has("data")) {
						
						JSONArray allFriends = jsonResponse.getJSONArray("data");
						
						// Members who are not app users are buffered for delivery and remembered,
						// so later friends pages do not repeat them.
						filterFacebookFriendsOnHallo(allFriends, 
								new FilterCallback() {
									
									@Override
									public void completed(boolean success, ArrayList<JSONObject> facebookFriends, Exception error) {
										try {
											// The buffer is cleared before refilling; if the
											// filter failed, it stays empty and loading still
											// moves on to all friends.
											facebookUsers.clear();
											if (success) {											
												facebookUsers.addAll(facebookFriends);									
												HashSet<Long> newMostInteractedFriends = new HashSet<Long>();
												for (JSONObject facebookFriend : facebookFriends) {
													newMostInteractedFriends.add(facebookFriend.getLong("id"));
												}										
												mostInteractedFriends.addAll(newMostInteractedFriends);
											}
											
											//now load next set from all friends
											requestQueue.add(LoadFriends);
										   	AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
										    Bundle parameters = new Bundle();
											parameters.putString("limit", "25");
											facebookRunner.request("me/friends", parameters, HalloFacebookTopFriendsSource.this);
										}
										catch (Exception ex) {
											// Failure to start the next request ends this load
											// here.
											running = false;
											getCallback().completed(false, null, ex);
										}
										
									}
								});
					}
					else{
						//pick from whole list
					   	requestQueue.add(LoadFriends);
					   	
					   	AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebookClient);
					    Bundle parameters = new Bundle();
						parameters.putString("limit", "25");
						facebookRunner.request("me/friends", parameters, this);
					}
				}
				else if (lastRequest.equals(LoadFriends)) {
					
					if (jsonResponse.has("data")) {												
						final JSONArray allFriends = jsonResponse.getJSONArray("data");
						// The offset advances by the raw page size before filtering, so the next
						// page follows on correctly even when many friends are filtered out.
						nextOffset += allFriends.length();						
						filterFacebookFriendsOnHallo(allFriends, 
								new FilterCallback() {
									
									@Override
									public void completed(boolean success, ArrayList<JSONObject> facebookFriends, Exception error) {
										
										try {
											if (success) {
												//remove most interacted friends and send this
												ArrayList<JSONObject> finalFacebookFriends = new ArrayList<JSONObject>();
												for (JSONObject facebookFriend : facebookFriends) {
													Long currentFriendId = facebookFriend.getLong("id");
													// Skips anyone already delivered from the
													// close-friends list.
													if (!mostInteractedFriends.contains(currentFriendId)) {
														finalFacebookFriends.add(facebookFriend);
													}
												}																						
												// Set from the raw page size: a page of 25 friends
												// who all use the app does not end paging.
												hasMoreUsers = allFriends.length() > 0 ? true : false;			
												facebookUsers.addAll(finalFacebookFriends);
												running = false;
												// Delivers a copy, so clearing the buffer afterwards
												// does not empty the caller's list; running is
												// cleared first, so the callback may start the next
												// page.
												getCallback().completed(true, new ArrayList<JSONObject>(facebookUsers), null);
												facebookUsers.clear();
												// Set only on success, so after a failure the next
												// call starts again from the close-friends list.
												mostInteractedFriendsLoaded = true;
											}
											else {							
												hasMoreUsers = false;
												running = false;
												getCallback().completed(false, null, error);
											}											
										}
										catch (Exception ex) {									
											running = false;
											hasMoreUsers = false;
											getCallback().completed(false, null, ex);
										}
									}								
								});
					}
					else {
						// A reply without data ends this load with the raw response as the error
						// message; hasMoreUsers is left unchanged.
						running = false;
						getCallback().completed(false, null, new Exception(response));
					}
				}
			}			
          
        } catch (Exception e1) {
        	hasMoreUsers = false;
        	running = false;
        	getCallback().completed(false, null, e1);
        }
		
	}

	/**
	 * Result callback for the app-user filter, with the same success and error pairing as
	 * Callback.
	 */
	private interface FilterCallback {
		void completed(boolean success, ArrayList<JSONObject> facebookFriends, Exception error);
	}
	
	/**
	 * Keys friends by id string, asks HalloUsersSource which ids belong to app users, removes
	 * those, and passes the rest on. Duplicate ids in a page collapse to one entry, and output
	 * order follows the Hashtable, not the page.
	 */
	private void filterFacebookFriendsOnHallo(JSONArray allFriends, final FilterCallback callback) {
		try {
			
			ArrayList<Long> fbUserIds = new ArrayList<Long>();
			final Hashtable<String, JSONObject> allFriendsHashtable = new Hashtable<String, JSONObject>();
			for (int a = 0; a < allFriends.length(); a++) {
				JSONObject facebookFriend = allFriends.getJSONObject(a);
				String key = "" + facebookFriend.getLong("id");
				allFriendsHashtable.put(key, facebookFriend);
				fbUserIds.add(facebookFriend.getLong("id"));
			}
			
			// The source is disposed inside its own callback once the lookup finishes.
			final HalloUsersSource halloUsersSource = new HalloUsersSource(appSession, appContext);
			
			halloUsersSource.getHalloUsersFromFacebookIds(fbUserIds, new HalloClientCallback() {
				
				@Override
				@SuppressWarnings("unchecked")
				protected void completed(boolean success, Object objectFromCallback,
						Throwable error) {
					
					if (success) {
						
						ArrayList<User> halloUsers = (ArrayList<User>)objectFromCallback;
						
						for (User halloUser : halloUsers) {
							// Both sides use the decimal string form of the id, so the keys match
							// exactly.
							String key = "" + halloUser.getFacebookId();
							if (allFriendsHashtable.containsKey(key)) {
								allFriendsHashtable.remove(key);
							}
						}
						
						ArrayList<JSONObject> finalFacebookFriends = new ArrayList<JSONObject>();				
						Collection<JSONObject> values = allFriendsHashtable.values();
						Iterator<JSONObject> valueObjectIterator = values.iterator();
						while (valueObjectIterator.hasNext()) {
							
							JSONObject value = valueObjectIterator.next();
							finalFacebookFriends.add(value);
						}
						
						callback.completed(true, finalFacebookFriends, null);
					}
					else {
						// The Throwable is wrapped so FilterCallback receives an Exception.
						callback.completed(false, null, new Exception(error));
					}
					
					halloUsersSource.dispose();
				}
			});
		}
		catch (Exception ex) {
			callback.completed(false, null, ex);
		}
	}

	/**
	 * On the main thread, this reports only while a request tag is pending, then clears the queue
	 * so a later stray reply is ignored. hasMoreUsers is not changed here.
	 */
	private void handleFacebookException(final Throwable error) {
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if (requestQueue.size() > 0) {					
					running = false;
					getCallback().completed(false, null, (Exception)error);
					requestQueue.clear();
				}
			}
		});		
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * loadMoreFriends sets this to true, and it is set to false before each final callback, so
	 * callers can check whether a load is still in progress.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}
