package com.velvano.android.activities.signup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One tutorial page: the picture alone, centred. The last page, with the button that leaves the
 * tutorial, is TutorialPictureButtonFragment.
 */
public class TutorialPictureFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";

    private int drawableId;

    public static TutorialPictureFragment newInstance(int drawable) {
    	TutorialPictureFragment fragment = new TutorialPictureFragment();
    	fragment.drawableId = drawable;
    	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
        	drawableId = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView iv = new ImageView(getActivity());
		iv.setImageResource(drawableId);

		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(iv, lp);

		return layout;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, drawableId);
    }
}
