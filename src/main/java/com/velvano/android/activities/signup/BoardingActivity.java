/*
 * Opens the GlobalTabs activity and closes itself straight away, so it never shows a screen of its
 * own.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvano.android.activities.GlobalTabs;

public class BoardingActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startHallo = new Intent(this, GlobalTabs.class);
        startActivity(startHallo);
        /* Use a theme with no animations or other frills.
         */
        setTheme(android.R.style.Theme_NoDisplay);
        // Finishing inside onCreate, with the no-display theme, ends the activity before any
        // window is drawn.
        finish();
    }
}
