package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvano.android.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

/**
 * A dialog without a title telling the user that their connection request is still waiting for
 * approval, with one button that dismisses it.
 */
public class ConnectPendingDialog extends RoboDialogFragment {
  
  @InjectView(R.id.connect_dialog_text) private TextView textView;
  
  @InjectView(R.id.connect_dialog_button) private Button okButton;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.connect_pending_dialog, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    textView
        .setText("Your request has been sent and is waiting for approval.");
    
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });
  }
}
