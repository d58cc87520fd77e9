/*
 * Builds, in code, a white settings panel holding one bordered RelativeLayout with two stacked
 * rows, Facebook above Twitter. Each row has a logo, a title and a 98 dp connect button, and a
 * one-pixel divider separates the rows. The turn-on methods add a name line under a row's title,
 * and for Facebook two checkboxes, raise the title, enable the logo and restyle the button as
 * connected. The turn-off methods remove those extras and restore the constructor's layout and
 * styling. Each logo's enabled flag serves as that row's connected state, and the RelativeLayout
 * rules find sibling views by their resource ids.
 */
package com.velvano.android.activities.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.velvano.android.R;

public class SharedSettingsView extends LinearLayout {

	/**
	 * These pixel sizes are static, so every instance shares them and each constructor call
	 * rewrites them. The toggle methods read them after construction to rebuild layout params.
	 */
	private static int dp7;
	private static int dp5;
	private static int dp50;
	private static int dp15;
	private static int dp13;
	/**
	 * Both stay null until turnFacebookOn creates them, so getOgLike and getOgPlay return null
	 * before then.
	 */
	private CheckBox ogPlay;
	private CheckBox ogLike;
	/**
	 * Created by the turn-on methods and removed from rl by the turn-off methods, which check for
	 * null in case no turn-on call has run yet.
	 */
	private TextView facebookName;
	private TextView twitterName;

	/**
	 * Single child of this LinearLayout. Every row view, and everything the toggle methods add or
	 * remove, lives inside it.
	 */
	private RelativeLayout rl;

	private ImageView twitterIcon;
	private TextView twitterText;
	private Button twitterButton;
	private ImageView facebookIcon;
	private TextView facebookText;
	private Button facebookButton;

	/**
	 * Its layout params are swapped by the Facebook toggles. Because the Twitter views are placed
	 * BELOW it, moving the divider moves the whole Twitter row.
	 */
	private View divider;

