package com.velvano.android.client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Contact;
import com.velvano.entity.EmailAddress;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device address book: its contacts read through the ContentResolver (one phone number and
 * one email each), and the server's matching of them to Hallo users. Contacts are read on a
 * background thread; every callback runs on the main thread.
 */
public class HalloAddressBookContactsSource extends HalloClientSource {

	/**
	 * Marks the start of the contacts whose names begin with letter.
	 */
	public static class AlphabetizedHeader {
		public String letter;
	}

	/**
	 * Marks the start of the contacts that are already on Hallo.
	 */
	public static class MatchedHalloContactsHeader {
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HalloAddressBookContactsSource(HalloClientSession session, Context context) {
		super(session, context);
	}

	/**
	 * All contacts, in the order the contacts provider returns them.
	 */
	public void loadLocalAddressBookContacts(final HalloClientCallback callback) {
		loadContacts(false, false, false, callback);
	}

	/**
	 * All contacts, sorted by name ignoring case.
	 */
	public void loadSortedLocalAddressBookContacts(final HalloClientCallback callback) {
		loadContacts(true, false, false, callback);
	}

	/**
	 * Contacts with a phone number, sorted, each letter group opened by an AlphabetizedHeader.
	 */
	public void loadLocalSeperatedAddressBookContacts(final HalloClientCallback callback) {
		loadContacts(true, true, false, callback);
	}

	/**
	 * Contacts with an email address, sorted, each letter group opened by an AlphabetizedHeader.
	 */
	public void loadEmailSeperatedAddressBookContacts(final HalloClientCallback callback) {
		loadContacts(true, false, true, callback);
	}

	/**
	 * Uploads every contact for matching on the server. The result is the list of matched users.
	 */
	public void sendAddressBook(final HalloClientCallback callback) {
		loadLocalAddressBookContacts(new HalloClientCallback() {
			@Override
			@SuppressWarnings("unchecked")
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					matchContacts((ArrayList<Contact>) data, callback);
				} else {
					callback.completed(false, null, ex);
				}
			}
		});
	}

	/**
	 * Looks up the Hallo user with this phone number (digits) or email; either may be "" or null.
	 * When nobody matches, the result is a User whose id is User.InvalidHalloId.
	 */
	public void getUserForHash(String unformattedPhone, String email, final HalloClientCallback callback) {
		Contact contact = new Contact();
		if (unformattedPhone != null && unformattedPhone.length() > 0) {
			contact.setPhoneNumber(PhoneNumber.tryCreate(unformattedPhone));
		}
		if (email != null && email.length() > 0) {
			contact.setEmail(new EmailAddress(email));
		}
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		contacts.add(contact);
		matchContacts(contacts, new HalloClientCallback() {
			@Override
			@SuppressWarnings("unchecked")
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					ArrayList<User> users = (ArrayList<User>) data;
					callback.completed(true, users.isEmpty() ? new User() : users.get(0), null);
				} else {
					callback.completed(false, null, ex);
				}
			}
		});
	}

	/**
	 * Posts {"addressBook": [contacts]} as one form field. The answer is a top-level array of
	 * {"addressBookMatch": {"contact", "user"}}; the result is the matched users in that order.
	 */
	private void matchContacts(List<Contact> contacts, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/contacts/match/lame/";

		Map<String, List<Contact>> addressBook = new HashMap<String, List<Contact>>();
		addressBook.put("addressBook", contacts);
		RequestParams params = new RequestParams();
		params.put("addressBook", appSession.getGson().toJson(addressBook));

		appSession.getClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JsonArray matches = (JsonArray) new JsonParser().parse(content);
					ArrayList<User> users = new ArrayList<User>();
					for (JsonElement match : matches) {
						JsonObject matchJson = ((JsonObject) match).getAsJsonObject("addressBookMatch");
						users.add(appSession.getGson().fromJson(matchJson.get("user"), User.class));
					}
					callback.completed(true, users, null);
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

	private void loadContacts(final boolean sorted, final boolean withPhoneOnly, final boolean withEmailOnly,
			final HalloClientCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<Contact> contacts = readContacts();
					ArrayList<Contact> kept = new ArrayList<Contact>();
					for (Contact contact : contacts) {
						if ((!withPhoneOnly || contact.getPhoneNumber() != null)
								&& (!withEmailOnly || contact.getEmail() != null)) {
							kept.add(contact);
						}
					}
					if (sorted) {
						Collections.sort(kept, new Comparator<Contact>() {
							@Override
							public int compare(Contact c1, Contact c2) {
								return c1.getName().compareToIgnoreCase(c2.getName());
							}
						});
					}
					final Object result = (withPhoneOnly || withEmailOnly) ? separate(kept) : kept;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.completed(true, result, null);
						}
					});
				} catch (final Exception ex) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.completed(false, null, ex);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Inserts a header before each run of names sharing an upper-cased first letter, as
	 * HalloAppContactsSource.loadMyHalloContacts does. Contacts without a name are left out.
	 */
	private ArrayList<Object> separate(ArrayList<Contact> sortedContacts) {
		ArrayList<Object> result = new ArrayList<Object>();
		String currentLetter = "";
		for (Contact contact : sortedContacts) {
			if (contact.getName().length() > 0) {
				String firstLetter = contact.getName().substring(0, 1).toUpperCase();
				if (!firstLetter.equals(currentLetter)) {
					currentLetter = firstLetter;
					AlphabetizedHeader header = new AlphabetizedHeader();
					header.letter = currentLetter;
					result.add(header);
				}
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * One Contact per contact id, named by its display name ("" when it has none), with its first
	 * parsable phone number and its first email address.
	 */
	private ArrayList<Contact> readContacts() {
		ContentResolver resolver = appContext.getContentResolver();
		Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();

		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
		if (phones != null) {
			try {
				while (phones.moveToNext()) {
					Contact contact = contactFor(contacts, phones.getLong(0), phones.getString(1));
					if (contact.getPhoneNumber() == null) {
						contact.setPhoneNumber(PhoneNumber.tryCreate(phones.getString(2)));
					}
				}
			} finally {
				phones.close();
			}
		}

		Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
		if (emails != null) {
			try {
				while (emails.moveToNext()) {
					Contact contact = contactFor(contacts, emails.getLong(0), emails.getString(1));
					if (contact.getEmail() == null && emails.getString(2) != null) {
						contact.setEmail(new EmailAddress(emails.getString(2)));
					}
				}
			} finally {
				emails.close();
			}
		}
		return new ArrayList<Contact>(contacts.values());
	}

	private Contact contactFor(Map<Long, Contact> contacts, long contactId, String displayName) {
		Contact contact = contacts.get(contactId);
		if (contact == null) {
			contact = new Contact();
			contact.setId((int) contactId);
			contact.setName(displayName == null ? "" : displayName);
			contacts.put(contactId, contact);
		}
		return contact;
	}

	@Override
	protected void notificationReceived(Context context, Intent intent) {
		if (intent.getAction().equals(HalloClientNotifications.LocalAddressBookContactsChanged)) {
			isUpToDate = false;
		}
	}
}
