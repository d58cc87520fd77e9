/*
 * Shows the session user's square Facebook profile picture and displayed name in a dialog with no
 * title that closes when the user touches outside it.
 */
package com.velvano.android.activities.signup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.User;

public class FacebookPreviewDialog extends Dialog {

	private HalloImageWorker iWork;
	
	public FacebookPreviewDialog(Context context) {
		super(context);
		this.iWork = new HalloImageWorker(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the window feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_preview_dialog);
		setCanceledOnTouchOutside(true);
		
		ImageView iv = (ImageView) findViewById(R.id.facebook_preview_pic);
		TextView tv = (TextView) findViewById(R.id.facebook_preview_name);
		
		User u = HalloClientSession.currentSession().getSessionUser();
		
		// The picture URL is built from the user's Facebook id, and the image worker loads it
		// asynchronously into the view.
		String address = "http://graph.facebook.com/"+u.getFacebookId()+"/picture?type=square";
		iWork.loadImage(address, iv);
		tv.setText(u.getDisplayedName());
	}
}
