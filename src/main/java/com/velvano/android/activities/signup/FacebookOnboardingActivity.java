/*
 * Runs the onboarding step where the user invites friends: it lists top friends from the friends
 * source in a paged ListView, lets the user check them, and sends invitations through the
 * invitation sender before moving on to the suggested-signup screen. The adapter starts empty and
 * the source's callback fills it one page at a time. A tappable footer asks for the next page, and
 * it is removed once the source reports no more friends. Both sources share the Facebook object
 * held by FacebookPoster. Invite counts are tracked through Mixpanel and flushed when the activity
 * is destroyed.
 */
package com.velvano.android.activities.signup;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.velvano.android.R;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.social.HalloFacebookInvitationSender;
import com.velvano.android.social.HalloFacebookTopFriendsSource;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;

public class FacebookOnboardingActivity extends RoboActivity {

	/**
	 * Dialog id passed to showDialog by the preview button and matched in onCreateDialog.
	 */
	private final int PREVIEW_DIALOG = 1;
	private ListView lv;
	private FacebookOnboardAdapter adapter;
	private HalloFacebookTopFriendsSource fsource;
	private HalloFacebookInvitationSender isource;
	private View loadMore;
	private MPMetrics mpMetrics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.boarding_facebook_invite);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_onboarding);
		
		Button nextButton = (Button)findViewById(R.id.title_next_button);
		// Skips inviting and goes straight to the next step; finish keeps this screen off the back
		// stack.
		nextButton.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SuggestedSignupActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		final Button previewButton = (Button)findViewById(R.id.boarding_facebook_preview_button);
		previewButton.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				showDialog(PREVIEW_DIALOG);
				
			}
			
		});
		
		mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
		
		lv = (ListView) findViewById(R.id.facebook_boarding_list);
		ArrayList<FacebookOnboardUser> fbList = new ArrayList<FacebookOnboardUser>();
		
		adapter = new FacebookOnboardAdapter(getBaseContext(), R.layout.boarding_facebook_invite_row, fbList);
		loadMore = creatingLoadingView();
		// The footer is added before setAdapter because older Android versions of ListView accept
		// footers only before an adapter is set.
		lv.addFooterView(loadMore);
		lv.setAdapter(adapter);
		
		Facebook fb = FacebookPoster.getFacebookObject();
		fsource = new HalloFacebookTopFriendsSource(fb, HalloClientSession.currentSession(), getBaseContext());
		
		isource = new HalloFacebookInvitationSender(fb);
		
		// The callback is registered before the first loadMoreFriends call so the first page
		// reaches it. Each friend object needs a long "id" and a string "name", and an object
		// missing either is skipped. A failed page adds nothing and leaves the footer in place, so
		// tapping it retries.
		fsource.setCallback(new HalloFacebookTopFriendsSource.Callback(){

			public void completed(boolean success,
					ArrayList<JSONObject> friends, Exception ex) {
				if(success) {
					for(JSONObject obj : friends) {
						try {
							FacebookOnboardUser user = new FacebookOnboardUser();
							user.setId(obj.getLong("id"));
							user.setName(obj.getString("name"));
							user.setChecked(false);
							adapter.add(user);
							// Notifying per user makes each row appear as soon as it is added.
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					 // Once the source reports no further friends, the footer goes away and no
					 // more pages can be requested.
					 if(!fsource.hasMoreFriends())
						 lv.removeFooterView(loadMore);
				}
			}
			
		});
		
		fsource.loadMoreFriends();
		
		Button sendInvites = (Button) findViewById(R.id.boarding_facebook_invite_button);
		sendInvites.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				// The number of checked friends is recorded as the event property before the
				// invitations go out.
				List<?> checkedUsers = adapter.getCheckedUsers();
				JSONObject properties = new JSONObject();
				try {
					properties.put("number_fb_invites", checkedUsers.size());
				} catch(JSONException e){
					
				}
				mpMetrics.track("fb_onboard_invite", properties);
				// The completion callback moves on to suggested signup whether or not the invite
				// succeeded.
				isource.invite(
						adapter.getCheckedUsers(), 
						"I'm using Voxly to send audio posts - come check them out and say hi!", 
						"http://voxly.example/join",
						new HalloFacebookInvitationSender.Callback(){

							@Override
							public void completed(boolean success,
									Exception ex) {
								Intent intent = new Intent(getBaseContext(), SuggestedSignupActivity.class);
								startActivity(intent);
								finish();
							}
							
						});
			}
			
		});
		
		final CheckedTextView checkAllCheckBox = (CheckedTextView) findViewById(R.id.boarding_facebook_invite_select_button);
		checkAllCheckBox.setChecked(false);
		checkAllCheckBox.setOnClickListener(new CheckedTextView.OnClickListener(){

			public void onClick(View v) {
				CheckedTextView checked = (CheckedTextView)v;
				// The view is toggled here by hand, and the adapter then applies the new state to
				// every row.
				checked.toggle();
				adapter.checkAllButton(checked.isChecked());
			}
			
		});
		
		loadMore.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Each tap requests the next page, and its results arrive through the callback set
				// above.
				fsource.loadMoreFriends();
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends any queued analytics events before the activity is gone.
		mpMetrics.flushAll();
	}
	
	private View creatingLoadingView() {
	    LayoutInflater li = getLayoutInflater();
	    // Inflated with no parent; addFooterView attaches it to the list.
	    View loadMoreView = li.inflate(R.layout.onboard_load_more, null);
	    return loadMoreView;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case PREVIEW_DIALOG:
				dialog = new FacebookPreviewDialog(this);
				break;
		}
		return dialog;
	}
	
}
