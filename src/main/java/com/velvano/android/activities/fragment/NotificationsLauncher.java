/*
 * Supplies a title-bar image button with the notification icon and equal left and right padding.
 * onClick has an empty body.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velvano.android.R;

public class NotificationsLauncher extends Fragment implements View.OnClickListener {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ImageButton button = new ImageButton(getActivity());
        button.setBackgroundResource(R.drawable.title_selector);
        button.setImageResource(R.drawable.notificationicon);
        // Converts 15 dp to pixels for the current screen; at a density of 2.0 this gives 30
        // pixels.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    @Override
    public void onClick(View v) {
    }

}
