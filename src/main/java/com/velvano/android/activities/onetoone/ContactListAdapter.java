package com.velvano.android.activities.onetoone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import com.velvano.android.TapvoxClientService;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.AddressBookMatch;
import com.velvano.entity.Contact;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The phone's address book, sorted by name. Each contact is sent to the client service for
 * matching the first time its row is shown; the service broadcasts the matches, which the receiver
 * records so that matched rows show the app badge. The activity registers getReceiver() while it
 * runs.
 */
public class ContactListAdapter extends BaseAdapter implements Filterable {
	private ArrayList<Contact> allContacts = new ArrayList<Contact>();
	private ArrayList<Contact> shownContacts = new ArrayList<Contact>();
	private ArrayList<Contact> askedContacts = new ArrayList<Contact>();
	private ArrayList<Contact> matchedContacts = new ArrayList<Contact>();
	private ArrayList<User> matchedUsers = new ArrayList<User>();
	private Context context;
	private LayoutInflater inflater;
	private Bitmap placeholder;
	private Filter filter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TapvoxClientService.ACTION_ADDRESSBOOK_MATCH.equals(intent.getAction())
					&& !intent.hasCategory(TapvoxClientService.CATEGORY_FAILURE)) {
				ArrayList<AddressBookMatch> matches = intent.getParcelableArrayListExtra("matches");
				for (AddressBookMatch match : matches) {
					int i = matchedContacts.indexOf(match.getContact());
					if (i >= 0) {
						matchedUsers.set(i, match.getUser());
					} else {
						matchedContacts.add(match.getContact());
						matchedUsers.add(match.getUser());
					}
				}
				notifyDataSetChanged();
			}
		}
	};

	public ContactListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholderpicture);
		final HalloAddressBookContactsSource source = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), context);
		source.loadSortedLocalAddressBookContacts(new HalloClientCallback() {
			@SuppressWarnings("unchecked")
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					allContacts = new ArrayList<Contact>((ArrayList<Contact>) data);
					shownContacts = allContacts;
					notifyDataSetChanged();
				}
				source.dispose();
			}
		});
	}

	public BroadcastReceiver getReceiver() {
		return receiver;
	}

	public Contact getContact(int position) {
		return shownContacts.get(position);
	}

	/**
	 * The app user that the service matched to the contact at this position, or null.
	 */
	private User getMatchedUser(int position) {
		int i = matchedContacts.indexOf(getContact(position));
		return i >= 0 ? matchedUsers.get(i) : null;
	}

	@Override
	public int getCount() {
		return shownContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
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
		Contact c = getContact(position);
		if (!askedContacts.contains(c)) {
			askedContacts.add(c);
			TapvoxClientService.sendAddressBookMatchIntent(context, c);
		}
		((TextView) convertView.findViewById(R.id.contact_name)).setText(c.getName());
		((ImageView) convertView.findViewById(R.id.contact_photo)).setImageBitmap(placeholder);
		convertView.findViewById(R.id.hallo_badge).setVisibility(getMatchedUser(position) != null ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					ArrayList<Contact> matches = new ArrayList<Contact>();
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					for (Contact c : allContacts) {
						if (text.length() == 0 || (c.getName() != null && c.getName().toLowerCase(Locale.getDefault()).contains(text))) {
							matches.add(c);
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
					shownContacts = (ArrayList<Contact>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
