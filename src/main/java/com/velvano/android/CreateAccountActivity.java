/*
 * Collects the last details a new user needs, then creates the account through one of three
 * sign-up paths. The launching intent supplies a User and an account type; name, email and
 * username are prefilled from that User. The profile photo comes from saved state, the device's
 * image picker, or a Facebook or Twitter download, and is kept in selectedImage until sign-up. On
 * sign-up the form is validated, the User and an info dictionary are filled from the fields, and a
 * progress dialog is shown. The account type then picks a Facebook session call, a Twitter session
 * call, or an email request to TapvoxClientService whose result comes back as a broadcast.
 */
package com.velvano.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.activities.HalloCommonWebActivity;
import com.velvano.android.activities.signup.FacebookOnboardingActivity;
import com.velvano.android.activities.signup.TwitterOnboardingActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageCache;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.EmailAddress;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Final sign-up form for a user coming from Facebook, Twitter or an email sign-in. It fills in the
 * User and sends it to the matching sign-up call.
 */
public class CreateAccountActivity extends RoboActivity {
	// Private variables
	private static final int ACTIVITY_SELECT_IMAGE  = 1;
	/**
	 * Request code passed to startActivityForResult; onActivityResult handles only
	 * ACTIVITY_SELECT_IMAGE.
	 */
	private static final int ACTIVITY_CROP_IMAGE  = 2; 
	// These are set by looking at the layout.
	@InjectView(R.id.signup_photo) private ImageButton photoButton;
	@InjectView(R.id.signup_name) private EditText nameTextBox;
	@InjectView(R.id.signup_username) private EditText userNameTextBox;
	@InjectView(R.id.signup_phone) private EditText phoneNumberTextBox;
	@InjectView(R.id.signup_email) private EditText emailTextBox;
	/**
	 * Picks the sign-up path: "facebook" (any case) or the Facebook service action, the email
	 * service action, and anything else goes the Twitter way.
	 */
	private String accountType;
	/**
	 * Created when sign-up starts and dismissed by whichever callback or receiver reports the
	 * outcome.
	 */
	ProgressDialog dialogP;
	@InjectView(R.id.signup_button_signup) private Button signupButton;
	@InjectView(R.id.signup_termsAgreement) private TextView termsAgreementTextView; 
	private MPMetrics mpMetrics;

	/**
	 * Read from the intent extras, used for prefilling, and overwritten with the form values just
	 * before sign-up.
	 */
	private User user;
	private Handler handler = new Handler();
	
