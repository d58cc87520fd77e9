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
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.WorldMessage;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

/**
 * The Twitter twin of FacebookShareWorldDialog: a prefilled, editable tweet with the message's short
 * link, posted as it stands.
 */
public class TwitterShareWorldDialog extends RoboDialogFragment {
	
	@InjectView(R.id.connect_dialog_close_button)
	private Button closeButton;
	@InjectView(R.id.share_world_edit_text)
	private EditText textBox;
	@InjectView(R.id.share_world_post)
	private Button shareButton;
	
	private WorldMessage message;

	public static TwitterShareWorldDialog createInstance(WorldMessage wm){
		TwitterShareWorldDialog frag = new TwitterShareWorldDialog();
		Bundle args = new Bundle();
		args.putParcelable("worldMessage", wm);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		message = getArguments().getParcelable("worldMessage");

		setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_on_twitter, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TwitterShareWorldDialog.this.dismiss();
			}
		});
		
		Settings set = Settings.getInstance();
		String url = "http://share.example/" + message.getSender().getUserName() + "/messages/" + message.getId() + "/";
		final Url post = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(url));
		
		// A tweet holds at most 140 characters, link included.
		InputFilter[] filterLength140 = new InputFilter[1];
		filterLength140[0] = new InputFilter.LengthFilter(140);
		textBox.setFilters(filterLength140);
		
		if(message.getSender().equals(HalloClientSession.currentSession().getSessionUser())){
			textBox.setText("Just posted a new Hallo voice message - " + post.getShortUrl());
		}else{
			textBox.setText("Check out " + message.getSender().getUserName() + "'s latest Hallo audio post - " + post.getShortUrl());
		}
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty text does nothing and leaves the dialog open.
				if(textBox.getText().toString().length() > 0){
					
					TwitterPoster.postPublicTwitterMessage(textBox.getText().toString());

					getDialog().dismiss();
				}
			}
		});

	}
}
