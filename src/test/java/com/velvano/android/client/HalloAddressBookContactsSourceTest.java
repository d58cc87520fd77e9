package com.velvano.android.client;

import static com.velvano.android.client.Result.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.velvano.android.StubServer;
import com.velvano.android.jobs.HalloAddressBookMatchingJob;
import com.velvano.entity.Contact;
import com.velvano.entity.User;
import com.velvano.stub.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HalloAddressBookContactsSourceTest {

	/** The device's contacts: rows of contact id, display name, phone and email (either may be null). */
	public static Object[][] rows;

	/** A contacts provider answering the phone and email queries from rows. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			int column = uri.getPath().endsWith("phones") ? 2 : 3;
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				if (row[column] != null) {
					cursor.addRow(new Object[]{row[0], row[1], row[column]});
				}
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private HalloAddressBookContactsSource source;
	private String zoePhone;
	private Store.UserRec zoe;
	private Store.UserRec me;

	@Before
	public void setUp() {
		Store store = StubServer.pointSettings().store();
		long n = System.nanoTime() % 100000000L;
		zoePhone = "555" + n;
		zoe = store.addUser("zoe" + n, "Zoe", "Zed", null, zoePhone, null);
		rows = new Object[][]{
				{1L, "Zoe Zed", "(555) " + n, null},
				{2L, "adam Ant", null, "adam" + n + "@mail.test"},
				{3L, "bob", "444" + n, "bob" + n + "@mail.test"},
				{4L, "Bea", "not a number", null}};
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		me = store.addUser("me" + n, "Me", "Too", null, null, null);
		StubServer.signIn(me);
		Context context = RuntimeEnvironment.getApplication();
		source = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), context);
	}

	@Test
	public void theAddressBookIsReadAndMatchedToHalloUsers() throws Exception {
		List<Contact> contacts = ok(source::loadLocalAddressBookContacts);
		assertEquals(4, contacts.size());
		assertEquals("Zoe Zed", contacts.get(0).getName());
		assertEquals(zoePhone, contacts.get(0).getPhoneNumber().getUnformatted());
		assertEquals("bob", contacts.get(1).getName());
		assertNotNull(contacts.get(1).getEmail());
		assertNull(contacts.get(2).getPhoneNumber());
		assertEquals("adam Ant", contacts.get(3).getName());

		List<User> matched = ok(source::sendAddressBook);
		assertEquals(1, matched.size());
		assertEquals(zoe.id, matched.get(0).getId().longValue());
	}

	@Test
	public void separatedListsKeepContactsWithThatFieldUnderLetterHeaders() throws Exception {
		assertEquals("[B, bob, Z, Zoe Zed]", names(ok(source::loadLocalSeperatedAddressBookContacts)));
		assertEquals("[A, adam Ant, B, bob]", names(ok(source::loadEmailSeperatedAddressBookContacts)));
	}

	@Test
	public void aLookUpByPhoneGivesTheUserOrAnInvalidId() throws Exception {
		User found = ok(r -> source.getUserForHash(zoePhone, "", r));
		assertEquals(zoe.id, found.getId().longValue());
		User missing = ok(r -> source.getUserForHash("9" + zoePhone, null, r));
		assertEquals(User.InvalidHalloId, missing.getId());
	}

	@Test
	public void theMatchingJobUploadsOncePerWindowUntilASessionStarts() throws Exception {
		HalloAddressBookMatchingJob job = new HalloAddressBookMatchingJob(RuntimeEnvironment.getApplication());
		job.runTask();
		// two phone numbers and two email addresses
		StubServer.idleUntil(() -> me.addressBook.size() == 4, 10000);

		me.addressBook.clear();
		job.runTask();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(me.addressBook.isEmpty());

		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
				.sendBroadcast(new Intent(HalloClientNotifications.SessionStartedNotification));
		shadowOf(Looper.getMainLooper()).idle();
		job.runTask();
		StubServer.idleUntil(() -> me.addressBook.contains(zoePhone), 10000);
	}

	private static String names(List<?> items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items) {
			names.add(item instanceof Contact ? ((Contact) item).getName()
					: ((HalloAddressBookContactsSource.AlphabetizedHeader) item).letter);
		}
		return names.toString();
	}
}
