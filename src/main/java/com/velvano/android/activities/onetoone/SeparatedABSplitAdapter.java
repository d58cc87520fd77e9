/*
 * Feeds one list that shows app users ahead of address-book entries, with header rows between
 * them. Positions below halloUsers.size() read from halloUsers, which gets a
 * MatchedHalloContactsHeader at index 0 whenever it is not empty; later positions index into
 * listData. Nothing is shown until setListData has been called once. Tapping a User row opens
 * OneToOneConversationActivity at once, while a Contact row is first resolved to a server user
 * through adSource.
 */
package com.velvano.android.activities.onetoone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.User;

import java.util.ArrayList;

public class SeparatedABSplitAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * Address-book entries, including any AlphabetizedHeader items, in the order given to
	 * setListData.
	 */
	protected ArrayList<Object> listData = new ArrayList<Object>();
	protected ArrayList<Object> halloUsers = new ArrayList<Object>();
	/**
	 * Stays false until setListData runs, so app users set earlier are not shown on their own.
	 */
	protected boolean enableList = false;
	
	protected Context context;
	protected Activity activity;
	protected LayoutInflater inflater;
	protected HalloAddressBookContactsSource adSource;
	protected Bitmap placeholder;
	
	protected HalloImageWorker iWork;
	
	int countPeople = 0;
	int countHeads = 0;
	
	public SeparatedABSplitAdapter(Activity activity, Context context){
		this.context = context;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.iWork = new HalloImageWorker(context);
		Resources res = context.getResources();
		// Decoded once and reused for every contact row.
		this.placeholder = BitmapFactory.decodeResource(res, R.drawable.placeholderpicture);
		this.adSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(),context);
	}
	
	@Override
	public int getCount() {
		if (enableList) {
			// Example: two users plus their header make halloUsers size 3; with 10 list items the
			// count is 13.
			return this.listData.size() + this.halloUsers.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Example: with halloUsers size 3, position 5 reads listData.get(2).
		return (position < this.halloUsers.size() ? this.halloUsers.get(position) : this.listData.get(position - this.halloUsers.size()));
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow an item when the data changes.
		return position;
	}
	
	public void setListData(Object objData){
		this.listData.clear();
		// The argument must be an ArrayList; its elements are copied into this adapter's own list.
		this.listData.addAll((ArrayList<Object>) objData);
		this.enableList = true;
		notifyDataSetChanged();
	}
	
	public void setHalloUsers(Object objData){
		this.halloUsers.clear();
		this.halloUsers.addAll((ArrayList<Object>) objData);
		// The header goes in only when at least one user exists, so an empty list gets no
		// "Contacts on Hallo" row.
		if (this.halloUsers.size() > 0){
			this.halloUsers.add(0, new HalloAddressBookContactsSource.MatchedHalloContactsHeader());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns values 0 to 2, which have to stay below getViewTypeCount for the list to recycle
	 * views by type.
	 */
	public int getItemViewType(int position) {
		Object o = getItem(position);
		if (o instanceof HalloAddressBookContactsSource.MatchedHalloContactsHeader){
			return 0;
		}else if (o instanceof HalloAddressBookContactsSource.AlphabetizedHeader){
			return 1;
		}else {
			return 2;
		}
	}
	
	public int getViewTypeCount(){
		return 3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object o = this.getItem(position);
		int type = this.getItemViewType(position);
		
		if (type == 0){
			// A recycled view comes only from a row of the same type, so a header view is reused
			// only for headers.
			if (convertView == null){
				convertView = this.inflater.inflate(R.layout.contacts_row_header, null);
			}
			TextView header = (TextView)convertView.findViewById(R.id.contacts_header_text);
			header.setText("Contacts on Hallo");
		} else if (type == 1){
			if (convertView == null){
				convertView = this.inflater.inflate(R.layout.contacts_row_header, null);
			}
			TextView header = (TextView)convertView.findViewById(R.id.contacts_header_text);
			header.setText(((HalloAddressBookContactsSource.AlphabetizedHeader)o).letter);
			
		} else {
			// Every non-header item that is not a User is cast to Contact.
			if (convertView == null){
				convertView = this.inflater.inflate(R.layout.ab_address_row,null);
			}		
			
			ImageView badge = (ImageView)convertView.findViewById(R.id.hallo_badge);
	
			if (o instanceof User){
				badge.setVisibility(View.VISIBLE);
				final User u = (User)o;
				TextView name = (TextView)convertView.findViewById(R.id.contact_name);
				name.setText((u.getDisplayedName()));
				this.iWork.loadImage(ImageUtils.getPathUrl(u),(ImageView)convertView.findViewById(R.id.contact_photo));
				// The listener is set again on every bind because the row view may be recycled for
				// another item.
				convertView.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						final Conversation<User> c = new OneToOneConversation();
						c.setRecipient(u);
						Bundle b = new Bundle();
						b.putParcelable("conversation", c);
						Intent intent = new Intent(context, OneToOneConversationActivity.class);
						intent.putExtras(b);
						activity.startActivity(intent);
					}
					
				});
				
			} else {
				badge.setVisibility(View.GONE);
				final Contact c = (Contact)o;
				TextView name = (TextView)convertView.findViewById(R.id.contact_name);
				name.setText(c.getName());
				ImageView image = (ImageView)convertView.findViewById(R.id.contact_photo);
				// Contact rows always show the placeholder, which also replaces any photo left
				// over from a recycled User row.
				image.setImageBitmap(placeholder);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phone = c.getPhoneNumber() == null ? "" : c.getPhoneNumber().getUnformatted();
						String email = c.getEmail() == null ? "" : c.getEmail().getAddress();
						// The contact's phone and email are resolved to a server user, with a
						// missing value sent as an empty string.
						adSource.getUserForHash(phone, email, new HalloClientCallback(){

							@Override
							protected void completed(boolean success, Object data,
									Throwable ex) {
								if (success){
									User u = (User)data;
									// An id of -1 means no account matched, so a placeholder User
									// with InvalidHalloId and the contact's details becomes the
									// recipient.
									if (u.getId().longValue() == -1){
										User fakeUser = new User();
										Intent intent = new Intent(context, OneToOneConversationActivity.class);
										Bundle extras = new Bundle();
										final Conversation<User> conversation = new OneToOneConversation();
										conversation.setSender(HalloClientSession.currentSession().getSessionUser());
										fakeUser.setId(User.InvalidHalloId);
										fakeUser.setEmail(c.getEmail());
										fakeUser.setPhoneNumber(c.getPhoneNumber());
										fakeUser.setFirstName(c.getFirstName());
										fakeUser.setLastName(c.getLastName());
										conversation.setRecipient(fakeUser);
										extras.putParcelable("conversation", conversation);
										intent.putExtras(extras);
										activity.startActivity(intent);
									} else{
										// A match on the session user, or a failed lookup, opens
										// nothing.
										if (!u.equals(HalloClientSession.currentSession().getSessionUser())){
											final Conversation<User> c = new OneToOneConversation();
											c.setRecipient(u);
											Bundle b = new Bundle();
											b.putParcelable("conversation", c);
											Intent intent = new Intent(context, OneToOneConversationActivity.class);
											intent.putExtras(b);
											activity.startActivity(intent);
										}
										
									}
								}
							}
							
						});
					}
				});
			}
		}
		return convertView;
	}
}
