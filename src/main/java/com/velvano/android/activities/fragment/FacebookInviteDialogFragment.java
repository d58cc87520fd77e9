/*
 * Lets the user send Facebook invitations to a list of ids with an editable message of at most 140
 * characters. The invite list arrives in the arguments bundle and is read back in onCreate. On
 * Invite with non-empty text, the sender is started, an analytics event with the invite count is
 * tracked and flushed, and the dialog closes at once. The result then shows as a toast from the
 * sender's callback.
 */
package com.velvano.android.activities.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.social.HalloFacebookInvitationSender;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class FacebookInviteDialogFragment extends RoboDialogFragment {
	
	@InjectView(R.id.connect_dialog_close_button)
	private Button closeButton;
	@InjectView(R.id.share_world_edit_text)
	private EditText textBox;
	@InjectView(R.id.share_world_post)
	private Button inviteButton;
	
    @Inject protected Context context;
	protected MPMetrics mpMetrics;
	protected List<Long> invites;
	protected HalloFacebookInvitationSender facebookInvitationSender;
	
	
	/**
	 * The list and sender are passed through the constructor and kept in fields. The list also
	 * travels in the arguments bundle, and a dialog the system re-creates builds its own sender as
	 * the invite screen does.
	 */
	public static FacebookInviteDialogFragment createInstance(List<Long> invites, HalloFacebookInvitationSender fbInvitationSender){
		FacebookInviteDialogFragment frag = new FacebookInviteDialogFragment(invites, fbInvitationSender);
		Bundle args = new Bundle();
		// Copied into an ArrayList because putSerializable needs a Serializable type and the List
		// interface is not one.
		args.putSerializable("invites", new ArrayList<Long>(invites));
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * invites stays null here until onCreate reads it from the arguments.
	 */
	public FacebookInviteDialogFragment() {
		this(null, new HalloFacebookInvitationSender(FacebookPoster.getFacebookObject()));
	}
	
	public FacebookInviteDialogFragment(List<Long> invites, HalloFacebookInvitationSender facebookInvitationSender) {
		this.invites = invites;
		this.facebookInvitationSender=facebookInvitationSender;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// RoboGuice injects the context field during super.onCreate, so mpMetrics below must be
		// built after that call.
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
		// Requires the arguments bundle that createInstance sets. It replaces the constructor's
		// list with the bundled copy, which also survives re-creation.
		invites = (List<Long>) getArguments().getSerializable("invites");
		mpMetrics = MPMetrics.getInstance(this.context,Settings.getMixpanelApiToken());
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_on_facebook, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The @InjectView fields are filled during super.onViewCreated, so the buttons and text
		// box are usable only after this call.
		super.onViewCreated(view, savedInstanceState);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		textBox.setText("I'm using Hallo to send voice messages to my friends and family. It's an awesome and easy way to keep in touch. Check it out!");
		
		InputFilter[] filterLength140 = new InputFilter[1];
		filterLength140[0] = new InputFilter.LengthFilter(140);
		textBox.setFilters(filterLength140);
		
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(textBox.getText().toString().length() > 0){

					// Runs asynchronously. The dialog is dismissed right after this call, so the
					// callback shows its toast through the stored context rather than the dialog.
					facebookInvitationSender.invite(invites, textBox.getText().toString(), "http://app.example/join", new HalloFacebookInvitationSender.Callback() {
						
						@Override
						public void completed(boolean result, Exception error) {
							
							if(result){
								Toast.makeText(context, "Invitations sent", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, "Failed to send invitations", Toast.LENGTH_SHORT).show();
							}
						}
					});
					
			   		// Any JSONException is ignored and the event is tracked with whatever
			   		// properties were set. With 3 invites, count is 3.
			   		JSONObject props = new JSONObject();
					try {
						props.put("invite_type", "fb");
						props.put("count", invites.size());
					} catch (JSONException e) { }
					
					mpMetrics.track("invite_friends", props);
					
					// Sends queued analytics events now instead of waiting for a later batch.
					mpMetrics.flushAll();
												
					FacebookInviteDialogFragment.this.dismiss();
				}else{
					Toast.makeText(context, "Text required", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
}
