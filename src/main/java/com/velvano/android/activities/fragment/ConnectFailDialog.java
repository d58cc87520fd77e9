/*
 * Shows a titleless dialog telling the user that the information they entered was not accepted,
 * with one button that closes it.
 */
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

public class ConnectFailDialog extends RoboDialogFragment {
  
  /**
   * RoboGuice fills these fields during super.onViewCreated, so they can only be used after that
   * call.
   */
  @InjectView(R.id.connect_dialog_text) private TextView textView;
  
  @InjectView(R.id.connect_dialog_button) private Button okButton;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style is set in onCreate because it must be in place before the dialog is built.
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
        .setText("The information you entered is not valid, please try again.");
    
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });
  }
}
