package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvano.android.R;
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.WorldMessage;

/**
 * The Twitter twin of FacebookShareWorldDialog: the same prefilled, editable text with the
 * message's short link, tweeted as it stands.
 */
public class TwitterShareWorldDialog extends FacebookShareWorldDialog {

	public static TwitterShareWorldDialog createInstance(WorldMessage wm){
		TwitterShareWorldDialog frag = new TwitterShareWorldDialog();
		Bundle args = new Bundle();
		args.putParcelable("worldMessage", wm);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_on_twitter, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final EditText textBox = (EditText) view.findViewById(R.id.share_world_edit_text);
		view.findViewById(R.id.share_world_post).setOnClickListener(new View.OnClickListener() {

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
