package com.velvano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvano.android.client.HalloClientSession;
import com.velvano.stub.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start (README "Start"), not a test: starts the stand-in API server in-process, saves
 * a signed-in session of a new user when -Dstart.session=true, launches SplashActivity under
 * Robolectric, idles, follows the screen it starts and prints where it ends: the activity, its
 * dialog, its tabs (and the first tab's screen) and their visible texts.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.session=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Store store = StubServer.pointSettings().store();
		// Robolectric's microphone records nothing: let the player open any clip, as GlobalTabs' audio probe expects.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		if (Boolean.getBoolean("start.session")) {
			String name = "demo" + System.currentTimeMillis();
			StubServer.signIn(store.addUser(name, "Demo", "User", name + "@mail.example", null, null));
			HalloClientSession.currentSession().setSessionUser(null);
		}
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Follows each screen the current one starts, until none is started for 3 s.
		for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet; sleep()) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
				quiet = System.currentTimeMillis() + 3000;
			}
		}
		print(screen, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		if (screen instanceof TabActivity) {
			TabActivity host = (TabActivity) screen;
			System.out.println("tabs: " + StubServer.tabTags(host));
			Activity first = StubServer.startTab(host, StubServer.tabTags(host).get(0));
			for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet; sleep()) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			print(first, "  ");
		}
	}

	private static void print(Activity a, String indent) {
		System.out.println(indent + "screen: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		System.out.println(indent + "texts: " + texts(a.getWindow().getDecorView()));
	}

	/** The visible, non-empty texts under v, in layout order. */
	private static List<CharSequence> texts(View v) {
		List<CharSequence> out = new ArrayList<CharSequence>();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText());
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
