package com.velvano.android.activities.world;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvano.entity.SharePickerItem;

/**
 * The share picker's rows: each item's label with its icon on the left.
 */
public class SharePickArrayAdapter extends ArrayAdapter<SharePickerItem> {
	private int textViewResourceId;

	public SharePickArrayAdapter(Context context, int resource, int textViewResourceId, SharePickerItem[] items) {
		super(context, resource, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass sets the label from toString().
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v.findViewById(textViewResourceId);
		tv.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconResId(), 0, 0, 0);
		tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));
		return v;
	}
}
