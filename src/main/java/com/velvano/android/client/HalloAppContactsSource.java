/*
 * Loads the signed-in user's connections from the connections endpoint and reshapes them for
 * different screens, across five loaders. Four loaders read the "connections" array as
 * ContactConnection objects and sort them case-insensitively by displayed name. The results are
 * then turned into a list of contacts with letter headers, a list of usernames, a list of User
 * objects, or only the users matched on the address book. The fifth loader asks for a versioned
 * response, reads "skinnyConnections" and sorts by first name plus last name. Every result or
 * error is reported through completed(success, data, error), and a JsonSyntaxException while
 * parsing is reported as a failure.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.SkinnyConnection;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloAppContactsSource extends HalloClientSource {


	public HalloAppContactsSource(HalloClientSession clientSession,
			Context appContext) {
		super(clientSession, appContext);
	}

	/**
	 * Produces a list of Object that mixes AlphabetizedHeader entries with ContactConnection
	 * entries, ready for a sectioned list.
	 */
	public void loadMyHalloContacts(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/me/connections/";
		AsyncHttpClient httpClient = this.appSession.getClient(); 
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonArray ja = ((JsonObject)parser.parse(content)).getAsJsonArray("connections");
		
					ArrayList<ContactConnection> allContacts = new ArrayList<ContactConnection>();
					for (int i = 0; i < ja.size(); i++) {
						JsonElement je = ja.get(i);
						ContactConnection connection = gson.fromJson(je, ContactConnection.class);
						allContacts.add(connection);
					}

					// The case-insensitive sort puts names sharing a first letter next to each
					// other, which the header pass below needs in order to emit one header per
					// letter.
					Collections.sort(allContacts, new Comparator<ContactConnection>() {
						@Override
						public int compare(ContactConnection c1,
								ContactConnection c2) {

							return c1.getContact().getDisplayedName().compareToIgnoreCase(c2.getContact().getDisplayedName());
						}
					});

					// Insert a letter header before each group of names sharing a first letter
					String currentLetter = "";
					ArrayList<Object> sortedContactsWithHeaders = new ArrayList<Object>();
					for (int i = 0; i < allContacts.size(); i++) {
						ContactConnection connection = allContacts.get(i);
						// A contact with an empty displayed name is dropped entirely: it gets
						// neither a header nor an entry.
						if (connection.getContact().getDisplayedName().length() > 0) {
							String firstLetter = connection.getContact().getDisplayedName().substring(0, 1);
							firstLetter = firstLetter.toUpperCase();
							// Sorted names "alice", "Ann", "bob" give header A, alice, Ann, header
							// B, bob; a name starting with a digit, such as "1x", gets its own
							// header "1".
							if (!firstLetter.equals(currentLetter)) {
								currentLetter = firstLetter;
								HalloAddressBookContactsSource.AlphabetizedHeader header = new HalloAddressBookContactsSource.AlphabetizedHeader();
								header.letter = currentLetter;
								sortedContactsWithHeaders.add(header);
							}
							sortedContactsWithHeaders.add(connection);
						}
					}
					
					callback.completed(true, sortedContactsWithHeaders, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				callback.completed(false, null, ex);
				return;
			}
		});
	}


	/**
	 * Usernames are returned in displayed-name order, not sorted by the usernames themselves.
	 */
	public void loadMyHalloUsernames(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/me/connections/";
		AsyncHttpClient httpClient = this.appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonArray ja = ((JsonObject)parser.parse(content)).getAsJsonArray("connections");

					ArrayList<Object> allContacts = new ArrayList<Object>();
					for (int i = 0; i < ja.size(); i++) {
						JsonElement je = ja.get(i);
						ContactConnection connection = gson.fromJson(je, ContactConnection.class);
						allContacts.add(connection);
					}

					// The list holds only ContactConnection objects, so the casts in the
					// comparator always succeed.
					Collections.sort(allContacts, new Comparator<Object>() {
						@Override
						public int compare(Object conn1, Object conn2) {
							ContactConnection c1 = (ContactConnection)conn1;
							ContactConnection c2 = (ContactConnection)conn2;
							return c1.getContact().getDisplayedName().compareToIgnoreCase(c2.getContact().getDisplayedName());
						}
					});

					ArrayList<String> userNameList = new ArrayList<String>();
					for (Object connect : allContacts) {
						ContactConnection c = (ContactConnection)connect;
						userNameList.add(c.getContact().getUserName());
					}

					callback.completed(true, userNameList, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				callback.completed(false, null, ex);
				return;
			}
		});
	}


	/**
	 * Returns the User from each connection, in displayed-name order.
	 */
	public void loadMyHalloUsers(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/me/connections/";
		AsyncHttpClient httpClient = this.appSession.getClient(); 
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonArray ja = ((JsonObject)parser.parse(content)).getAsJsonArray("connections");
					ArrayList<Object> allContacts = new ArrayList<Object>();
					for (int i = 0; i < ja.size(); i++) {
						JsonElement je = ja.get(i);
						ContactConnection connection = gson.fromJson(je, ContactConnection.class);
						allContacts.add(connection);
					}

					Collections.sort(allContacts, new Comparator<Object>() {
						@Override
						public int compare(Object conn1, Object conn2) {
							ContactConnection c1 = (ContactConnection)conn1;
							ContactConnection c2 = (ContactConnection)conn2;
							return c1.getContact().getDisplayedName().compareToIgnoreCase(c2.getContact().getDisplayedName());
						}
					});
					ArrayList<User> userList = new ArrayList<User>();
					for (Object connect : allContacts) {
						ContactConnection c = (ContactConnection)connect;
						User u = c.getContact();
						userList.add(u);
					}

					callback.completed(true, userList, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				callback.completed(false, null, ex);
				return;
			}
		});
	}


	public void loadMySkinnyUsers(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/me/connections/";
		AsyncHttpClient httpClient = this.appSession.getClient(); 
		// This Accept header asks for a versioned media type, and the response is then read from
		// "skinnyConnections" instead of "connections".
		Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = new Header[] {h};
		httpClient.get(null, url, hs, null, new AsyncHttpResponseHandler(){ 
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonElement skinnyConnections = ((JsonObject)parser.parse(content)).getAsJsonArray("skinnyConnections");
					JsonArray ja = skinnyConnections.getAsJsonArray();
					ArrayList<SkinnyConnection> allContacts = new ArrayList<SkinnyConnection>();
					for (int i = 0; i < ja.size(); i++) {
						JsonElement je = ja.get(i);
						SkinnyConnection connection = gson.fromJson(je, SkinnyConnection.class);
						allContacts.add(connection);
					}

					Collections.sort(allContacts, new Comparator<SkinnyConnection>() {
						@Override
						public int compare(SkinnyConnection c1, SkinnyConnection c2) {
							// The sort key joins first and last name with no separator, so
							// "Anna"+"Bell" ("annabell") sorts before "Ann"+"Lee" ("annlee"),
							// because 'a' comes before 'l' at the fourth letter.
							return (c1.getContact().getFirstName() + c1.getContact().getLastName()).compareToIgnoreCase(c2.getContact().getFirstName() + c2.getContact().getLastName());
						}
					});
					ArrayList<User> userList = new ArrayList<User>();
					for (Object o : allContacts) {
						SkinnyConnection c = (SkinnyConnection)o;
						// Each skinny contact is turned into a User through fatten before it is
						// returned.
						User u = c.getContact().fatten();
						userList.add(u);
					}

					callback.completed(true, userList, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Returns only users whose connection is marked as matched on the address book, in
	 * displayed-name order.
	 */
	public void loadMyHalloABUsers(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/me/connections/";
		AsyncHttpClient httpClient = this.appSession.getClient(); 
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonObject jsonResult = (JsonObject)parser.parse(content);
					JsonArray ja = jsonResult.getAsJsonArray("connections");
					ArrayList<Object> allContacts = new ArrayList<Object>();
					// Gson's getAsJsonArray returns null when the member is absent; this case is
					// reported as a failure with a null error, unlike a parse error.
					if (ja == null) {
						callback.completed(false, null, null);
						return;
					}
					for (int i = 0; i < ja.size(); i++) {
						JsonElement je = ja.get(i);
						ContactConnection connection = gson.fromJson(je, ContactConnection.class);
						allContacts.add(connection);
					}
					
					Collections.sort(allContacts, new Comparator<Object>() {
						@Override
						public int compare(Object conn1, Object conn2) {
							ContactConnection c1 = (ContactConnection)conn1;
							ContactConnection c2 = (ContactConnection)conn2;
							return c1.getContact().getDisplayedName().compareToIgnoreCase(c2.getContact().getDisplayedName());
						}
					});
					ArrayList<User> userList = new ArrayList<User>();
					for (Object o : allContacts) {
						ContactConnection c = (ContactConnection)o;
						User u = c.getContact();
						if (c.getMatchedOnAddressBook()) {
							userList.add(u);
						}
					}

					callback.completed(true, userList, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Notifications do nothing here, because this source holds no up-to-date flag of its own.
	 */
	@Override
	protected void notificationReceived(Context context, Intent intent) {
		return;		
	}
}
