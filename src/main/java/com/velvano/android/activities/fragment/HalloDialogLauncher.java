/*
 * Supplies a single styled "say hallo" button as this fragment's whole view. Clicking it shows a
 * HalloDialog wrapped in a DialogFragment, and a second click while that dialog is attached does
 * nothing.
 */
package com.velvano.android.activities.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvano.android.R;
import com.velvano.android.activities.HalloDialog;

public class HalloDialogLauncher extends Fragment implements View.OnClickListener {

    /**
     * The same dialog fragment instance is reused on every click, which is what makes the isAdded
     * check below work.
     */
    private HalloDialogFragment dialog = new HalloDialogFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.title_selector);
        button.setText("say hallo");
        // Turns 10 dp into pixels for the side padding. At a density of 2.0 that gives 20 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        button.setPadding(padding, 0, padding, 0);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setOnClickListener(this);
        
        return button;
    }
    
    @Override
    public void onClick(View v) {
        if (dialog.isAdded()) {
            return;
        }
        dialog.show(getFragmentManager(), "halloDialog");
        // show() only queues the transaction. Running it now makes isAdded true at once, so a fast
        // second tap returns early instead of showing the dialog twice.
        getFragmentManager().executePendingTransactions();
    }
    
    
    /**
     * Static and public, so the fragment manager can re-create it without an outer instance.
     */
    public static class HalloDialogFragment extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new HalloDialog(getActivity());
        }
        
    }

}
