package com.velvano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.jobs.HalloBackgroundTask;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.stub.ApiServer;
import com.velvano.stub.Store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test helper: one stand-in API server per JVM (per Robolectric sandbox), started on a free
 * port at first use. Call {@link #pointSettings()} before each test. (TapvoxClientService keeps its
 * API base in a static field computed once, so the port stays fixed for the JVM.)
 * <p>
 * Screens inside tabs: Robolectric's TabActivity shadows keep the tabs' specs but neither fill the
 * tab bar nor start the tab activities. {@link #startTab} starts a tab's activity from its Intent
 * as the host's child (works for nested tabs too, e.g. world → feed); {@link #tabTags} lists the
 * tabs a host added.
 */
public final class StubServer {

	private static ApiServer server;

	private StubServer() {}

	public static synchronized ApiServer server() {
		if (server == null) {
			try {
				server = ApiServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * Points Settings (and the JVM's plain-http proxy, for bit.ly and outside picture URLs) at the
	 * server, signs the client session out (no user, an empty cookie store of this test's
	 * application) and drops what earlier tests left behind. Returns the server.
	 */
	public static ApiServer pointSettings() {
		ApiServer s = server();
		Settings.getInstance().setAPIUrl(s.apiUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + s.port());
		// https addresses the code names (Twitter pictures) end at the server too, untunnelled.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + s.port());
		HalloClientSession session = HalloClientSession.currentSession();
		session.setSessionUser(null);
		session.setCookieStore(RuntimeEnvironment.getApplication());
		forgetEarlierApplications();
		return s;
	}

	/**
	 * Each test gets a new application, but two process-wide singletons outlive it: support-v4's
	 * LocalBroadcastManager, which keeps the receivers of earlier tests' screens, and the jobs'
	 * shared scheduler, which keeps running earlier applications' jobs. Both start afresh here.
	 */
	private static void forgetEarlierApplications() {
		try {
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
			Field jobs = HalloBackgroundTask.class.getDeclaredField("threadPoolExecutor");
			jobs.setAccessible(true);
			ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) jobs.get(null);
			if (scheduler != null) {
				scheduler.shutdownNow();
				jobs.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs the current client session in as u without the sign-in screens: a server session, its
	 * TVSESSIONID cookie in the session's cookie store, and the session user read from user/me.
	 */
	public static User signIn(Store.UserRec u) {
		HalloClientSession session = HalloClientSession.currentSession();
		saveSessionCookie(server().store().signIn(u.id));
		final AtomicReference<Object> me = new AtomicReference<Object>();
		new HalloUsersSource(session, RuntimeEnvironment.getApplication()).loadMyUserObject(new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				me.set(success ? data : ex);
			}
		});
		idleUntil(() -> me.get() != null, 10000);
		session.setSessionUser((User) me.get());
		return (User) me.get();
	}

	/**
	 * Saves a TVSESSIONID cookie with this session id in the client session's (persistent) cookie
	 * store, as the app keeps a signed-in session between starts.
	 */
	public static void saveSessionCookie(String sessionId) {
		BasicClientCookie cookie = new BasicClientCookie("TVSESSIONID", sessionId);
		cookie.setDomain(Uri.parse(server().apiUrl()).getHost());
		cookie.setPath("/");
		HalloClientSession.currentSession().getCookieStore().addCookie(cookie);
	}

	/**
	 * Runs the paused main looper until done holds; fails after ms milliseconds, and never sooner
	 * than a minute (a cold start on a loaded machine takes long).
	 */
	public static void idleUntil(BooleanSupplier done, long ms) {
		long deadline = System.currentTimeMillis() + Math.max(ms, 60000);
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out after " + ms + " ms");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts the activity of a TabActivity's tab (by tag) as the host's child, as LocalActivityManager
	 * does on a device: the host is its parent and the host's window is its window's container.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startTab(TabActivity host, String tag) {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		try {
			ActivityController<T> c = Robolectric.buildActivity(
					(Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(c.get()).setParent(host);
			c.get().getWindow().setContainer(host.getWindow());
			c.create();
			return c.start().postCreate(null).resume().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The tags of the tabs a TabActivity added, in order.
	 */
	public static List<String> tabTags(TabActivity host) {
		List<String> tags = new ArrayList<String>();
		for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(host.getTabHost()), "tabSpecs")) {
			tags.add(spec.getTag());
		}
		return tags;
	}

	/**
	 * Registers the device's contacts provider (HalloAddressBookContactsSourceTest's) holding rows of
	 * contact id, display name, phone and email (either may be null).
	 */
	public static void addressBook(Object[][] rows) {
		com.velvano.android.client.HalloAddressBookContactsSourceTest.rows = rows;
		Robolectric.buildContentProvider(com.velvano.android.client.HalloAddressBookContactsSourceTest.DeviceContacts.class)
				.create(android.provider.ContactsContract.AUTHORITY);
	}
}
