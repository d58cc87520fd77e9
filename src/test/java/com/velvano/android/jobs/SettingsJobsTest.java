package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.HalloCommonWebActivity;
import com.velvano.android.activities.auth.TwitterSignInActivity;
import com.velvano.android.activities.settings.EditProfileActivity;
import com.velvano.android.activities.settings.HalloAboutActivity;
import com.velvano.android.activities.settings.NotificationSettingsActivity;
import com.velvano.android.activities.settings.PrivacySettingsActivity;
import com.velvano.android.activities.settings.SettingsActivity;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.activities.signup.FacebookLinkActivity;
import com.velvano.android.cache.HalloImageCache;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.settings.Settings;
import com.velvano.android.widgets.Switch;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;
import com.velvano.stub.TwitterService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings hub, edit profile, notification settings, privacy, share settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private ApiServer server;
	private Store.UserRec me;
	private long n;

	@Before
	public void signIn() {
		server = StubServer.pointSettings();
		n = System.nanoTime() % 1000000000L;
		me = server.store().addUser("me" + n, "Mia", "Moss", "mia" + n + "@mail.test", "555" + n, null);
		StubServer.signIn(me);
	}

	/** The activity that the next started Intent names, built from that Intent. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		return nextScreen(from, expected).get();
	}

	static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** The settings screen as GlobalTabs' options menu "Settings" opens it. */
	static SettingsActivity openSettings() {
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class,
				new Intent(RuntimeEnvironment.getApplication(), GlobalTabs.class).putExtra("signin", false)).setup().get();
		// The menu key: the window builds the options menu and runs its only item, "Settings" (id 0).
		assertTrue(tabs.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
		return next(tabs, SettingsActivity.class);
	}

	/** A button of the settings screen, and the screen it opens. */
	static <T extends Activity> T fromSettings(int button, Class<T> expected) {
		SettingsActivity settings = openSettings();
		settings.findViewById(button).performClick();
		StubServer.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000);
		return next(settings, expected);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The web screen is sent to the address, and the server answers it with the page of that title. */
	private static void assertPage(String address, String title, String url) throws IOException {
		assertEquals(address, url);
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>" + title + "</title>"));
		}
	}

	@Test
	public void settingsHub() throws IOException {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.about_hallo_button).performClick();
		HalloAboutActivity about = next(settings, HalloAboutActivity.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_number)).getText().toString());
		about.findViewById(R.id.about_hallo_terms).performClick();
		assertPage(server.root() + "/terms/", "Terms of service", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
		about.findViewById(R.id.about_hallo_privacy).performClick();
		assertPage(server.root() + "/privacy/", "Privacy policy", shadowOf(about).getNextStartedActivity().getStringExtra("url"));

		settings.findViewById(R.id.contact_support_button).performClick();
		assertPage(server.root() + "/support/", "Support", next(settings, HalloCommonWebActivity.class).getIntent().getStringExtra("url"));
		settings.findViewById(R.id.edit_share_button).performClick();
		next(settings, ShareSettingsActivity.class);
		settings.findViewById(R.id.edit_privacy_button).performClick();
		next(settings, PrivacySettingsActivity.class);
	}

	@Test
	public void editProfileWithANewPicture() {
		me.picture = new byte[]{1};
		EditProfileActivity edit = fromSettings(R.id.edit_settings_button, EditProfileActivity.class);
		assertEquals("Mia Moss", ((EditText) edit.findViewById(R.id.profile_edit_name)).getText().toString());
		String pictureUrl = ImageUtils.getPathUrl(HalloClientSession.currentSession().getSessionUser());
		HalloImageCache cache = HalloImageCache.getImageCache(edit);
		StubServer.idleUntil(() -> cache.getBitmapFromMemCache(pictureUrl) != null, 10000);
		cache.addBitmapToCache(pictureUrl, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		edit.findViewById(R.id.profile_edit_photo_button).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		type(edit, R.id.profile_edit_name, "Mia Rose Moss");
		type(edit, R.id.profile_edit_username, "mia" + n);
		type(edit, R.id.profile_edit_bio, "Hi there");
		assertEquals("8/150", ((TextView) edit.findViewById(R.id.bio_text_size)).getText().toString());
		edit.findViewById(R.id.title_save_button).performClick();
		StubServer.idleUntil(edit::isFinishing, 10000);

		assertEquals("Mia", me.firstName);
		assertEquals("Rose Moss", me.lastName);
		assertEquals("mia" + n, me.userName);
		assertEquals("Hi there", me.biography);
		assertTrue(me.picture.length > 1);
		assertNull(cache.getBitmapFromMemCache(pictureUrl));
	}

	@Test
	public void editProfileChecksSendNothing() {
		EditProfileActivity edit = fromSettings(R.id.edit_settings_button, EditProfileActivity.class);
		Object[][] cases = {
				{R.id.profile_edit_username, "mia_1", "Username is invalid."},
				{R.id.profile_edit_name, "", "Your name is required."},
				{R.id.profile_edit_phone, "12", "This is not a valid phone number."},
				{R.id.profile_edit_email, "mia@", "This is not a valid email."}};
		for (Object[] c : cases) {
			EditText field = (EditText) edit.findViewById((Integer) c[0]);
			String good = field.getText().toString();
			field.setText((String) c[1]);
			edit.findViewById(R.id.title_save_button).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			field.setText(good);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(edit.isFinishing());
		assertEquals("me" + n, me.userName);
		assertEquals("Mia", me.firstName);
	}

	@Test
	public void notificationSettings() {
		me.notificationSettings.put("NEW_LIKES", false);
		NotificationSettingsActivity notes = fromSettings(R.id.edit_notifications_button, NotificationSettingsActivity.class);
		CheckedTextView likes = (CheckedTextView) notes.findViewById(R.id.notifications_likes);
		StubServer.idleUntil(() -> notes.findViewById(R.id.notifications_world_bar).hasOnClickListeners(), 10000);
		assertFalse(likes.isChecked());
		notes.findViewById(R.id.notifications_likes_bar).performClick();
		notes.findViewById(R.id.notifications_world).performClick();
		notes.findViewById(R.id.title_save_button).performClick();
		StubServer.idleUntil(notes::isFinishing, 10000);

		assertTrue(me.notificationSettings.get("NEW_LIKES"));
		assertFalse(me.notificationSettings.get("WORLD_MESSAGE_FROM_BLOKE"));
		assertTrue(me.notificationSettings.get("NEW_MESSAGE"));
	}

	@Test
	public void privacyOfFriendRequests() {
		PrivacySettingsActivity privacy = fromSettings(R.id.edit_privacy_button, PrivacySettingsActivity.class);
		Switch mode = (Switch) privacy.findViewById(R.id.privacy_settings_switch);
		assertFalse(mode.isChecked());
		long t = SystemClock.uptimeMillis();
		mode.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000, 5, 0));
		StubServer.idleUntil(() -> HalloClientSession.currentSession().getSessionUser().getConnectionRequestMode() == ConnectionRequestMode.PRIVATE, 10000);
		assertEquals("PRIVATE", me.connectionRequestMode);
	}

	@Test
	public void linkAndUnlinkFacebookAndTwitter() throws Exception {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		graph.addAccount(n, "Mia", "Moss");
		graph.signInAtDialog(n);
		TwitterService twitter = OutsideServices.of(server).twitter();
		twitter.addAccount(n, "mia" + n, "Mia Moss");
		twitter.signInAtAuthorizePage(n);
		ShareSettingsActivity share = fromSettings(R.id.edit_share_button, ShareSettingsActivity.class);
		String connect = share.getString(R.string.real_connect_text), connected = share.getString(R.string.real_connected_text);

		Button facebook = (Button) share.findViewById(R.id.share_fb_button);
		assertEquals(connect, facebook.getText().toString());
		facebook.performClick();
		next(share, FacebookLinkActivity.class);
		StubServer.idleUntil(() -> connected.equals(facebook.getText().toString()), 10000);
		assertEquals(Long.valueOf(n), me.facebookId);
		((CheckBox) share.findViewById(R.id.share_fb_likes)).performClick();
		assertFalse(Settings.getInstance().getOGLikeEnabled("me" + n));
		assertTrue(Settings.getInstance().getOGPlayEnabled("me" + n));
		assertTrue(me.facebookSharingEnabled);
		facebook.performClick();
		StubServer.idleUntil(() -> connect.equals(facebook.getText().toString()), 10000);
		assertFalse(me.facebookSharingEnabled);
		assertNull(shadowOf(share).getNextStartedActivity());

		Button tw = (Button) share.findViewById(R.id.share_twitter_button);
		tw.performClick();
		TwitterSignInActivity page = next(share, TwitterSignInActivity.class);
		AuthJobsTest.handPin(page, AuthJobsTest.pinOfSignInPage(page));
		StubServer.idleUntil(() -> connected.equals(tw.getText().toString()), 10000);
		assertEquals(Long.valueOf(n), me.twitterId);
		assertTrue(me.twitterSharingEnabled);
		tw.performClick();
		StubServer.idleUntil(() -> connect.equals(tw.getText().toString()), 10000);
		assertFalse(me.twitterSharingEnabled);
	}

	@Test
	public void aFacebookAccountOfAnotherUserIsRefused() {
		OutsideServices.of(server).facebook().addAccount(n, "Mia", "Moss");
		OutsideServices.of(server).facebook().signInAtDialog(n);
		server.store().addUser("other" + n, "Oz", "Other", null, null, null).facebookId = (long) n;
		ShareSettingsActivity share = fromSettings(R.id.edit_share_button, ShareSettingsActivity.class);
		share.findViewById(R.id.share_fb_button).performClick();
		FacebookLinkActivity link = next(share, FacebookLinkActivity.class);
		StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
		assertEquals("Facebook account is already taken. Please use another account.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertNull(me.facebookId);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(link.isFinishing());
	}
}
