/*
 * Makes the host activity's title-bar next button open the GlobalTabs activity; the fragment draws
 * nothing itself.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.entity.User;

public class ConnectFragment extends Fragment implements View.OnClickListener {
    private User me;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.me = TapvoxClientService.getMe(getActivity());
        // The button belongs to the activity's layout, so that layout must already be set when
        // this fragment is created, or findViewById returns null and this call throws.
        getActivity().findViewById(R.id.title_next_button).setOnClickListener(
                this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no view of its own, the fragment only adds the click handler on the activity's
        // button.
        return null;
    }

    @Override
    public void onClick(View v) {
        Intent startHallo = new Intent(getActivity(), GlobalTabs.class);
        startHallo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startHallo);
    }
}
