/*
 * Landing screen that shows a sign-up panel over its layout and routes sign-up to Facebook,
 * Twitter or email, or sign-in to SignInActivity. The panel is a fragment found by id in the
 * inflated layout, shown and hidden through fragment transactions with pop animations. Facebook
 * and Twitter sign-up run in fragments added by tag without a container, and the button handlers
 * trigger them. Back closes the panel if it is visible, and otherwise sends the task to the
 * background.
 */
package com.velvano.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velvano.android.CreateAccountActivity;
import com.velvano.android.R;
import com.velvano.android.SignInActivity;
import com.velvano.android.activities.signup.FacebookSignUpFragment;
import com.velvano.android.activities.signup.TwitterSignUpFragment;
import com.velvano.entity.User;

import roboguice.activity.RoboFragmentActivity;

public class LandingActivity extends RoboFragmentActivity {

	private FacebookSignUpFragment facebookFragment;
	private TwitterSignUpFragment twitterFragment;
	private Fragment signupFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_activity);
		final FragmentManager fm = getSupportFragmentManager();
		signupFragment = fm.findFragmentById(R.id.landing_signup_fragment);

		// Looking the fragment up by tag first reuses the instance the FragmentManager restores
		// after recreation, so a second copy is not added.
		facebookFragment = (FacebookSignUpFragment) fm.findFragmentByTag("facebook");
		if (facebookFragment == null) {
			facebookFragment = new FacebookSignUpFragment();
			fm.beginTransaction().add(facebookFragment, "facebook").commit();
		}

		twitterFragment = (TwitterSignUpFragment) fm.findFragmentByTag("twitter");
		if (twitterFragment == null) {
			twitterFragment = new TwitterSignUpFragment();
			fm.beginTransaction().add(twitterFragment, "twitter").commit();
		}
		// The panel starts hidden, with no animation, so it does not visibly pop down on launch.
		hideSignUpDialog(false);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on explicitly so the Facebook fragment gets every activity result,
        // whatever the request code.
        facebookFragment.onActivityResult(requestCode, resultCode, data);
    }

	private void showSignUpDialog() {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Only an enter animation is given, and show uses it to pop the panel up.
		ft.setCustomAnimations(R.anim.pop_up_anim, 0);
		ft.show(signupFragment);
		ft.commit();
	}

	private void hideSignUpDialog(final boolean showAnimation) {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		if (showAnimation) {
			// Only the exit animation is set, and hide uses it. With false, the panel disappears
			// immediately.
			ft.setCustomAnimations(0, R.anim.pop_down_anim);
		}
		ft.hide(signupFragment);
		ft.commit();
	}

	public void getStartedClicked(final View v) {
		showSignUpDialog();
	}

	@Override
	public void onBackPressed() {
		if (signupFragment.isVisible()) {
			hideSignUpDialog(true);
		} else {
			// Moving the task back, instead of finishing, keeps this activity alive in the
			// background.
			moveTaskToBack(true);
		}
	}

	public void signInClicked(final View v) {
		final Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
	}

	public void closeButtonClicked(final View v) {
		hideSignUpDialog(true);
	}

	public void facebookButtonClicked(final View v) {
		facebookFragment.triggerSignIn();
	}

	public void twitterButtonClicked(final View v) {
		twitterFragment.triggerSignIn();
	}

	/**
	 * Content of the sign-up panel: a view that absorbs touches, whose text ends in a bold
	 * clickable link for signing up by email.
	 */
	public static final class SignUpFragment extends Fragment {
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		        final Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.sign_up_dialog, container, false);
			// Prevent anything below the Sign Up dialog from being clickable
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View view, final MotionEvent event) {
					// Returning true consumes every touch on the panel's root view.
					return true;
				}
			});
			final TextView text = (TextView) v.findViewById(R.id.sign_up_dialog_text);
			// A LinkMovementMethod is needed for the ClickableSpan below to receive taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			final SpannableString s = new SpannableString("email address...");
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new EmailLink(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Produces "or sign up with your email address...", with only the appended part bold
			// and clickable.
			text.setText(TextUtils.concat("or sign up with your ", s));
			return v;
		}

		private class EmailLink extends ClickableSpan {
			@Override
			public void updateDrawState(final TextPaint ds) {
			}

			@Override
			public void onClick(final View v) {
				// Starts CreateAccountActivity with a new, empty User as the "user" extra and the
				// account type string as the "accountType" extra.
				final User user = new User();
				final Bundle bundle = new Bundle();
				bundle.putParcelable("user", user);
				bundle.putString("accountType", "com.tapvox.android.TapVoxClientService.CreateAccountEmail");
				final Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

	}

}
