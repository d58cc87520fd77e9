/*
 * Builds the final tutorial page in code: a centred picture with a button image below it that
 * opens GlobalTabs and finishes the host activity. The drawable id from newInstance is written to
 * the saved state and read back in onCreate. This keeps the page's picture when the fragment is
 * recreated.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvano.android.R;
import com.velvano.android.activities.GlobalTabs;

public class TutorialPictureButtonFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";

    private int drawableId;
    
    public static TutorialPictureButtonFragment newInstance(int drawable) {
    	TutorialPictureButtonFragment fragment = new TutorialPictureButtonFragment();
    	// The id lives only in a field, not in arguments, so it survives recreation only through
    	// onSaveInstanceState and onCreate.
    	fragment.drawableId = drawable;
    	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Overrides the id only when the saved bundle holds it; otherwise the value set by
        // newInstance stays.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
        	drawableId = savedInstanceState.getInt(KEY_CONTENT);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView iv = new ImageView(getActivity());
		iv.setImageResource(drawableId);
		// These ids let the button's BELOW rule point at the picture; they only need to be
		// distinct inside this layout.
		iv.setId(1);
		
		ImageView button = new ImageView(getActivity());
		button.setImageResource(R.drawable.leave_tutorial_button_bg);
		button.setClickable(true);
		button.setId(2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent goToGlobalTabs = new Intent(getActivity(), GlobalTabs.class);
				// As on the Facebook success path, "signin" is false, and the host activity is
				// finished so back does not reopen the tutorial.
				goToGlobalTabs.putExtra("signin", false);
				startActivity(goToGlobalTabs);
				getActivity().finish();
			}
		});
		
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(iv, lp);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.BELOW, iv.getId());
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		//pull the button 50 dp upwards
		lp2.topMargin = -1 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		layout.addView(button, lp2);
		
		return layout;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, drawableId);
    }
}
