package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvano.android.R;

/**
 * ConnectFailDialog's dialog (its layout is connect_pending_dialog), telling the user that their
 * connection request is still waiting for approval.
 */
public class ConnectPendingDialog extends ConnectFailDialog {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((TextView) view.findViewById(R.id.connect_dialog_text))
        .setText("Your request has been sent and is waiting for approval.");
  }
}
