/*
 * Offers to share a message publicly on Facebook. When the view is built, the message's link is
 * shortened through Bitly and a 140-character text box is filled with that short link. The text
 * differs when the session user sent the message. Share posts the text with the shortened Url and
 * closes the dialog. Empty text does nothing.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.entity.WorldMessage;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class FacebookShareWorldDialog extends RoboDialogFragment {
	
	@InjectView(R.id.connect_dialog_close_button)
	private Button closeButton;
	@InjectView(R.id.share_world_edit_text)
	private EditText textBox;
	@InjectView(R.id.share_world_post)
	private Button shareButton;
	
	private WorldMessage message;

	public static FacebookShareWorldDialog createInstance(WorldMessage wm){
		FacebookShareWorldDialog frag = new FacebookShareWorldDialog();
		Bundle args = new Bundle();
		args.putParcelable("worldMessage", wm);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the arguments bundle set by createInstance.
		message = getArguments().getParcelable("worldMessage");

		setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_on_facebook, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FacebookShareWorldDialog.this.dismiss();
			}
		});
		
		Settings set = Settings.getInstance();
		// The link path comes from the sender's username and the message id. For a username "ann"
		// and id 42, it ends in "ann/messages/42/".
		String url = "http://share.example/" + message.getSender().getUserName() + "/messages/" + message.getId() + "/";
		// The shortening call runs here, before the text is filled. The resulting Url is kept
		// final so the share click can reuse it.
		final Url post = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(url));
		
		InputFilter[] filterLength140 = new InputFilter[1];
		filterLength140[0] = new InputFilter.LengthFilter(140);
		textBox.setFilters(filterLength140);
		
		// Compared with the session user at view creation, so the wording matches who posted the
		// message.
		if(message.getSender().equals(HalloClientSession.currentSession().getSessionUser())){
			textBox.setText("Just posted a new Hallo voice message - " + post.getShortUrl());
		}else{
			textBox.setText("Check out " + message.getSender().getUserName() + "'s latest Hallo audio post - " + post.getShortUrl());
		}
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(textBox.getText().toString().length() > 0){
					
					FacebookPoster.postPublicFacebookMessage(textBox.getText().toString(), post);

					getDialog().dismiss();
				}
			}
		});

	}
}
