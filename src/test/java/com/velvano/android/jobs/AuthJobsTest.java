package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.velvano.android.CreateAccountActivity;
import com.velvano.android.R;
import com.velvano.android.SignInActivity;
import com.velvano.android.SplashActivity;
import com.velvano.android.StubServer;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.LandingActivity;
import com.velvano.android.activities.LoginScreenActivity;
import com.velvano.android.activities.auth.FacebookAuthenticatorActivity;
import com.velvano.android.activities.auth.TwitterSignInActivity;
import com.velvano.android.activities.auth.TwitterSignUpActivity;
import com.velvano.android.activities.settings.SettingsActivity;
import com.velvano.android.activities.signup.BoardingActivity;
import com.velvano.android.activities.signup.FacebookOnboardingActivity;
import com.velvano.android.activities.signup.FacebookSignInActivity;
import com.velvano.android.activities.signup.SuggestedSignupActivity;
import com.velvano.android.activities.signup.TutorialFragmentActivity;
import com.velvano.android.activities.signup.TwitterOnboardingActivity;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;
import com.velvano.stub.TwitterService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with Facebook, Twitter and email, sign-up with its checks, onboarding, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
	private ApiServer server;
	private Store store;
	private FacebookGraph graph;
	private TwitterService twitter;
	private long n;

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		store = server.store();
		graph = OutsideServices.of(server).facebook();
		twitter = OutsideServices.of(server).twitter();
		n = System.nanoTime() % 1000000000L;
	}

	@Test
	public void signInWithFacebook() {
		graph.addAccount(n, "Ann", "Lee");
		graph.signInAtDialog(n);
		Store.UserRec ann = store.addUser("ann" + n, "Ann", "Lee", null, null, null);
		ann.facebookId = n;

		Intent login = next(start(SplashActivity.class, null));
		LoginScreenActivity screen = start(LoginScreenActivity.class, login);
		withText(screen, R.string.sign_in_facebook).performClick();
		Intent tabs = next(start(FacebookSignInActivity.class, next(screen)));

		assertEquals(GlobalTabs.class.getName(), tabs.getComponent().getClassName());
		assertFalse(tabs.getBooleanExtra("signin", true));
		assertTrue(HalloClientSession.currentSession().isValid());
		assertEquals(ann.id, HalloClientSession.currentSession().getSessionUser().getId().longValue());
		assertEquals(Settings.getInstance().getFacebookAccessToken(), ann.facebookAccessToken);
	}

	@Test
	public void newFacebookUserSignsUpInvitesSubscribesAndLeavesTheTutorial() {
		FacebookGraph.Account fay = graph.addAccount(n, "Fay", "Fox");
		fay.username = "fay" + n;
		fay.email = "fay" + n + "@mail.example";
		graph.addAccount(n + 1, "Gus", "Gray");
		graph.addAccount(n + 2, "Hal", "Hill");
		graph.befriend(n, n + 1);
		graph.befriend(n, n + 2);
		graph.addFriendList(n, "close_friends", "Close Friends", n + 1);
		Store.UserRec hal = store.addUser("hal" + n, "Hal", "Hill", null, null, null);
		hal.facebookId = n + 2;
		graph.signInAtDialog(n);

		LoginScreenActivity login = start(LoginScreenActivity.class, null);
		withText(login, R.string.sign_in_facebook).performClick();
		Intent signUp = next(start(FacebookSignInActivity.class, next(login)));
		assertEquals(CreateAccountActivity.class.getName(), signUp.getComponent().getClassName());

		// the form comes prefilled from Facebook; the phone is to be given
		CreateAccountActivity form = start(CreateAccountActivity.class, signUp);
		assertEquals("Fay Fox", text(form, R.id.signup_name));
		assertEquals("fay" + n, text(form, R.id.signup_username));
		assertEquals(fay.email, text(form, R.id.signup_email));
		type(form, R.id.signup_phone, "+1 (555) " + (n % 10000000));
		form.findViewById(R.id.signup_button_signup).performClick();
		Intent onboarding = next(form);
		assertEquals(FacebookOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
		Store.UserRec me = store.userByName("fay" + n);
		assertEquals(Long.valueOf(n), me.facebookId);
		assertEquals("1555" + (n % 10000000), me.phone);
		assertNotNull(me.picture);

		// the close friend not on the app is listed (Hal is a member); all are invited
		FacebookOnboardingActivity invite = start(FacebookOnboardingActivity.class, onboarding);
		ListView friends = (ListView) invite.findViewById(R.id.facebook_boarding_list);
		StubServer.idleUntil(() -> friends.getAdapter().getCount() - friends.getFooterViewsCount() > 0, 10000);
		assertEquals(1, friends.getAdapter().getCount() - friends.getFooterViewsCount());
		invite.findViewById(R.id.boarding_facebook_invite_select_button).performClick();
		invite.findViewById(R.id.boarding_facebook_preview_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fay Fox", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.facebook_preview_name)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		invite.findViewById(R.id.boarding_facebook_invite_button).performClick();
		Intent suggested = next(invite);
		assertEquals(SuggestedSignupActivity.class.getName(), suggested.getComponent().getClassName());
		FacebookGraph.Post post = graph.posts().get(graph.posts().size() - 1);
		assertEquals(n + 1, post.toId);
		assertEquals("http://voxly.example/join", post.fields.get("link"));

		// Hal, a Facebook friend, is suggested first; subscribe to him, then the tutorial
		SuggestedSignupActivity list = start(SuggestedSignupActivity.class, suggested);
		ListView users = (ListView) list.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> users.getAdapter().getCount() > users.getHeaderViewsCount() + users.getFooterViewsCount(), 10000);
		User first = (User) users.getAdapter().getItem(users.getHeaderViewsCount());
		assertEquals(hal.id, first.getId().longValue());
		users.getAdapter().getView(users.getHeaderViewsCount(), null, users)
				.findViewById(R.id.world_subscription_subscribe_button).performClick();
		StubServer.idleUntil(() -> store.subscribed(me.id, hal.id), 10000);
		list.findViewById(R.id.title_next_button).performClick();
		Intent tutorialIntent = next(list);
		TutorialFragmentActivity tutorial = start(TutorialFragmentActivity.class, tutorialIntent);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		assertEquals(6, pager.getAdapter().getCount());
		pager.setCurrentItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		tutorial.findViewById(2).performClick(); // the last page's button (id 2)
		Intent tabs = next(tutorial);
		assertEquals(GlobalTabs.class.getName(), tabs.getComponent().getClassName());
		assertFalse(tabs.getBooleanExtra("signin", true));
	}

	@Test
	public void theFormsChecksSendNothingAndTheServersRefusalIsShown() {
		store.addUser("taken" + n, "Tia", "Tan", null, null, null);
		User fromFacebook = new User();
		fromFacebook.setFacebookId(n);
		fromFacebook.setFirstName("Ida");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class)
				.putExtra("user", fromFacebook).putExtra("accountType", "facebook");
		CreateAccountActivity form = start(CreateAccountActivity.class, intent);
		int users = store.users().size();

		String[][] cases = {
				{"ida 1", "Ida", "5551234567", "ida@mail.example", "Username is invalid."},
				{"ida" + n, "", "5551234567", "ida@mail.example", "Your name is required."},
				{"ida" + n, "Ida", "55-12", "ida@mail.example", "This is not a valid phone number."},
				{"ida" + n, "Ida", "", "ida@mail.example", "This is not a valid phone number."},
				{"ida" + n, "Ida", "5551234567", "ida@mail", "This is not a valid email."}};
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3]);
			form.findViewById(R.id.signup_button_signup).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(users, store.users().size());
		assertNull(shadowOf(form).getNextStartedActivity());

		fill(form, "taken" + n, "Ida", "5551234567", "ida" + n + "@mail.example");
		form.findViewById(R.id.signup_button_signup).performClick();
		StubServer.idleUntil(() -> ("The user name taken" + n + " is taken.").equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void signInWithTwitter() throws Exception {
		twitter.addAccount(n, "bo" + n, "Bo Bell");
		twitter.signInAtAuthorizePage(n);
		Store.UserRec bo = store.addUser("bo" + n, "Bo", "Bell", null, null, null);
		bo.twitterId = n;

		LoginScreenActivity login = start(LoginScreenActivity.class, null);
		withText(login, R.string.sign_in_twitter).performClick();
		TwitterSignInActivity page = start(TwitterSignInActivity.class, next(login));
		handPin(page, pinOfSignInPage(page));
		Intent tabs = next(page);

		assertEquals(GlobalTabs.class.getName(), tabs.getComponent().getClassName());
		assertTrue(HalloClientSession.currentSession().isValid());
		assertEquals(Settings.getInstance().getTwitterAccessToken(), bo.twitterOAuthToken);
		assertEquals("bo" + n, Settings.getInstance().getTwitterName());
	}

	@Test
	public void newTwitterUserSignsUpAndTweets() throws Exception {
		twitter.addAccount(n, "cy" + n, "Cy Cole");
		twitter.signInAtAuthorizePage(n);

		LoginScreenActivity login = start(LoginScreenActivity.class, null);
		withText(login, R.string.sign_in_twitter).performClick();
		TwitterSignInActivity page = start(TwitterSignInActivity.class, next(login));
		handPin(page, pinOfSignInPage(page));
		Intent signUp = next(page);
		assertEquals("twitter", signUp.getStringExtra("accountType"));

		// the sign-up form
		CreateAccountActivity form = start(CreateAccountActivity.class, signUp);
		assertEquals("Cy Cole", text(form, R.id.signup_name));
		assertEquals("cy" + n, text(form, R.id.signup_username));
		type(form, R.id.signup_phone, "555" + (n % 10000000));
		type(form, R.id.signup_email, "cy" + n + "@mail.example");
		form.findViewById(R.id.signup_button_signup).performClick();
		Intent onboarding = next(form);
		assertEquals(TwitterOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
		Store.UserRec me = store.userByName("cy" + n);
		assertEquals(Long.valueOf(n), me.twitterId);
		assertEquals(Settings.getInstance().getTwitterAccessToken(), me.twitterOAuthToken);

		// an empty tweet is refused; the edited one is posted
		TwitterOnboardingActivity tweet = start(TwitterOnboardingActivity.class, onboarding);
		type(tweet, R.id.twitterPostMessage, "");
		tweet.findViewById(R.id.twitterPostMessageButton).performClick();
		assertEquals("Tweet is empty", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tweet).getNextStartedActivity());
		type(tweet, R.id.twitterPostMessage, "Hear me on the app " + n);
		tweet.findViewById(R.id.twitterPostMessageButton).performClick();
		assertEquals(SuggestedSignupActivity.class.getName(), next(tweet).getComponent().getClassName());
		assertEquals("Hear me on the app " + n, twitter.account(n).statuses.get(0).text);
	}

	@Test
	public void landingAndEmailSignIn() {
		Store.UserRec dee = store.addUser("dee" + n, "Dee", "Dunn", "dee" + n + "@mail.example", null, "secret");
		dee.completedOnboarding = true;
		TapvoxClientService service = Robolectric.buildService(TapvoxClientService.class).create().get();
		service.onStartCommand(null, 0, 1);
		Intent landingIntent = nextOfApp();
		assertEquals(LandingActivity.class.getName(), landingIntent.getComponent().getClassName());
		LandingActivity landing = start(LandingActivity.class, landingIntent);
		withText(landing, R.string.sign_in_text).performClick();
		SignInActivity signIn = start(SignInActivity.class, next(landing));

		withText(signIn, R.string.sign_in_text).performClick();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("You must have a username and password", shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		type(signIn, R.id.sign_in_username, "dee" + n + "@mail.example");
		type(signIn, R.id.sign_in_password, "secret");
		withText(signIn, R.string.sign_in_text).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		Intent tabs = nextOfApp();
		assertEquals(GlobalTabs.class.getName(), tabs.getComponent().getClassName());
		start(GlobalTabs.class, tabs);
		assertTrue(HalloClientSession.currentSession().isValid());
	}

	@Test
	public void anUnknownEmailSignInSignsUpWithItsPassword() {
		store.addUser("taken" + n, "Tia", "Tan", null, null, null);
		TapvoxClientService service = Robolectric.buildService(TapvoxClientService.class).create().get();
		SignInActivity signIn = start(SignInActivity.class, null);
		type(signIn, R.id.sign_in_username, "gil" + n + "@mail.example");
		type(signIn, R.id.sign_in_password, "secret" + n);
		withText(signIn, R.string.sign_in_text).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		Intent signUp = nextOfApp();
		assertEquals(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_EMAIL, signUp.getStringExtra("accountType"));

		// the server's refusal is shown on the form; then the account is made
		CreateAccountActivity form = start(CreateAccountActivity.class, signUp);
		fill(form, "taken" + n, "Gil Gold", "555" + (n % 10000000), "gil" + n + "@mail.example");
		form.findViewById(R.id.signup_button_signup).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		StubServer.idleUntil(() -> ("The user name taken" + n + " is taken.").equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(form.isFinishing());
		type(form, R.id.signup_username, "gil" + n);
		form.findViewById(R.id.signup_button_signup).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
		Intent boarding = nextOfApp();
		assertEquals(BoardingActivity.class.getName(), boarding.getComponent().getClassName());
		StubServer.idleUntil(form::isFinishing, 10000);
		start(GlobalTabs.class, next(start(BoardingActivity.class, boarding)));
		assertTrue(HalloClientSession.currentSession().isValid());
		Store.UserRec gil = store.userByName("gil" + n);
		assertNull(gil.twitterId);

		// a later email sign-in with that password opens the account
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		TapvoxClientService.sendSignInWithEmailIntent(signIn, "gil" + n, "secret" + n);
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 4);
		assertEquals(BoardingActivity.class.getName(), nextOfApp().getComponent().getClassName());
		assertEquals(gil.id, TapvoxClientService.getMe(RuntimeEnvironment.getApplication()).getId().longValue());
	}

	@Test
	public void theLandingsFacebookButtonSignsUpANewUserAndSignsInAMember() {
		graph.addAccount(n, "Ike", "Ivy").username = "ike" + n;
		graph.signInAtDialog(n);
		Intent signUp = next(facebookOfLanding());
		assertEquals(CreateAccountActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals("ike" + n, text(start(CreateAccountActivity.class, signUp), R.id.signup_username));

		graph.addAccount(n + 1, "Jo", "Jay");
		graph.signInAtDialog(n + 1);
		Store.UserRec jo = store.addUser("jo" + n, "Jo", "Jay", null, null, null);
		jo.facebookId = n + 1;
		assertEquals(GlobalTabs.class.getName(), next(facebookOfLanding()).getComponent().getClassName());
		assertEquals(jo.id, HalloClientSession.currentSession().getSessionUser().getId().longValue());
	}

	@Test
	public void theLandingsTwitterSignUpLeavesWithAToastWhenTwitterFails() {
		LandingActivity landing = getStarted();
		withText(landing, R.string.sign_up_twitter).performClick();
		Intent page = next(landing);
		String api = Settings.getInstance().getAPIUrl();
		Settings.getInstance().setAPIUrl(api.replace("/api", "/nowhere/api"));
		try {
			assertTrue(start(TwitterSignUpActivity.class, page).isFinishing());
			assertEquals("Could not reach Twitter. Please try again.", ShadowToast.getTextOfLatestToast());
		} finally {
			Settings.getInstance().setAPIUrl(api);
		}
	}

	private static LandingActivity facebookOfLanding() {
		LandingActivity landing = getStarted();
		withText(landing, R.string.sign_up_facebook).performClick();
		return landing;
	}

	private static LandingActivity getStarted() {
		LandingActivity landing = start(LandingActivity.class, null);
		withText(landing, R.string.get_started_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return landing;
	}

	@Test
	public void theLandingsEmailLinkSignsUpWithoutAPassword() {
		TapvoxClientService service = Robolectric.buildService(TapvoxClientService.class).create().get();
		LandingActivity landing = getStarted();
		TextView link = (TextView) landing.findViewById(R.id.sign_up_dialog_text);
		Spanned text = (Spanned) link.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		CreateAccountActivity form = start(CreateAccountActivity.class, next(landing));
		fill(form, "kit" + n, "Kit Kay", "555" + (n % 10000000), "kit" + n + "@mail.example");
		form.findViewById(R.id.signup_button_signup).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		start(GlobalTabs.class, next(start(BoardingActivity.class, nextOfApp())));
		assertTrue(HalloClientSession.currentSession().isValid());
		assertEquals("kit" + n + "@mail.example", store.userByName("kit" + n).email);
	}

	@Test
	public void facebookSignUpOfTheClientServiceTakesTheFacebookPath() {
		graph.addAccount(n, "Eve", "Ely").username = "eve" + n;
		graph.signInAtDialog(n);
		TapvoxClientService service = Robolectric.buildService(TapvoxClientService.class).create().get();
		start(FacebookAuthenticatorActivity.class, null);
		StubServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000);
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		Intent signUp = nextOfApp();
		CreateAccountActivity form = start(CreateAccountActivity.class, signUp);
		type(form, R.id.signup_phone, "555" + (n % 10000000));
		type(form, R.id.signup_email, "eve" + n + "@mail.example");
		form.findViewById(R.id.signup_button_signup).performClick();
		assertEquals(FacebookOnboardingActivity.class.getName(), next(form).getComponent().getClassName());
		assertEquals(Long.valueOf(n), store.userByName("eve" + n).facebookId);
	}

	@Test
	public void signOut() {
		graph.addAccount(n, "Flo", "Ford");
		String token = graph.issueToken(n, Settings.getInstance().getFacebookAppId(), "offline_access").value;
		Settings.getInstance().setFacebookAccessToken(token);
		Settings.getInstance().setTwitterAccessToken("t" + n);
		Store.UserRec flo = store.addUser("flo" + n, "Flo", "Ford", null, null, null);
		flo.facebookId = n;
		StubServer.signIn(flo);
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.title_logout_button).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to sign out?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent tabs = next(settings);
		assertTrue(tabs.getBooleanExtra("signin", false));
		assertNull(Settings.getInstance().getTwitterAccessToken());
		assertNull(graph.accountForToken(token));
		StubServer.idleUntil(() -> !HalloClientSession.currentSession().isValid(), 10000);
		GlobalTabs global = start(GlobalTabs.class, tabs);
		assertEquals(LoginScreenActivity.class.getName(), next(global).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The activity a started next, once the network has answered. */
	private static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		StubServer.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	/** The activity started next from outside an activity (the client service). */
	private static Intent nextOfApp() {
		Intent[] next = new Intent[1];
		StubServer.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	private static View withText(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void fill(Activity form, String userName, String name, String phone, String email) {
		type(form, R.id.signup_username, userName);
		type(form, R.id.signup_name, name);
		type(form, R.id.signup_phone, phone);
		type(form, R.id.signup_email, email);
	}

	/** Loads the sign-in page the WebView was sent to, as the WebView would, and reads its PIN. */
	static String pinOfSignInPage(TwitterSignInActivity a) throws Exception {
		String url = shadowOf(webView(a)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("id=\"oauth_pin\">(\\d{7})<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1);
		}
	}

	/** The sign-in page's script hands the PIN to the interface the activity registered. */
	static void handPin(TwitterSignInActivity a, String pin) throws Exception {
		Object pinRegister = shadowOf(webView(a)).getJavascriptInterface("PINREGISTER");
		Method setPin = pinRegister.getClass().getMethod("setPin", String.class);
		setPin.setAccessible(true);
		setPin.invoke(pinRegister, pin);
	}

	private static WebView webView(Activity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}
}
