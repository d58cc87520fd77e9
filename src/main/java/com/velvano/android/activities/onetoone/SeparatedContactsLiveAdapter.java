/*
 * Backs a contact list that mixes header markers with people. Each position is sorted by its
 * runtime type into one of three row kinds, and getView inflates and binds the matching layout.
 * setListData swaps in a whole list by copying the given ArrayList into the adapter's own list,
 * then asks the list view to redraw. Tapping a registered user row opens a one-to-one conversation
 * with that user. Tapping a plain address-book contact builds a placeholder user from the
 * contact's details and opens a conversation with that instead.
 */
package com.velvano.android.activities.onetoone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.User;

import java.util.ArrayList;

public class SeparatedContactsLiveAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * Header objects, User entries and Contact entries in display order; this list belongs to the
	 * adapter and only setListData refills it.
	 */
	protected ArrayList<Object> listData;
	protected Activity activity;
	protected Context context;
	protected LayoutInflater inflater;
	/**
	 * Decoded once in the constructor and shared by every address-book row, so contacts without an
	 * account all show the same bitmap.
	 */
	protected Bitmap placeholder;
	
    protected ViewSwitcher viewSwitch;
    protected HalloImageWorker iWork;

    int countPeople = 0;
    int countHeads = 0;

    public SeparatedContactsLiveAdapter(Activity act, Context ctx) {
    	listData = new ArrayList<Object>();
    	context = ctx;
    	activity = act;
    	inflater = LayoutInflater.from(ctx);
    	iWork = new HalloImageWorker(ctx);
    	placeholder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.placeholderpicture);
    }

    @Override
    public int getCount() {
        return listData != null ? listData.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    public void setSwitcher(ViewSwitcher v) {
    	viewSwitch = v;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only stays valid until the list is replaced.
        return i;
    }

    /**
     * The unchecked cast means d must be an ArrayList, or a ClassCastException is thrown. Its
     * elements are copied into listData, so later changes to the caller's list only show up after
     * another call.
     */
    public void setListData(Object d) {
        listData.clear();
        listData.addAll((ArrayList<Object>)d);
        // Without this the attached list view keeps its old count and rows.
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
    	// The list view uses these numbers to index its pools of recycled rows, so they must stay
    	// within 0 to getViewTypeCount()-1: the matched-contacts header is 0, a letter header 1,
    	// and anything else, User or Contact, 2.
    	Object item = getItem(position);
    	
    	if (item instanceof HalloAddressBookContactsSource.MatchedHalloContactsHeader)
    		return 0;
    	
    	if (item instanceof HalloAddressBookContactsSource.AlphabetizedHeader) 
    		return 1;
    	        
    	return 2;    	
    }
    
    @Override 
    public int getViewTypeCount() {
    	// Must cover the three values getItemViewType returns; fewer would make recycled rows of
    	// one kind come back for another.
    	return 3;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Object item = getItem(position);
        int type;
        
        type = getItemViewType(position);
        
        
        // The list view only passes back a recycled row of the same type, so each branch inflates
        // only when convertView is null.
        if (type == 0) {
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.contacts_row_header, null);
        	}
        
	        ((TextView)convertView.findViewById(R.id.contacts_header_text)).setText("Contacts on Hallo");
        }
        else if (type == 1) {
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.contacts_row_header, null);
        	}
        
	        ((TextView)convertView.findViewById(R.id.contacts_header_text)).setText(((HalloAddressBookContactsSource.AlphabetizedHeader)item).letter);
        } else {
	        // User rows and Contact rows share this layout, so a recycled row may switch between
	        // the two kinds.
	        if (convertView == null) {
	        		convertView = inflater.inflate(R.layout.contacts_address_row, null);
	        }
        	
        	// A User row shows the displayed name and loads the picture into the recycled
        	// ImageView through the image worker.
        	if (item instanceof User){
				final User u = (User) item;
		        ((TextView)convertView.findViewById(R.id.contact_name)).setText(u.getDisplayedName());
				iWork.loadImage(ImageUtils.getPathUrl(u), (ImageView)convertView.findViewById(R.id.contact_photo));
		        // A new listener replaces the old one on every bind, so a recycled row always
		        // opens the conversation for the item it now shows.
		        convertView.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	Conversation<User> conv = new OneToOneConversation();
						conv.setRecipient(u);
						Bundle b = new Bundle();
				    	b.putParcelable ("conversation", conv);
				    	Intent convIntent = new Intent(context, OneToOneConversationActivity.class);
						convIntent.putExtras(b);
						activity.startActivity(convIntent);
			        }
		        });
			} else {
				// Any type-2 item that is not a User is cast to Contact; an item of any other
				// class throws ClassCastException here.
				final Contact contact = (Contact) item;
		        ((TextView)convertView.findViewById(R.id.contact_name)).setText(contact.getName());
				((ImageView)convertView.findViewById(R.id.contact_photo)).setImageBitmap(placeholder);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The contact has no account, so a temporary User carries the invalid-id
						// marker and the contact's email, phone and names, and the current session
						// user is set as sender.
						User tempUser = new User();
						Intent convIntent = new Intent(context, OneToOneConversationActivity.class);
						Bundle b = new Bundle();
				    	Conversation<User> conversation = new OneToOneConversation();
				    	conversation.setSender(HalloClientSession.currentSession().getSessionUser());
				    	tempUser.setId(User.InvalidHalloId);
				    	tempUser.setEmail(contact.getEmail());
				    	tempUser.setPhoneNumber(contact.getPhoneNumber());
				    	tempUser.setFirstName(contact.getFirstName());
				    	tempUser.setLastName(contact.getLastName());
				    	conversation.setRecipient(tempUser);
				    	b.putParcelable("conversation", conversation);
				    	convIntent.putExtras(b);
				    	activity.startActivity(convIntent);
					}
			    });
			}
        } 
        return convertView;
    }
}
