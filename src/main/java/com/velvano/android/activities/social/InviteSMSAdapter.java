/*
 * Backs a ListView with a flat list mixing Contact rows and alphabet header rows, picking a layout
 * per item by its type. Tapping a contact's invite button opens a confirmation dialog. That dialog
 * receives the contact, the row's view holder and the shared invited set. On every bind,
 * membership in that set decides whether the row shows its invite or its invited button.
 */
package com.velvano.android.activities.social;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.entity.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteSMSAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views; header rows fill only name, so the buttons and number stay null
	 * for them.
	 */
	static class ViewHolder {
		TextView name;
		TextView number;
		Button inviteButton;
		Button invitedButton;
    }
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";
	
	protected List<Object> contacts;

	/**
	 * Contacts already invited; the same set object is handed to each confirmation dialog, and
	 * lookups rely on Contact's equals and hashCode.
	 */
	protected Set<Contact> invited;

	protected LayoutInflater inflater;
	protected Context context;
	
	public InviteSMSAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.contacts = new ArrayList<Object>();
		invited = new HashSet<Contact>();
	}

	/**
	 * Appends without removing duplicates, so a contact added twice appears in two rows.
	 */
	public void addContacts(List<Object> data) {
		this.contacts.addAll(data);
		notifyDataSetChanged();
	}
	
	public void addContact(Object data)  {
		this.contacts.add(data);
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Any item that is not a Contact counts as type 1 and is later cast to AlphabetizedHeader, so
	 * the list may hold only these two kinds; for [header "A", Alice] the types are 1 then 0.
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof Contact ? 0 : 1;
	}

	@Override
	public boolean isEmpty() {
		return contacts.isEmpty();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		// ListView recycles views only within the same view type, so a reused view's holder
		// already has the fields this item's branch needs.
		if(convertView == null){
			holder = new ViewHolder();
			if(getItemViewType(i)==0) {
				convertView = inflater.inflate(R.layout.sms_invite_row, null);
				holder.inviteButton = (Button)convertView.findViewById(R.id.sms_invite_button);
				holder.invitedButton = (Button)convertView.findViewById(R.id.sms_invited_button);
				holder.name = (TextView)convertView.findViewById(R.id.sms_name);
				holder.number = (TextView)convertView.findViewById(R.id.sms_number);
			}
			else {
				convertView = inflater.inflate(R.layout.contacts_row_header, null);
				holder.name = (TextView)convertView.findViewById(R.id.contacts_header_text);
			}
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(getItemViewType(i)==0) {
			holder.name.setText(((Contact) getItem(i)).getName());
			holder.number.setText(((Contact) getItem(i)).getPhoneNumber().getFullNumber());
			final ViewHolder holder1 = holder;
			
			// The listener is replaced on every bind so a recycled row acts on the contact at its
			// current position i.
			holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Requires the adapter's context to be a FragmentActivity, as
					// InviteSMSActivity supplies; any existing "dialog" fragment is removed first
					// so only one is shown, and the back stack entry lets Back close it.
					FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
					Fragment prev = ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					TextConfirmDialogFragment.newInstance((Contact) getItem(i), holder1, invited).show(ft, "dialog");
				}
			});
			// Both buttons are set in each branch because a recycled row keeps whatever visibility
			// its previous contact left; INVISIBLE keeps the layout space so the row does not
			// shift.
			if(invited.contains(getItem(i))) {
				holder.invitedButton.setVisibility(View.VISIBLE);
				holder.inviteButton.setVisibility(View.INVISIBLE);
			}
			else {
				holder.inviteButton.setVisibility(View.VISIBLE);
				holder.invitedButton.setVisibility(View.INVISIBLE);	
			}
		}
		else {
			holder.name.setText(((HalloAddressBookContactsSource.AlphabetizedHeader)getItem(i)).letter);
		}
		return convertView;
	}
}
