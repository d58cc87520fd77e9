/*
 * Asks for a person's email address or phone number and sends a friend request to that user.
 * createInstance packs the user into the arguments bundle, and onCreate reads it back.
 * onViewCreated wires the input so the send button is enabled only while the text parses as a
 * phone number or matches the email pattern. Pressing send calls sendRequest, whose callback shows
 * a success, wrong-data or error alert and closes this dialog on success.
 */
package com.velvano.android.activities.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.android.util.TextChangedListener;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;

import java.util.regex.Pattern;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class ConnectRequestDialog extends RoboDialogFragment
{
	@InjectView(R.id.connect_dialog_text) private TextView textView;
	@InjectView(R.id.connect_dialog_close_button) private Button closeButton;
	@InjectView(R.id.connect_dialog_editor) private EditText editorView;
	@InjectView(R.id.connect_dialog_check_button) private ImageButton checkButton;
	private User user;
	/**
	 * Email shape: 1 to 256 letters, digits or + . _ % -, then @, then a label starting with a
	 * letter or digit, then one or more dot-separated labels of the same kind. matches() requires
	 * the whole text to fit.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		"\\@" +
		"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		"(" +
		"\\." +
		"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		")+"
	);

	
	/**
	 * The user goes into the arguments bundle so onCreate can read it again when the fragment is
	 * recreated.
	 */
	public static ConnectRequestDialog createInstance(User user)
	{
		ConnectRequestDialog frag = new ConnectRequestDialog();
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getArguments().getParcelable("user");
		setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.connect_request_dialog, container, false);
	}
	
	private void sendRequest(final String phoneNumber, final String emailAddress, final View v)
	{
		// A new source is built for each request from the current session and the clicked view's
		// context.
		HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), v.getContext());
		source.makeConnectionRequest(user, phoneNumber, emailAddress, new HalloClientCallback()
		{

			@Override
			protected void completed(boolean success, Object value, Throwable error) {
				if (success)
				{
					new AlertDialog.Builder(v.getContext())
			        .setTitle("Friend Request - Sent")
			        .setMessage("Your friend request has been sent for approval.")
			        .setPositiveButton("OK", null)
			        .show();

					// The success alert is its own dialog on the view's context, so dismissing
					// this fragment does not close it.
					ConnectRequestDialog.this.dismiss();
				}
				else if (((String)value).contains("INVALID_DATA"))
				{
					// Try Again only closes the alert so the user can edit the text; Cancel closes
					// the input dialog as well.
					new AlertDialog.Builder(v.getContext())
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle("Friend request - wrong data")
			        .setMessage("The email/phone number you entered was incorrect. Please try again.")
			        .setPositiveButton("Try Again", null)
			        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			        {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectRequestDialog.this.dismiss();
						}
				    })
			        .show();

				}
				else
				{
					new AlertDialog.Builder(v.getContext())
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle("Friend request - error")
			        .setMessage("There was an error sending your request. Please try again.")
			        .setPositiveButton("Try Again", new DialogInterface.OnClickListener()
			        {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry resends the same phone number and email without asking again,
							// and closes the input dialog right away.
							sendRequest(phoneNumber, emailAddress, v);
							ConnectRequestDialog.this.dismiss();
						}
			        	
			        })
			        .setNegativeButton("Cancel", null)
			        .show();

				}
			}
			
		});
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		String text = String.format("Please enter %s %s's email address or phone number to send a friend request.", user.getFirstName(), user.getLastName());
		textView.setText(text);
		
		// Set up click handlers.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Starts disabled; only the text listener below turns it on.
		checkButton.setEnabled(false);
		checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String text = editorView.getText().toString();
				String phoneNumber = null, emailAddress = null;
				
				// The two checks run on their own, so text that passed both would fill both
				// values, and text that passes neither leaves both null.
				if (PhoneNumber.tryCreate(text) != null)
				{
					phoneNumber = text;
				}
				if (EMAIL_ADDRESS_PATTERN.matcher(text).matches())
				{
					emailAddress = text;
				}
				sendRequest(phoneNumber, emailAddress, v);
			}
		});
		
		editorView.addTextChangedListener(new TextChangedListener()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The phone check runs first; the email pattern is tried only when the text is not
				// a phone number, and the button is disabled when neither fits. For example, text
				// with no @ that is not a phone number disables it.
				if (PhoneNumber.tryCreate(s.toString()) != null)
				{
					checkButton.setEnabled(true);
				} 
				else
				{
					String string = s.toString();
					if (EMAIL_ADDRESS_PATTERN.matcher(string).matches())
					{
						checkButton.setEnabled(true);

					}
					else
					{
						checkButton.setEnabled(false);

					}
				}
			}
		});
	}
}
