/*
 * Shows address-book matches in two sections: registered users, set by setHalloUsers, come first,
 * then the alphabetized address-book list set by setListData. getItem maps one run of positions
 * across both lists. The count stays zero until setListData has run once, so nothing shows before
 * the address-book data arrives. Headers and user rows are bound as in the other contacts
 * adapters. Tapping a contact first asks the address-book source to match its phone and email to a
 * user. Depending on the result it opens a one-to-one conversation with a placeholder built from
 * the contact or with the matched user, and opens nothing if the match is the session user.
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

public class SeparatedContactsSplitAdapter extends BaseAdapter implements ListAdapter {
	protected ArrayList<Object> listData;
	/**
	 * Registered users shown above listData; when it is non-empty its first element is the header
	 * that setHalloUsers inserts.
	 */
	protected ArrayList<Object> halloUsers;
	/**
	 * Gates getCount: false from construction until the first setListData call.
	 */
	protected boolean enableList;
	protected Activity activity;
	protected Context context;
	protected LayoutInflater inflater;
	protected Bitmap placeholder;
	
    /**
     * Matches a tapped contact's phone and email to an account; it is bound to the session that
     * was current when the adapter was built.
     */
    protected HalloAddressBookContactsSource adSource;
    private HalloImageWorker iWork;

    int countPeople = 0;
    int countHeads = 0;

    public SeparatedContactsSplitAdapter(Activity act, Context ctx) {
    	listData = new ArrayList<Object>();
    	halloUsers = new ArrayList<Object>();
    	enableList = false; // don't show empty list header until we have data
    	context = ctx;
    	activity = act;
    	inflater = LayoutInflater.from(ctx);
    	iWork = new HalloImageWorker(ctx);
    	placeholder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.placeholderpicture);
    	adSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), ctx);
    }

    @Override
    public int getCount() {
        // Example: three users plus the header (halloUsers size 4) and 20 listData entries give
        // 24, but only after setListData has run, even if setHalloUsers came first.
        return enableList ? listData.size() + halloUsers.size() : 0;
    }

    @Override
    public Object getItem(int i) {
    	// Positions below halloUsers.size() index halloUsers directly and later ones are shifted
    	// down. With 4 entries in halloUsers, position 4 maps to listData index 0.
    	if (i < halloUsers.size())
    		return halloUsers.get(i);
    	else
    		return listData.get(i-halloUsers.size());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setListData(Object d) {
        listData.clear();
        listData.addAll((ArrayList<Object>)d);
        
        // The flag is set here and not in setHalloUsers, so matches that arrive first stay hidden
        // until the address-book list is in.
        enableList = true;
        notifyDataSetChanged();
    }
    
    public void setHalloUsers(Object d) {
        halloUsers.clear();
        // Replaces the earlier contents rather than appending. The header is inserted after the
        // copy, so it always sits at index 0.
        halloUsers.addAll((ArrayList<Object>)d);

        // An empty list leaves halloUsers empty, so no header row appears and listData starts at
        // position 0.
        if (halloUsers.size() > 0) 
        	halloUsers.add(0, new HalloAddressBookContactsSource.MatchedHalloContactsHeader());	// only show header if we have matches
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Type numbers match the other contacts adapters: 0 for the matched header, 1 for a letter
    	// header, 2 for a person.
    	Object item = getItem(position);
    	
    	if (item instanceof HalloAddressBookContactsSource.MatchedHalloContactsHeader)
    		return 0;
    	
    	if (item instanceof HalloAddressBookContactsSource.AlphabetizedHeader) 
    		return 1;
    	        
    	return 2;    	
    }
    
    @Override 
    public int getViewTypeCount() {
    	return 3;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Object item = getItem(position);
        int type;
        
        type = getItemViewType(position);
        
        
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
	        if (convertView == null) {
	        		convertView = inflater.inflate(R.layout.contacts_address_row, null);
	        }
        	
        	// Users are already known accounts, so tapping one opens the conversation at once with
        	// no lookup.
        	if (item instanceof User){
				final User u = (User) item;
		        ((TextView)convertView.findViewById(R.id.contact_name)).setText(u.getDisplayedName());
				iWork.loadImage(ImageUtils.getPathUrl(u), (ImageView)convertView.findViewById(R.id.contact_photo));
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
						String unfomatedPhone;
						String email;
						
						// A missing phone number or email is sent to the lookup as an empty
						// string, not null.
						if (contact.getPhoneNumber() == null)
							unfomatedPhone = "";
						else
							unfomatedPhone = contact.getPhoneNumber().getUnformatted();
						
						if (contact.getEmail() == null)
							email = "";
						else
							email = contact.getEmail().getAddress();
						
			        	// Runs when the lookup finishes; on failure nothing happens and no
			        	// conversation opens.
			        	HalloClientCallback callback = new HalloClientCallback() {
			        		@Override
			        		protected void completed(boolean success, Object data, Throwable ex) {
			        			if (success) {
			        				User u = (User)data;
			        				
			        				// An id of -1 means no account matched. The recipient is then
			        				// a placeholder built from the contact, with the invalid-id
			        				// marker and the session user as sender.
			        				if (u.getId() == -1) {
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
			        			    	b.putParcelable ("conversation", conversation);
			        			    	convIntent.putExtras(b);
			        			    	activity.startActivity(convIntent);
			        				}
			        				else if (!u.equals(HalloClientSession.currentSession().getSessionUser())) {
			    			        	// Reached only when the match is a different account, so
			    			        	// tapping a contact that resolves to the session user
			    			        	// opens nothing.
			    			        	Conversation<User> conv = new OneToOneConversation();
			    						conv.setRecipient(u);
			    						Bundle b = new Bundle();
			    				    	b.putParcelable ("conversation", conv);
			    				    	Intent convIntent = new Intent(context, OneToOneConversationActivity.class);
			    						convIntent.putExtras(b);
			    						activity.startActivity(convIntent);
			    			        }
			        			}
			        		}
			        	};
						
						// The lookup starts only after the callback is built; its result opens a
						// conversation but never changes the row itself.
						adSource.getUserForHash(unfomatedPhone, email, callback);
					}
			    });
			}
        } 
        return convertView;
    }
}
