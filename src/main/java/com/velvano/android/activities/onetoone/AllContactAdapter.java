package com.velvano.android.activities.onetoone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.Contact;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The contact pickers' list: app users (as User or ContactConnection) and address-book Contacts in
 * one list, in the order given to setData. The filter keeps the rows whose name contains the typed
 * text, ignoring case; an empty text shows every row. Rows set no click listener of their own, so
 * the list's item click gets them.
 */
public class AllContactAdapter extends BaseAdapter implements Filterable {
	private ArrayList<Object> allData = new ArrayList<Object>();
	private ArrayList<Object> shownData = new ArrayList<Object>();
	private Context context;
	private LayoutInflater inflater;
	private HalloImageWorker iWork;
	private Bitmap placeholder;
	private Filter filter;

	public AllContactAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.iWork = new HalloImageWorker(context);
		this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholderpicture);
	}

	/**
	 * Copies the rows, so later changes to the caller's list don't show, and shows them all.
	 */
	public void setData(ArrayList<Object> data) {
		allData = new ArrayList<Object>(data);
		shownData = allData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shownData.size();
	}

	@Override
	public Object getItem(int position) {
		return shownData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ab_address_row, parent, false);
		}
		Object o = getItem(position);
		ImageView badge = (ImageView) convertView.findViewById(R.id.hallo_badge);
		ImageView image = (ImageView) convertView.findViewById(R.id.contact_photo);
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		User u = userOf(o);
		if (u != null) {
			badge.setVisibility(View.VISIBLE);
			name.setText(u.getDisplayedName());
			iWork.loadImage(ImageUtils.getPathUrl(u), image);
		} else {
			badge.setVisibility(View.GONE);
			name.setText(nameOf(o));
			// Also clears a photo left on a recycled app-user row.
			image.setImageBitmap(placeholder);
		}
		return convertView;
	}

	private static User userOf(Object o) {
		if (o instanceof ContactConnection) {
			return ((ContactConnection) o).getContact();
		}
		return o instanceof User ? (User) o : null;
	}

	private static String nameOf(Object o) {
		User u = userOf(o);
		if (u != null) {
			return u.getDisplayedName();
		}
		return o instanceof Contact ? ((Contact) o).getName() : null;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					ArrayList<Object> source = allData;
					ArrayList<Object> matches = new ArrayList<Object>();
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					for (Object o : source) {
						String name = nameOf(o);
						if (text.length() == 0 || (name != null && name.toLowerCase(Locale.getDefault()).contains(text))) {
							matches.add(o);
						}
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					shownData = (ArrayList<Object>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
