/*
 * Implements the client for a REST API whose base address comes from Settings. Each request method
 * joins the slash-trimmed base with a fixed path, sends form parameters through the injected
 * AsyncHttpClient, and forwards the asynchronous result to the caller's
 * HalloClientResponseHandler. Successful bodies are parsed with JsonParser and Gson, usually by
 * reading the object stored under a key named after a lowercased entity class. signIn and
 * createAccount store the returned user for getMe, and getMyGroups replaces the cached group list.
 * AddressBookMatcher is the exception to this pattern: it groups contacts into batches on its own
 * background thread and sends each batch as a blocking post.
 */
package com.velvano;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velvano.android.settings.Settings;
import com.velvano.annotations.APIPath;
import com.velvano.entity.AddressBookMatch;
import com.velvano.entity.BaseEntity;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class DefaultHalloClient implements HalloClient {

	/**
	 * Set by the constructor and also marked for field injection, so Guice may assign it again
	 * after construction; all JSON parsing below reads it at callback time.
	 */
	@Inject
	private Gson gson;

	@Inject
	private AsyncHttpClient httpClient;

	/**
	 * Null until signIn or createAccount succeeds; it is written from the HTTP callback, not from
	 * the calling method.
	 */
	private User me;
	/**
	 * Handed out as this same live map by getCachedConversations, so callers that change it change
	 * the client's state.
	 */
	Map<Long, Conversation> cachedConversations = new HashMap<Long, Conversation>();
	/**
	 * Replaced as a whole by getMyGroups rather than edited in place.
	 */
	private List<Group> cachedGroups = new ArrayList<Group>();


	@Inject
	public DefaultHalloClient(Gson gson, AsyncHttpClient httpClient) {
		this.gson = gson;
		this.httpClient = httpClient;
	}

	private String trimSlashes(String str) {
		String trimmedValue = str;
		if (trimmedValue.startsWith("/")) {
			trimmedValue = trimmedValue.substring(1);
		}
		if (trimmedValue.endsWith("/")) {
			trimmedValue = trimmedValue.substring(0, trimmedValue.length() - 1);
		}
		return trimmedValue;
	}

	@Override
	public void sendC2DMRegistrationId(String id, String phoneId,
			final HalloClientResponseHandler<String> responseHandler) {
		String url = String.format("%s/notifications/c2dm/register/",
				trimSlashes(Settings.getInstance().getAPIUrl()));
		RequestParams params = new RequestParams();
		params.put("registrationId", id);
		params.put("uniqueIdentifier", phoneId);
		// The raw body string is passed on unparsed.
		this.httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				responseHandler.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});
	}

	@Override
	public <T extends BaseEntity> void getObject(Long id,
			final Class<T> objectType,
			final HalloClientResponseHandler<T> responseHandler) {
		// objectType must carry @APIPath, otherwise getAnnotation returns null and value() throws
		// before any request is sent; with path "/users/" and id 42 the URL ends in "users/42/".
		APIPath apiPathAnnotation = objectType.getAnnotation(APIPath.class);
		String url = String.format("%s/%s/%d/",
				trimSlashes(Settings.getInstance().getAPIUrl()),
				trimSlashes(apiPathAnnotation.value()), id);
		this.httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonObject jo = (JsonObject) parser.parse(content);
				// The response key follows the requested class, so asking for a class named Group
				// reads the "group" field; signIn, by contrast, always reads "user".
				String userClass = objectType.getSimpleName().toLowerCase();
				JsonElement je = jo.get(userClass);
				T apiResponseObject = gson.fromJson(je, objectType);
				responseHandler.onSuccess(apiResponseObject);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});
	}

	@Override
	public void getNumberOfRecent(
			final HalloClientResponseHandler<Integer> responseHandler) {
		String url = String.format("%s/conversations/mine/new/count/",
				trimSlashes(Settings.getInstance().getAPIUrl()));
		this.httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				// The body must be a JSON object whose "conversationsWithNewMessages" field holds
				// a number; getAsInt converts it to an int.
				JsonElement je = ((JsonObject) parser.parse(content)).get("conversationsWithNewMessages");
				int count = je.getAsInt();
				responseHandler.onSuccess(count);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});
	}

	@Override
	public <T extends User> void signIn(Long facebookId,
			String facebookAccessToken, final Class<T> objectType,
			final HalloClientResponseHandler<T> responseHandler) {
		String url = String.format("%s/account/signin/",
				trimSlashes(Settings.getInstance().getAPIUrl()));

		RequestParams params = new RequestParams();
		// A null facebookId throws here, before the request is built.
		params.put("facebookid", facebookId.toString());
		params.put("fbaccesstoken", facebookAccessToken);

		this.httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				JsonObject jo = (JsonObject) parser.parse(content);
				// The key is fixed to "user" even when objectType is a subclass of User; Gson
				// still builds an instance of objectType from that field.
				String userClass = User.class.getSimpleName().toLowerCase();
				JsonElement je = jo.get(userClass);
				T apiResponseObject = gson.fromJson(je, objectType);
				// Stored before the handler runs, so the handler can already read getMe().
				me = apiResponseObject;
				responseHandler.onSuccess(apiResponseObject);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});
	}

	@Override
	public <T extends User> void createAccount(T user, Bitmap bitmap, final Class<T> objectType,
			final HalloClientResponseHandler<T> responseHandler) {
		String url = String.format("%s/account/create/",
				trimSlashes(Settings.getInstance().getAPIUrl()));

		RequestParams params = new RequestParams();
		params.put("firstName", user.getFirstName());
		params.put("lastName", user.getLastName());
		params.put("email", user.getEmail().getAddress());
		params.put("userName", user.getUserName());
		// Formats the birthday as four-digit year, month and day separated by dashes, in the
		// device's default time zone.
		params.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(user.getDateOfBirth()));
		params.put("fbaccesstoken", user.getFacebookAccessToken());
		params.put("facebookid", Long.toString(user.getFacebookId()));
		params.put("phoneNumber", user.getPhoneNumber().toString());
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Android ignores the quality argument for lossless PNG. A null bitmap throws
			// NullPointerException here, which the catch below also absorbs.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			// The image goes up as a multipart part named "pictureData" with the file name
			// "thefile".
			params.put("pictureData", in, "thefile", "application/octet-stream");
		} catch (Exception e) {
			// the account is created without a picture if it cannot be encoded
		}

		this.httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				JsonParser parser = new JsonParser();
				JsonObject jo = (JsonObject) parser.parse(content);
				String userClass = User.class.getSimpleName().toLowerCase();
				JsonElement je = jo.get(userClass);
				T apiResponseObject = gson.fromJson(je, objectType);
				// Stored as the current user before notifying the caller, as in signIn.
				me = apiResponseObject;
				responseHandler.onSuccess(apiResponseObject);
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				responseHandler.onFailure(error);
			}
		});
	}

    @Override
    public void getMyConversations(HalloClientResponseHandler<List<Conversation>> responseHandler) {
    }
    public void requestAddressBookMatch(Contact contact) {

	}

	/**
	 * Each call starts a new background thread, which stops only when that matcher is finalized.
	 */
	public AddressBookMatcher createAddressBookMatcher(HalloClientResponseHandler<List<AddressBookMatch>> responseHandler) {
		return new AddressBookMatcher(responseHandler);
	}

	@Override
	public void matchAddressBookContacts(
			final List<Contact> contacts,
			final HalloClientResponseHandler<List<AddressBookMatch>> responseHandler) {
		String url = String.format("%s/account/contacts/match/lame/",
				trimSlashes(Settings.getInstance().getAPIUrl()));

		// Wrapping the list gives JSON of the form {"addressBook":[...]}, which is sent as the
		// value of one form field.
		final Map<String, List<Contact>> addressBook = new HashMap<String, List<Contact>>();
		addressBook.put("addressBook", contacts);
		String jsonAddressBook = gson.toJson(addressBook);

		RequestParams params = new RequestParams();
		params.put("addressBook", jsonAddressBook);

		this.httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				// The response must be a top-level JSON array whose elements each hold the match
				// under "addressBookMatch".
				JsonArray ja = (JsonArray) parser.parse(content);
				List<AddressBookMatch> matches = new ArrayList<AddressBookMatch>();
				for (int i = 0; i < ja.size(); ++i) {
					JsonObject je = (JsonObject) ja.get(i);
					AddressBookMatch match = gson.fromJson(je.get("addressBookMatch"), AddressBookMatch.class);
					matches.add(match);
				}
				responseHandler.onSuccess(matches);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});

	}

	@Override
	public void sendMessage(File soundFile, User recipient, int duration,
			HalloClientResponseHandler<OneToOneMessage> responseHandler) {
		String url = String.format("%s/messages/one-to-one/send/",
				trimSlashes(Settings.getInstance().getAPIUrl()));
		RequestParams params = new RequestParams();
		// The whole recipient is sent as JSON, whereas the group overload sends only the group's
		// id.
		params.put("recipient", gson.toJson(recipient));
		params.put("duration", Integer.toString(duration));
		try {
			FileInputStream fis = new FileInputStream(soundFile);
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, the method returns without sending anything and
			// without calling responseHandler.
			return;
		}

		// The shared handler reads the result from the "message" field and builds a
		// OneToOneMessage from it.
		this.httpClient.post(url, params, new BasicMessageResponseHandler<OneToOneMessage>(responseHandler, OneToOneMessage.class));
	}

	@Override
	public void sendMessage(File soundFile, Group recipient, int duration,
			HalloClientResponseHandler<GroupMessage> responseHandler) {
		String url = String.format("%s/messages/group/send/",
				trimSlashes(Settings.getInstance().getAPIUrl()));
		RequestParams params = new RequestParams();
		params.put("recipientId", Long.toString(recipient.getId()));
		params.put("duration", Integer.toString(duration));
		try {
			FileInputStream fis = new FileInputStream(soundFile);
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
		} catch (FileNotFoundException e) {
			return;
		}

		this.httpClient.post(url, params, new BasicMessageResponseHandler<GroupMessage>(responseHandler, GroupMessage.class));
	}

	@Override
	public void deleteMessage(Message message,
			HalloClientResponseHandler<Message> responseHandler) {
		// Only the message id is needed; it goes in the path, and the post carries no form
		// parameters.
		String url = String.format("%s/messages/%d/delete/",
				trimSlashes(Settings.getInstance().getAPIUrl()), message.getId());

		this.httpClient.post(url, new BasicMessageResponseHandler<Message>(responseHandler, Message.class));
	}

	/**
	 * Collects contacts from any thread and sends them in batches from a dedicated HandlerThread,
	 * using a blocking HttpPost through the AsyncHttpClient's underlying HttpClient. Results and
	 * errors reach responseHandler on that background thread, not on the caller's thread.
	 */
	public class AddressBookMatcher {
		final private HandlerThread thread = new HandlerThread("addressMatchThread");
		final private Vector<Contact> contacts = new Vector<Contact>();
		private final HalloClientResponseHandler<List<AddressBookMatch>> responseHandler;
		private final Handler handler;

		public AddressBookMatcher(HalloClientResponseHandler<List<AddressBookMatch>> responseHandler) {
			this.responseHandler = responseHandler;
			// The thread must be started first: HandlerThread.getLooper returns null for a thread
			// that is not alive, and waits until the looper is ready for one that is.
			this.thread.start();
			this.handler = new Handler(thread.getLooper());
		}

		public void requestAddressBookMatch(Contact contact) {
			// Each call queues the contact and posts one task. The first task to run sends
			// everything queued so far, e.g. three quick calls give one request with three
			// contacts, and the two later tasks find the vector empty and return.
			this.contacts.add(contact);

			this.handler.post(new Runnable() {

				@Override
				public void run() {
					String jsonAddressBook;
					// batch every contact queued so far into a single request
					synchronized (contacts) {
						if (contacts.isEmpty()) {
							return;
						}
						final Map<String, List<Contact>> addressBook = new HashMap<String, List<Contact>>(1);
						// The live vector is serialized while still locked and before clear, so
						// the JSON holds exactly the contacts taken in this batch.
						addressBook.put("addressBook", contacts);
						jsonAddressBook = gson.toJson(addressBook);
						contacts.clear();
					}

					List<NameValuePair> namevaluePairs = new ArrayList<NameValuePair>(1);
					namevaluePairs.add(new BasicNameValuePair("addressBook", jsonAddressBook));
					String url = String.format("%s/account/contacts/match/lame/",
							trimSlashes(Settings.getInstance().getAPIUrl()));

					HttpPost httppost = new HttpPost(url);
					try {
						httppost.setEntity(new UrlEncodedFormEntity(namevaluePairs, "UTF-8"));
						// Runs outside the lock, so callers can keep queueing contacts while this
						// request blocks the handler thread.
						HttpResponse response = httpClient.getHttpClient().execute(httppost);
						JsonParser parser = new JsonParser();
						// The stream is decoded with the platform default charset.
						JsonArray ja = (JsonArray) parser.parse(new InputStreamReader(response.getEntity().getContent()));
						List<AddressBookMatch> matches = new ArrayList<AddressBookMatch>();
						for (int i = 0; i < ja.size(); ++i) {
							JsonObject je = (JsonObject) ja.get(i);
							AddressBookMatch match = gson.fromJson(je.get("addressBookMatch"), AddressBookMatch.class);
							matches.add(match);
						}
						responseHandler.onSuccess(matches);
					} catch (ClientProtocolException e) {
						responseHandler.onFailure(e);
					} catch (IOException e) {
						responseHandler.onFailure(e);
					}
				}
			});
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			this.thread.quit();
		}
	}

    @Override
	public User getMe() {
		// Returns null before a successful sign-in or account creation.
		return this.me;
	}

	@Override
	public Map<Long, Conversation> getCachedConversations() {
		return this.cachedConversations;
	}

	@Override
	public List<Group> getCachedGroups() {
		return this.cachedGroups;
	}

	@Override
	public void getMyGroups(final HalloClientResponseHandler<List<Group>> responseHandler) {
		String url = String.format("%s/groups/mine/",
				trimSlashes(Settings.getInstance().getAPIUrl()));

		this.httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JsonParser parser = new JsonParser();
				// The body must be an object whose "groups" field is an array of group objects.
				JsonArray ja = parser.parse(content).getAsJsonObject().getAsJsonArray("groups");
				List<Group> groups = new ArrayList<Group>();
				for (JsonElement je : ja) {
					groups.add(gson.fromJson(je, Group.class));
				}
				// Replacing the reference means lists obtained earlier from getCachedGroups keep
				// their old contents.
				cachedGroups = groups;
				responseHandler.onSuccess(groups);
			}

			@Override
			public void onFailure(Throwable error) {
				responseHandler.onFailure(error);
			}
		});
	}

	@Override
	public void createGroup(Group group, HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/create/",
				trimSlashes(Settings.getInstance().getAPIUrl()));
        RequestParams params = new RequestParams();
        params.put("name", group.getName());
        // A set is sent as one "member" field per element.
        Set<String> members = new LinkedHashSet<String>();
        for (User user : group.getMembers()) {
            members.add(gson.toJson(user));
        }
        params.put("member", members);


		this.httpClient.post(url, params, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	@Override
	public void updateGroupName(Group group, String name, HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/name/update/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());
        RequestParams params = new RequestParams();
        params.put("name", name);


		this.httpClient.post(url, params, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	@Override
	public void closeGroup(Group group, HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/close/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());

		this.httpClient.post(url, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	@Override
	public void leaveGroup(Group group, HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/leave/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());

		this.httpClient.post(url, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	@Override
	public void updateGroupStatus(Group group, boolean isPublic,
			HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/status/update/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());
        RequestParams params = new RequestParams();
        // true is sent as "public" and false as "private".
        params.put("status", isPublic ? "public" : "private");


		this.httpClient.post(url, params, new GroupAsyncHttpResponseHandler(responseHandler));

	}

	@Override
	public void removeGroupMember(Group group, User user,
			HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/members/remove/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());
        RequestParams params = new RequestParams();
        // Only the id is sent here, while addGroupMember sends the whole user as JSON; a null id
        // throws before the request is made.
        params.put("userId", user.getId().toString());

		this.httpClient.post(url, params, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	@Override
	public void addGroupMember(Group group, User user,
			HalloClientResponseHandler<Group> responseHandler) {
		String url = String.format("%s/groups/%d/members/add/",
				trimSlashes(Settings.getInstance().getAPIUrl()), group.getId());
        RequestParams params = new RequestParams();
        params.put("member", gson.toJson(user));

		this.httpClient.post(url, params, new GroupAsyncHttpResponseHandler(responseHandler));
	}

	/**
	 * Shared by all group-changing requests: it reads the updated group from the "group" field of
	 * the response object and passes it on, or passes the error on unchanged.
	 */
	private class GroupAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        private final HalloClientResponseHandler<Group> responseHandler;

        public GroupAsyncHttpResponseHandler(final HalloClientResponseHandler<Group> responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        public void onSuccess(String content) {
            JsonParser parser = new JsonParser();
            JsonObject jo = (JsonObject) parser.parse(content);
            String userClass = Group.class.getSimpleName().toLowerCase();
            JsonElement je = jo.get(userClass);
            responseHandler.onSuccess(gson.fromJson(je, Group.class));
        }

        @Override
        public void onFailure(Throwable error) {
            responseHandler.onFailure(error);
        }
    }

	/**
	 * Reads the "message" field whatever T is, so OneToOneMessage, GroupMessage and Message
	 * responses all use that key, while Gson builds an instance of the type passed to the
	 * constructor.
	 */
	private class BasicMessageResponseHandler<T> extends AsyncHttpResponseHandler {
		private HalloClientResponseHandler<T> responseHandler;
		private Class<T> type;

		public BasicMessageResponseHandler(HalloClientResponseHandler<T> responseHandler, Class<T> type) {
			this.responseHandler = responseHandler;
			this.type = type;
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			JsonParser parser = new JsonParser();
			JsonObject jo = (JsonObject) parser.parse(content);
			String userClass = Message.class.getSimpleName().toLowerCase();
			JsonElement je = jo.get(userClass);
			T apiResponseObject = gson.fromJson(je, type);
			responseHandler.onSuccess(apiResponseObject);
		}

		@Override
		public void onFailure(Throwable error) {
			super.onFailure(error);
			responseHandler.onFailure(error);
		}
	}
}