	/**
	 * Constructed through Guice injection with the Context. The whole view tree is built here, in
	 * the disconnected state.
	 */
	@Inject
	public SharedSettingsView(final Context context) {
		super(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		LinearLayout.LayoutParams allFlow = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(allFlow);
		setBackgroundColor(context.getResources().getColor(
				R.color.tapvox_white));

		// applyDimension returns a float and the cast truncates. For example, at density 1.5, 10
		// dp gives 15.0, which becomes 15 px, and 13 dp gives 19.5, which becomes 19 px.
		int dp10 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		int dp20 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, dm);

		dp15 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, dm);
		dp13 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 13, dm);
		
		int dp12 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, dm);

		dp5 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		
		dp7 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7, dm);

		int dp9 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 9, dm);
		dp50 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, dm);
		
		// Fixed width shared by both connect buttons, so the two labels line up on the right edge.
		int buttonLength = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 98, dm);

		// Horizontal and top padding only; the panel has no bottom padding.
		setPadding(dp10, dp20, dp10, 0);

		rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		rl.setLayoutParams(rlParams);
		rl.setBackgroundResource(R.drawable.createworldmessagebox);

		// Add icon

		facebookIcon = new ImageView(context);
		facebookIcon.setImageResource(R.drawable.facebook_logo);
		// Despite the twitter names, these params and the label and button params below lay out
		// the Facebook row.
		RelativeLayout.LayoutParams twitterIconParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		facebookIcon.setPadding(0, 0, 0, dp5);
		twitterIconParams.setMargins(dp15, dp12, 0, dp10);
		facebookIcon.setLayoutParams(twitterIconParams);
		// The title uses this id as its RIGHT_OF and ALIGN_BASELINE anchor, and the toggle methods
		// rebuild those rules against it.
		facebookIcon.setId(R.id.share_fb_logo);
		// A disabled logo means not connected, and isFacebookEnabled returns exactly this flag.
		facebookIcon.setEnabled(false);

		rl.addView(facebookIcon);

		// Add label

		facebookText = new TextView(context);
		RelativeLayout.LayoutParams twitterTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The dp13 top margin is the disconnected position. turnFacebookOn replaces it with dp5 to
		// make room for the name line, and turnOffFacebook restores dp13.
		twitterTextParams.setMargins(dp15, dp13, 0, 0);
		twitterTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_fb_logo);
		twitterTextParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.share_fb_logo);
		facebookText.setText(R.string.facebook_text);
		facebookText.setTextAppearance(context,
				R.style.TapVoxTextAppearanceMediumDarkGray2);
		// The name view added by turnFacebookOn is placed below this id and left-aligned with it.
		facebookText.setId(R.id.share_fb_title);
		rl.addView(facebookText, twitterTextParams);

		// Add button
		facebookButton = new Button(context);
		RelativeLayout.LayoutParams twitterButtonParams = new RelativeLayout.LayoutParams(
				buttonLength,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		facebookButton.setId(R.id.share_fb_button);
		facebookButton.setBackgroundResource(R.drawable.subscribe_button_background);
		facebookButton.setText(R.string.real_connect_text);
		facebookButton.setShadowLayer(0f, 0f, 0f, context.getResources()
				.getColor(R.color.tapvox_darkgray6));
		facebookButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray6));
		facebookButton.setTypeface(null, Typeface.BOLD);

		facebookButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// No vertical rule is set, so the button sits at the top right of rl, offset only by its
		// dp9 top margin.
		twitterButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		twitterButtonParams.setMargins(0, dp9, dp15, dp15);

		rl.addView(facebookButton, twitterButtonParams);

		// divider between the facebook and twitter rows

		divider = new View(context);
		divider.setId(R.id.share_divider_line);
		// Height is 1 raw pixel, not dp. With no BELOW rule, the dp50 top margin alone fixes where
		// the Twitter row starts while Facebook is off.
		RelativeLayout.LayoutParams twitterDividerParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1);

		twitterDividerParams.setMargins(0, dp50, 0, 0);
		divider.setPadding(0, 0, 0, dp10);
		divider.setBackgroundResource(R.color.tapvox_lightgray3);
		rl.addView(divider, twitterDividerParams);

		// twitter icon

		twitterIcon = new ImageView(context);
		twitterIcon.setImageResource(R.drawable.twitter_logo);
		RelativeLayout.LayoutParams twitterParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		twitterIcon.setPadding(0, 0, 0, dp15);
		twitterParams.setMargins(dp15, dp12, 0, dp10);
		// BELOW the divider is what places every Twitter view under the Facebook row.
		twitterParams.addRule(RelativeLayout.BELOW, R.id.share_divider_line);
		twitterIcon.setLayoutParams(twitterParams);
		twitterIcon.setId(R.id.share_twitter_logo);
		twitterIcon.setEnabled(false);
		rl.addView(twitterIcon);

		// twitter text

		twitterText = new TextView(context);
		RelativeLayout.LayoutParams twitterTextMarginParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// turnTwitterOn and turnOffTwitter both replace these params with ones that use a dp15
		// left margin.
		twitterTextMarginParams.setMargins(dp13, dp13, 0, 0);
		twitterText.setText(R.string.twitter_text);
		twitterText.setTextAppearance(context,
				R.style.TapVoxTextAppearanceMediumDarkGray2);
		twitterText.setId(R.id.share_twitter_title);
		twitterTextMarginParams.addRule(RelativeLayout.BELOW, R.id.share_divider_line);
		twitterTextMarginParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_twitter_logo);
		rl.addView(twitterText, twitterTextMarginParams);

		// add twitter button
		twitterButton = new Button(context);
		RelativeLayout.LayoutParams twitterButtonMarginParams = new RelativeLayout.LayoutParams(
				buttonLength,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		twitterButton.setId(R.id.share_twitter_button);
		twitterButton.setBackgroundResource(R.drawable.subscribe_button_background);
		twitterButton.setText(R.string.real_connect_text);
		twitterButton.setShadowLayer(0f, 0f, 0f, context.getResources()
				.getColor(R.color.tapvox_darkgray6));
		twitterButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray6));
		twitterButton.setTypeface(null, Typeface.BOLD);

		twitterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		twitterButtonMarginParams.addRule(RelativeLayout.BELOW, R.id.share_divider_line);
		twitterButtonMarginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The BELOW rule keeps the button on the Twitter row, and ALIGN_PARENT_RIGHT pins it to
		// the right edge.
		twitterButtonMarginParams.setMargins(0, dp10, dp15, dp15);
		rl.addView(twitterButton, twitterButtonMarginParams);
		// Added last, after all row views are attached to rl.
		addView(rl);
	}

	/**
	 * Each call creates a fresh name view and two checkboxes and adds them to rl, and the fields
	 * then point at the new ones. turnOffFacebook removes only the views the fields hold at that
	 * moment, so calls are meant to alternate.
	 */
	public void turnFacebookOn(String title, boolean isLiking, boolean isSharing, Context context) {
		facebookName = new TextView(context);
		RelativeLayout.LayoutParams tweetNameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		facebookName.setId(R.id.share_fb_name);
		facebookName.setText(title);
		facebookName.setTextAppearance(context,
				R.style.TapVoxTextAppearanceMediumLightGray);
		// The name view stacks under the title, left-aligned with it. ogLike chains below the
		// name, ogPlay below ogLike, and the divider below ogPlay.
		tweetNameParams.addRule(RelativeLayout.BELOW, R.id.share_fb_title);
		tweetNameParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.share_fb_title);
		rl.addView(facebookName, tweetNameParams);

		RelativeLayout.LayoutParams twitterTextMarginParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Same anchors as the constructor's title params, but with a dp5 top margin instead of
		// dp13, which lifts the title.
		twitterTextMarginParams.setMargins(dp15, dp5, 0, 0);
		twitterTextMarginParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_fb_logo);
		twitterTextMarginParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.share_fb_logo);

		facebookText.setLayoutParams(twitterTextMarginParams); 

		// Marks Facebook as connected for isFacebookEnabled.
		facebookIcon.setEnabled(true);
		facebookButton
		.setBackgroundResource(R.drawable.subscribed_button_background);
		facebookButton.setText(R.string.real_connected_text);
		// Connected styling is white text on the subscribed background with a one-pixel black
		// shadow above the text; turnOffFacebook reverts all four settings.
		facebookButton.setShadowLayer(1f, 0f, -1f, context.getResources()
				.getColor(R.color.tapvox_black));
		facebookButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_white));

		ogLike = new CheckBox(context);
		ogLike.setId(R.id.share_fb_likes);
		ogLike.setButtonDrawable(R.drawable.shared_checkbox_background);
		ogLike.setText(R.string.share_likes_fb);

		ogLike.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

		ogLike.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray4));
		// Initial state comes from the caller. The checkbox is not wired to any listener here, so
		// callers read it through getOgLike.
		ogLike.setChecked(isLiking);
		RelativeLayout.LayoutParams ogLikeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ogLikeParams.setMargins(0, dp5, 0, 0);
		ogLikeParams.addRule(RelativeLayout.BELOW, R.id.share_fb_name);
		ogLikeParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.share_fb_name);
		rl.addView(ogLike, ogLikeParams);
		
		
		ogPlay = new CheckBox(context);
		ogPlay.setId(R.id.share_fb_plays);
		ogPlay.setButtonDrawable(R.drawable.shared_checkbox_background);
		ogPlay.setText(R.string.share_plays_fb);

		ogPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

		ogPlay.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray4));
		// ogPlay's initial state comes from isSharing, and callers read it through getOgPlay.
		ogPlay.setChecked(isSharing);
		RelativeLayout.LayoutParams ogPlayParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ogPlayParams.setMargins(0, 0, 0, dp7);
		ogPlayParams.addRule(RelativeLayout.BELOW, R.id.share_fb_likes);
		ogPlayParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.share_fb_likes);
		rl.addView(ogPlay, ogPlayParams);
		
		// Replaces the divider's fixed dp50 offset with a BELOW rule on the plays checkbox. This
		// pushes the divider, and with it the Twitter row, beneath the checkboxes.
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		dividerParams.addRule(RelativeLayout.BELOW, R.id.share_fb_plays);
		divider.setLayoutParams(dividerParams);

	}

	/**
	 * Removes the views if they exist, but the fields keep their references, so getOgLike and
	 * getOgPlay still return the detached checkboxes afterwards.
	 */
	public void turnOffFacebook(Context context) {
		if (facebookName != null) {
			rl.removeView(facebookName);

		}
		if (ogLike != null) {
			rl.removeView(ogLike);
		}
		if (ogPlay != null) {
			rl.removeView(ogPlay);
		} 
		RelativeLayout.LayoutParams twitterTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		twitterTextParams.setMargins(dp15, dp13, 0, 0);
		twitterTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_fb_logo);
		twitterTextParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.share_fb_logo);
		
		// Restores the constructor's dp13 top margin for the Facebook title.
		facebookText.setLayoutParams(twitterTextParams); 
		
		facebookIcon.setEnabled(false);
		
		facebookButton
		.setBackgroundResource(R.drawable.subscribe_button_background);
		facebookButton.setText(R.string.real_connect_text);
		facebookButton.setShadowLayer(0f, 0f, 0f, context.getResources()
				.getColor(R.color.tapvox_darkgray6));
		facebookButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray6));
		
		// Restores the dp50 offset and drops the BELOW rule, putting the Twitter row back at its
		// fixed position.
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		dividerParams.setMargins(0, dp50, 0, 0);
		divider.setLayoutParams(dividerParams);
	}
	