	/**
	 * Square photo to upload; null means no picture is sent.
	 */
	private Bitmap selectedImage = null;
	private File tempImage = null;
	/**
	 * Non-null only while an email sign-up is waiting for its broadcast.
	 */
	private BroadcastReceiver signupReceiver = null;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.create_account_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_logo_only);
		// The intent must carry both extras, since user is dereferenced at once for prefilling.
		user = getIntent().getExtras().getParcelable("user");
		accountType = getIntent().getExtras().getString("accountType");
        nameTextBox.setText(user.getDisplayedName());
        if (user.getEmail() != null) {
        	emailTextBox.setText(user.getEmail().getAddress());
        }
		// Prefill the username if the user's existing one is valid.
        prepareUsernameForSignUp(user);
        setLinkText();
        // Without LinkMovementMethod, taps would not reach the clickable spans set by setLinkText.
        termsAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        setUserImage(savedInstanceState);
        mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());

		photoButton.setOnClickListener(new View.OnClickListener() {
	    	
			public void onClick(View v) {
				photoButtonClicked(v);
			}
	    });
		signupButton.setOnClickListener(new View.OnClickListener() {
	    	
			public void onClick(View v) {
				signupButtonClicked(v);
			}
	    });
	}
	
	@Override
	protected void onDestroy() {
	    // Remember to call the super method in onDestroy.
	    super.onDestroy();
	    // Sends queued metrics events before the activity goes away; a receiver still waiting on
	    // an email sign-up is unregistered so it does not outlive the activity.
	    mpMetrics.flushAll();
	    if (signupReceiver != null) {
	        unregisterReceiver(signupReceiver);
	        signupReceiver = null;
	    }
	}
	
	/**
	 * Builds "terms of use and privacy policy." with each phrase as its own clickable span.
	 */
	private void setLinkText() {
		SpannableString terms = new SpannableString("terms of use");
    	terms.setSpan(new TermsLink(), 0, terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	SpannableString privacy = new SpannableString("privacy policy");
    	privacy.setSpan(new PrivacyLink(), 0, privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	CharSequence seq = TextUtils.concat(terms, " and ", privacy, ".");
    	
    	termsAgreementTextView.setText(seq);
	}
	// Actions
	private void photoButtonClicked(View view) {
		// Asks any image picker for a square crop of IMAGE_SIZE by IMAGE_SIZE, returned as a
		// bitmap under the "data" extra because of return-data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", IMAGE_SIZE);
		intent.putExtra("outputY", IMAGE_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", true);
		startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or a result without a "data" bitmap, leaves the current photo as it
		// is.
		switch(requestCode) {
        case ACTIVITY_SELECT_IMAGE:
        	if (resultCode == RESULT_OK) {
	        	Bundle extras = data.getExtras();
				if (extras != null && extras.getParcelable("data") != null) {
				    selectedImage = (Bitmap)extras.getParcelable("data");
				    applyUserImage();
				}
            }

            break;
		}
	}
	
	private static final String SELECTED_IMAGE = "SELECTED_IMAGE";
	/**
	 * Side length, in pixels, of the square profile photo.
	 */
	private static final int IMAGE_SIZE = TapVoxApplication.IMAGE_SIZE;
	
	/**
	 * Order of sources: saved bitmap first, then Facebook; Twitter is tried only if the Facebook
	 * load returns false, and the empty placeholder is shown only if both fail.
	 */
	private void setUserImage(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_IMAGE)) {
			selectedImage = savedInstanceState.getParcelable(SELECTED_IMAGE);
			applyUserImage();
		}
		else if (!loadFacebookPhoto() && !loadTwitterPhoto()) {
			photoButton.setImageResource(R.drawable.signup_photo_empty);
		}
	}

	private boolean loadTwitterPhoto() {
		boolean loaded = false;
	    try {
			// Any failure is swallowed and reported as false. This includes a null bitmap from
			// decodeStream, which makes loadImage throw.
			String address = "https://api.twitter.com/1/users/profile_image?screen_name=" + user.getTwitterScreenName() + "&size=bigger";
	        InputStream is = new URL(address).openStream();
	        try {
	        	loadImage(is);
	        } finally {
	        	is.close();
	        }
	        loaded = true;
	    }
		catch (Exception e) { }
		return loaded;
	}
	
	private boolean loadFacebookPhoto() {
		// Same pattern as loadTwitterPhoto: a failure at any step leaves loaded false, so the
		// caller falls back.
		String address = "http://graph.facebook.com/" + user.getFacebookId() + "/picture?type=large";
		boolean loaded = false;
		try {
	        InputStream is = new URL(address).openStream();
	        try {
	        	loadImage(is);
	        } finally {
	        	is.close();
	        }
	        loaded = true;
	    }
		catch (Exception e) { }
		return loaded;
	}
	
	private void applyUserImage() {
		// Only the displayed copy gets rounded corners; selectedImage stays the square bitmap that
		// is uploaded.
		photoButton.setImageBitmap(ImageCache.getRoundedCornerBitmap(selectedImage, getResources().getDimensionPixelSize(R.dimen.user_image_corner_radius)));
	}
	
	/**
	 * Example with IMAGE_SIZE 100: a 400x300 image gives maxsize 300, so it is scaled to 133x100;
	 * xoffset is (133-100)/2 = 16, and a 100x100 square is cut from x=16.
	 */
	private void loadImage(InputStream stream) {
		// Scale so the shorter side equals IMAGE_SIZE, then crop the center square.
		Bitmap imageBitmap = BitmapFactory.decodeStream(stream);
		double maxsize = (double)Math.min(imageBitmap.getWidth(), imageBitmap.getHeight());
		Bitmap imageBitmapResized = Bitmap.createScaledBitmap(imageBitmap, 
				(int)((double)imageBitmap.getWidth()/maxsize*(double)IMAGE_SIZE), 
				(int)((double)imageBitmap.getHeight()/maxsize*(double)IMAGE_SIZE), 
				false);
		// createScaledBitmap and createBitmap may return their source, so the source is recycled
		// only when a new bitmap came back.
		if (imageBitmapResized != imageBitmap) {
			imageBitmap.recycle();
		}
		int xoffset = 0;
		int yoffset = 0;
		if (imageBitmapResized.getWidth()>imageBitmapResized.getHeight()) {
			xoffset = (imageBitmapResized.getWidth()-IMAGE_SIZE)/2;
		}
		else {
			yoffset = (imageBitmapResized.getHeight()-IMAGE_SIZE)/2;
		}
		Bitmap imageBitmapFinal = Bitmap.createBitmap(imageBitmapResized,
				xoffset, 
				yoffset, 
				IMAGE_SIZE,
				IMAGE_SIZE);
		if (imageBitmapFinal != imageBitmapResized) {
			imageBitmapResized.recycle();
		}
		selectedImage = imageBitmapFinal;
		applyUserImage();
	}
	
	/**
	 * Keeps the username only if it is 1 to 15 ASCII letters or digits, the same rule validateInfo
	 * enforces; a null user or name, or any other value, clears the field.
	 */
	private void prepareUsernameForSignUp(User user) {
		if (user!=null) {
			if (user.getUserName()!=null) {
				String userName = user.getUserName();
				if (Pattern.matches("[A-Za-z0-9]{1,15}", userName)) {
					userNameTextBox.setText(userName);
				}
				else {
					userNameTextBox.setText("");
				}
			}
			else {
				userNameTextBox.setText("");
			}
		}
		else {
			userNameTextBox.setText("");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the selected image state.
		if (selectedImage!=null) {
			outState.putParcelable(SELECTED_IMAGE, selectedImage);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setUserImage(savedInstanceState);
	}
	
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" +
    "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	/**
	 * Checks the form fields, showing a toast for the first invalid one.
	 */
	private boolean validateInfo() {
		boolean valid = false;
		// The nested class is a union, so it accepts the same 1 to 15 letters or digits as
		// [A-Za-z0-9].
		if (!userNameTextBox.getText().toString().matches("[[a-z][A-Z][0-9]]{1,15}")) {
			Toast.makeText(getBaseContext(), "Username is invalid.", Toast.LENGTH_SHORT).show();
		}
		else if (nameTextBox.getText().toString().length()==0) {
			Toast.makeText(getBaseContext(), "Your name is required.", Toast.LENGTH_SHORT).show();
		}
		else {
			String num = phoneNumberTextBox.getText().toString();
			// Verify correctness of phone number format.
			if(num.length() > 1) {
					PhoneNumber phone = PhoneNumber.tryCreate(num);
					
					if (phone==null) {
						Toast.makeText(getBaseContext(), "This is not a valid phone number.", Toast.LENGTH_SHORT).show();
					}
					else {
						String email = emailTextBox.getText().toString();
						if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
							Toast.makeText(getBaseContext(), "This is not a valid email.", Toast.LENGTH_SHORT).show();
						}
						else {
							valid = true;
						}
					}
			}
			else {
				valid = false;
				Toast.makeText(getBaseContext(), "This is not a valid phone number.", Toast.LENGTH_SHORT).show();
			}
		}
		return valid;
	}

	public void signupButtonClicked(View v) {
		if (this.validateInfo()) {
			// Split full name into first and last name.
			String name[] = nameTextBox.getText().toString().trim().split(" ");
			String firstName = name[0];
			String lastName;
			if (name.length > 1) {
				lastName = name[name.length - 1];
			} else {
				lastName = "";
			}
			// Set user model.
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setEmail(new EmailAddress(emailTextBox.getText().toString()));
			user.setUserName(userNameTextBox.getText().toString());
			// Parsed again from the field, which validateInfo has already accepted; the null check
			// still guards the setter.
			PhoneNumber number = PhoneNumber.tryCreate(phoneNumberTextBox.getText().toString());
			if (number!=null) {
				user.setPhoneNumber(number);
			}
			
			HalloClientSession clientSession = HalloClientSession.currentSession();
			// Create information to enter in.
			Dictionary<String, Object> info = new Hashtable<String, Object>();
			info.put("firstName", firstName);
			info.put("lastName", lastName);
			info.put("userName", userNameTextBox.getText().toString());
			info.put("email", emailTextBox.getText().toString());
			if (number!=null) {
				info.put("phoneNumber", number.getUnformatted());
			}
			if(selectedImage != null) {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			    // Compresses to JPEG at quality 70 in memory and hands it over as a stream.
			    selectedImage.compress(CompressFormat.JPEG, 70, byteOut);
				InputStream is = new ByteArrayInputStream(byteOut.toByteArray());
			    info.put("pictureData", is);
			}
			
			//progress dialog
			runOnUiThread(new Runnable() { public void run() {
				// dialogP is assigned here, before the sign-up call, so the completion handlers
				// have a dialog to dismiss.
				dialogP = new ProgressDialog(CreateAccountActivity.this);
				dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogP.setMessage("Signing up to hallo");
				dialogP.show();
			}});
			
			// Make call.
			if (accountType.equalsIgnoreCase("facebook") || accountType.equals(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_FACEBOOK)) {
				clientSession.signUpWithFacebook(info, user.getFacebookId(), Settings.getInstance().getFacebookAccessToken(), new HalloClientCallback() {
		
					@Override
					protected void completed(boolean status, Object value, Throwable e) {
						dialogP.dismiss();
						if(status) {
							mpMetrics.track("final_signup", null);
							// On success the event is tracked, this screen is finished, and
							// Facebook onboarding opens.
							Intent intent = new Intent(getBaseContext(), FacebookOnboardingActivity.class);
							finish();

							startActivity(intent);
						} else {
							// On failure a non-null value is cast to APIError for its message;
							// null is shown as a network timeout.
							if (value != null) {
								Toast.makeText(CreateAccountActivity.this, ((APIError) value).getDetails(), Toast.LENGTH_SHORT).show();	
							} else {
								Toast.makeText(CreateAccountActivity.this, "Network timeout. Please try again.", Toast.LENGTH_SHORT).show();	
							}
						}
					}
				
				}, getBaseContext());
			}
			else if (accountType.equals(TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_EMAIL)) {
				// The client service makes the account with the password of the email sign-in and
				// opens onboarding; its broadcast of the outcome ends the dialog.
				IntentFilter filter = new IntentFilter(accountType);
				// An intent with no categories still matches this filter, so both the plain
				// success broadcast and the one tagged CATEGORY_FAILURE reach the receiver.
				filter.addCategory(TapvoxClientService.CATEGORY_FAILURE);
				signupReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Handles only the first broadcast; clearing the field stops onDestroy
						// from unregistering it a second time.
						unregisterReceiver(this);
						signupReceiver = null;
						dialogP.dismiss();
						if (!intent.hasCategory(TapvoxClientService.CATEGORY_FAILURE)) {
							mpMetrics.track("final_signup", null);
							finish();
						} else {
							APIError error = intent.getParcelableExtra("error");
							Toast.makeText(CreateAccountActivity.this, error != null ? error.getDetails() : "Network timeout. Please try again.", Toast.LENGTH_SHORT).show();
						}
					}
				};
				registerReceiver(signupReceiver, filter);
				// This path passes the user, the stored password and the bitmap directly, rather
				// than the info dictionary.
				TapvoxClientService.sendCreateAccountIntent(this, accountType, user, Settings.getInstance().getPassword(), selectedImage);
			}
			else {		
				// The fallback for any account type that is neither Facebook nor email; it signs
				// up with the user's Twitter id and OAuth token pair.
				clientSession.signUpWithTwitter(info, user.getTwitterId(), user.getTwitterOAuthToken(), user.getTwitterOAuthTokenSecret(), new HalloClientCallback() {
		
					@Override
					protected void completed(boolean status, Object value, Throwable e) {
						dialogP.dismiss();
						if(status) {
							mpMetrics.track("final_signup", null);
							Intent intent = new Intent(getBaseContext(), TwitterOnboardingActivity.class);
							finish();
							startActivity(intent);
						} else {
							if (value != null) {
								Toast.makeText(CreateAccountActivity.this, ((APIError) value).getDetails(), Toast.LENGTH_SHORT).show();	
							} else {
								Toast.makeText(CreateAccountActivity.this, "Network timeout. Please try again.", Toast.LENGTH_SHORT).show();	
							}
						}
					}
					
				}, getBaseContext()); 
			}
		}
	}	

	/**
	 * Overrides the draw state without calling super, so links get only this fixed light blue and
	 * none of the default link styling.
	 */
	private static abstract class LinkSpan extends ClickableSpan {
		@Override
        public void updateDrawState(TextPaint paint) {
            int linkColor = Color.rgb(0xa9, 0xce, 0xe8);
            paint.setColor(linkColor);
        }
	}
	/**
	 * Opens the privacy policy URL from Settings in the in-app web screen.
	 */
	private class PrivacyLink extends LinkSpan {
		@Override
        public void onClick(View widget) {
			HalloCommonWebActivity.launch(Settings.getInstance().getPrivacyPolicyURL(), CreateAccountActivity.this);
        }
	}
	/**
	 * Opens the terms of service URL from Settings in the same web screen.
	 */
	private class TermsLink extends LinkSpan {
		@Override
        public void onClick(View widget) {
			HalloCommonWebActivity.launch(Settings.getInstance().getTermsOfServiceURL(), CreateAccountActivity.this);
        }
	}
}
