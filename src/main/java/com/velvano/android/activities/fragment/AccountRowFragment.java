/*
 * Shows one row for a linked social account: an icon, the account name, a username and a pair of
 * connected/configure buttons. The account type and both button labels come from XML attributes
 * read in onInflate, which runs before onCreate. onViewCreated then looks up the child views,
 * fills them from those values and calls updateViews to choose which button shows.
 */
package com.velvano.android.activities.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.entity.User;

public class AccountRowFragment extends Fragment {
  
  /**
   * Codes matched against the integer read from the layout attribute; any other value, including
   * the default -1, leaves the icon and name as the layout has them.
   */
  private static final int FACEBOOK_ACCOUNT = 0, TWITTER_ACCOUNT = 1,
      TUMBLR_ACCOUNT = 2;
  
  private User me;
  private ImageView icon;
  private TextView nameView, usernameView;
  private Button activeButton, inactiveButton;
  private String activeText, inactiveText;
  private int accountType;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    me = TapvoxClientService.getMe(getActivity());
  }
  
  @Override
  public void onInflate(Activity activity, AttributeSet attrs,
      Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    // Attributes are read by index 0, 1 and 2 of the styleable array, so the attribute order there
    // must match these reads. All reads must come before recycle(), which hands the TypedArray
    // back for reuse.
    TypedArray attributes = activity
        .obtainStyledAttributes(attrs, R.styleable.AccountRowFragment);
    activeText = attributes
        .getString(0);
    inactiveText = attributes
        .getString(1);
    // -1 is returned when the attribute is absent, and it matches no account case.
    accountType = attributes
        .getInteger(2, -1);
    attributes.recycle();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.account_row_fragment, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    icon = (ImageView) view.findViewById(R.id.account_row_icon);
    nameView = (TextView) view.findViewById(R.id.account_row_name);
    usernameView = (TextView) view.findViewById(R.id.account_row_username);
    activeButton = (Button) view.findViewById(R.id.account_row_active_button);
    inactiveButton = (Button) view
        .findViewById(R.id.account_row_inactive_button);
    
    // Labels are null when the attribute is missing or the fragment was not inflated from XML,
    // since onInflate then never runs; the literal text is the fallback.
    activeButton.setText(activeText != null ? activeText : "connected");
    inactiveButton.setText(inactiveText != null ? inactiveText : "configure");
    
    switch (accountType) {
      case FACEBOOK_ACCOUNT:
        icon.setImageResource(R.drawable.facebook_logo);
        nameView.setText("Facebook");
        break;
      case TWITTER_ACCOUNT:
        icon.setImageResource(R.drawable.twitter_logo);
        nameView.setText("Twitter");
        break;
      case TUMBLR_ACCOUNT:
        icon.setImageResource(R.drawable.tumblr_logo);
        nameView.setText("Tumblr");
        break;
    }
    updateViews();
  }
  
  /**
   * Switches the row between its two states: active shows the username and the active button and
   * hides the inactive one, and inactive does the reverse. The icon's enabled state follows the
   * same flag.
   */
  private void updateViews() {
    boolean active;
    
    switch (accountType) {
      case FACEBOOK_ACCOUNT:
        active = false;
        break;
      case TWITTER_ACCOUNT:
        active = false;
        break;
      case TUMBLR_ACCOUNT:
        active = false;
        break;
      default:
        active = false;
        break;
    }
    
    icon.setEnabled(active);
    
    if (active) {
      usernameView.setVisibility(View.VISIBLE);
      activeButton.setVisibility(View.VISIBLE);
      inactiveButton.setVisibility(View.GONE);
    } else {
      usernameView.setVisibility(View.GONE);
      activeButton.setVisibility(View.GONE);
      inactiveButton.setVisibility(View.VISIBLE);
    }
  }
  
}
