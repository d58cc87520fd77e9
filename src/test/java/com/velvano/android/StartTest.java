package com.velvano.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.HalloDialog;
import com.velvano.android.activities.LoginScreenActivity;
import com.velvano.android.activities.group.GroupCreationActivity;
import com.velvano.android.activities.onetoone.OneToOneMessageCreation;
import com.velvano.android.activities.world.WorldMessageCreationActivity;
import com.velvano.android.client.HalloClientSession;
import com.velvano.stub.Store;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start and the main tabs shell. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Store store;

	@Before
	public void setUp() {
		store = StubServer.pointSettings().store();
	}

	private Store.UserRec user(String first) {
		String name = first.toLowerCase() + System.nanoTime();
		return store.addUser(name, first, "Start", name + "@mail.example", null, null);
	}

	/** Runs the launcher until it starts the next screen, and returns that screen's Intent. */
	private static Intent launch() {
		return launch(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	private static Intent launch(SplashActivity splash) {
		StubServer.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
		return shadowOf(splash).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether a shown TextView under v reads text. */
	private static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static void showsSoon(Activity a, String text) {
		StubServer.idleUntil(() -> shows(a.getWindow().getDecorView(), text), 10000);
	}

	@Test
	public void freshInstallReachesLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.getApplication() instanceof TapVoxApplication);
		assertNotNull(splash.facebookClient);
		Intent next = launch(splash);
		assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(LoginScreenActivity.class, next).setup().get().isFinishing());
	}

	@Test
	public void maintenanceAndForcedUpdateStopTheStart() {
		try {
			store.setMaintenance(true);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			assertEquals("Down for Maintenance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

			store.setMaintenance(false);
			store.minimumBuild = 2;
			ShadowAlertDialog.reset();
			splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("New update available", shadowOf(update).getTitle().toString());
			update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(splash).getNextStartedActivity());
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("market://details?id=com.velvano.android", shadowOf(splash).getNextStartedActivity().getDataString());
		} finally {
			store.setMaintenance(false);
			store.minimumBuild = 1;
		}
	}

	@Test
	public void savedSessionReachesMainTabs() {
		StubServer.saveSessionCookie("no-such-session");
		assertEquals(LoginScreenActivity.class.getName(), launch().getComponent().getClassName());

		Store.UserRec me = user("Sam");
		StubServer.signIn(me);
		HalloClientSession.currentSession().setSessionUser(null);
		Intent next = launch();
		assertEquals(GlobalTabs.class.getName(), next.getComponent().getClassName());
		assertEquals(Long.valueOf(me.id), HalloClientSession.currentSession().getSessionUser().getId());
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class, next).setup().get();
		assertFalse(tabs.isFinishing());
		assertEquals(Arrays.asList("home", "contacts", "world", "profile"), StubServer.tabTags(tabs));
	}

	@Test
	public void eachMainTabOpensWithItsContent() {
		Store.UserRec me = user("Max"), bea = user("Bea");
		store.connect(me.id, bea.id);
		store.subscribe(bea, me);
		store.sendPrivate(bea, me, "hi max", null, null, null, 0);
		store.postWorld(me, "hello world " + me.userName, new byte[] {1, 2}, "audio/3gpp", "a.3gp", 3, null);
		StubServer.signIn(me);
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		ImageButton notes = tabs.findViewById(R.id.title_notifications_button);
		StubServer.idleUntil(() -> shadowOf(notes.getDrawable()).getCreatedFromResId() == R.drawable.notificationsactive, 10000);

		showsSoon(StubServer.startTab(tabs, "home"), "Bea Start");
		TabActivity contacts = StubServer.startTab(tabs, "contacts");
		assertEquals(Arrays.asList("address book", "groups"), StubServer.tabTags(contacts));
		showsSoon(StubServer.startTab(contacts, "address book"), "Bea Start");
		TabActivity world = StubServer.startTab(tabs, "world");
		assertEquals(Arrays.asList("feed", "recent", "explore"), StubServer.tabTags(world));
		showsSoon(StubServer.startTab(world, "feed"), "hello world " + me.userName);

		Activity profile = StubServer.startTab(tabs, "profile");
		StubServer.idleUntil(() -> "1".equals(text(profile, R.id.profile_voice_posts)), 10000);
		assertEquals("Max Start", text(tabs, R.id.title_name));
	}

	@Test
	public void sendPickerOpensPersonalGroupAndWorld() {
		StubServer.signIn(user("Pia"));
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		int[] buttons = {R.id.send_dialog_personal_button, R.id.send_dialog_group_button, R.id.send_dialog_world_button};
		Class<?>[] screens = {OneToOneMessageCreation.class, GroupCreationActivity.class, WorldMessageCreationActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			tabs.findViewById(R.id.title_hallo_button).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			assertTrue(picker instanceof HalloDialog && picker.isShowing());
			picker.findViewById(buttons[i]).performClick();
			assertFalse(picker.isShowing());
			Intent next = shadowOf(tabs).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get().isFinishing());
		}
	}
}