/**
 * Like turnFacebookOn, but with no checkboxes. The divider is left alone because nothing sits
 * below the Twitter row.
 */
public void turnTwitterOn(String title, Context context) {
		
		twitterName = new TextView(context);
		RelativeLayout.LayoutParams tweetNameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		twitterName.setId(R.id.share_twitter_name);
		twitterName.setText(title);
		twitterName.setTextAppearance(context,
				R.style.TapVoxTextAppearanceMediumLightGray);
		tweetNameParams.addRule(RelativeLayout.BELOW, R.id.share_twitter_title);
		tweetNameParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.share_twitter_title);
		rl.addView(twitterName, tweetNameParams);
		
		RelativeLayout.LayoutParams twitterTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// dp5 instead of dp13 lifts the title to make room for the name line added above.
		twitterTextParams.setMargins(dp15, dp5, 0, 0);
		twitterTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_twitter_logo);
		twitterTextParams.addRule(RelativeLayout.BELOW, R.id.share_divider_line);
		twitterTextParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.share_twitter_logo);
		
		twitterText.setLayoutParams(twitterTextParams);
		twitterIcon.setEnabled(true);
		twitterButton
		.setBackgroundResource(R.drawable.subscribed_button_background);
		twitterButton.setText(R.string.real_connected_text);
		twitterButton.setShadowLayer(1f, 0f, -1f, context.getResources()
				.getColor(R.color.tapvox_black));
		twitterButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_white));
	}
	
	/**
	 * Reverses turnTwitterOn: removes the name view if one was ever created, resets the title to
	 * dp13 and restores the disconnected button styling.
	 */
	public void turnOffTwitter(Context context) {
		if (twitterName != null) {
			rl.removeView(twitterName);
		} 
		RelativeLayout.LayoutParams twitterTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		twitterTextParams.setMargins(dp15, dp13, 0, 0);
		twitterTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_twitter_logo);
		twitterTextParams.addRule(RelativeLayout.BELOW, R.id.share_divider_line);
		twitterTextParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.share_twitter_logo);
		
		twitterText.setLayoutParams(twitterTextParams);
		twitterIcon.setEnabled(false);
		twitterButton
		.setBackgroundResource(R.drawable.subscribe_button_background);
		twitterButton.setText(R.string.real_connect_text);
		twitterButton.setShadowLayer(0f, 0f, 0f, context.getResources()
				.getColor(R.color.tapvox_darkgray6));
		twitterButton.setTextColor(context.getResources().getColor(
				R.color.tapvox_darkgray6));
	}


	public Button getFacebookButton() {
		return facebookButton;
	}

	public Button getTwitterButton() {
		return twitterButton;
	}

	/**
	 * True only between turnFacebookOn and turnOffFacebook, because the constructor and
	 * turnOffFacebook disable the logo.
	 */
	public boolean isFacebookEnabled() {
		return facebookIcon.isEnabled();
	}

	public boolean isTwitterEnabled() {
		return twitterIcon.isEnabled();
	}

	/**
	 * Null before the first turnFacebookOn call.
	 */
	public CheckBox getOgLike() {
		return ogLike;
	}

	public CheckBox getOgPlay() {
		return ogPlay;
	}
	
}
