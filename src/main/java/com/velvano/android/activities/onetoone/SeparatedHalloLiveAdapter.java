/*
 * A variant of the contacts adapter for people already connected on the service. Each row is
 * either a connection, shown with name, picture and how the connection was made, or a letter
 * header. It keeps the parent's list and setListData but reports a single view type. Because of
 * that, it tells recycled rows apart by a tag: 1 for a header row and 2 for a connection row, and
 * it inflates a new row when the recycled one is of the other kind. Tapping a connection opens a
 * one-to-one conversation with the connected user.
 */
package com.velvano.android.activities.onetoone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.User;

public class SeparatedHalloLiveAdapter extends SeparatedContactsLiveAdapter {
    /**
     * Its own image worker; this private field hides the parent's iWork inside this class, so the
     * parent's worker is not used here.
     */
    private HalloImageWorker iWork;

    public SeparatedHalloLiveAdapter(Activity act, Context ctx) {
    	super(act, ctx);
    	iWork = new HalloImageWorker(ctx);
    }

    @Override
    public int getItemViewType(int position) {
    	return 0;	// default to HalloContact row
    }
    
    @Override 
    public int getViewTypeCount() {
    	// With one type, the list view may hand back a header row for a connection position or the
    	// other way round, which is why getView checks the tag.
    	return 1;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Object item = getItem(position);
        
        if (item instanceof ContactConnection) {
	        if (convertView == null) {
	        		convertView = inflater.inflate(R.layout.contacts_hallo_row, null);
	        		// Tag 2 marks a connection row; the header branch checks for it before reusing
	        		// a row.
	        		convertView.setTag(2);
	        } else if ((Integer)convertView.getTag() == 1) {
        		convertView = inflater.inflate(R.layout.contacts_hallo_row, null);
        		convertView.setTag(2);
	        }
	        
        	final ContactConnection u = (ContactConnection) item;
	        ((TextView)convertView.findViewById(R.id.hallo_contact_name)).setText(u.getContact().getDisplayedName());
			iWork.loadImage(ImageUtils.getPathUrl(u.getContact()), (ImageView)convertView.findViewById(R.id.hallo_contact_image));
						
			// Only the first true flag counts, in order: address book, then Facebook, then
			// Twitter, then the logo fallback. The address-book case clears the image background,
			// so a recycled row drops the icon it showed before.
			if (u.getMatchedOnAddressBook()) {
				((TextView)convertView.findViewById(R.id.hallo_joined_msg)).setText("friends via address book");
				((ImageView)convertView.findViewById(R.id.hallo_joined_img)).setBackgroundResource(android.R.color.transparent);
			}
			else if (u.getMatchedOnFacebook()){
				((TextView)convertView.findViewById(R.id.hallo_joined_msg)).setText("friends via ");
				((ImageView)convertView.findViewById(R.id.hallo_joined_img)).setBackgroundResource(R.drawable.contactsfb);
			}
			else if (u.getMatchedOnTwitter()){
				((TextView)convertView.findViewById(R.id.hallo_joined_msg)).setText("friends via ");
				((ImageView)convertView.findViewById(R.id.hallo_joined_img)).setBackgroundResource(R.drawable.contactstw);
			}
			else {
				((TextView)convertView.findViewById(R.id.hallo_joined_msg)).setText("friends via ");
				((ImageView)convertView.findViewById(R.id.hallo_joined_img)).setBackgroundResource(R.drawable.logowithpadding);
			}

	        // Recipient is the connected user, not the connection object itself.
	        convertView.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Conversation<User> conv = new OneToOneConversation();
					conv.setRecipient(u.getContact());
					Bundle b = new Bundle();
			    	b.putParcelable("conversation", conv);
			    	Intent convIntent = new Intent(context, OneToOneConversationActivity.class);
					convIntent.putExtras(b);
					activity.startActivity(convIntent);
		        }
	        });
        } else if (item instanceof HalloAddressBookContactsSource.AlphabetizedHeader) {
	        if (convertView == null) {
	    		convertView = inflater.inflate(R.layout.contacts_row_header, null);
	    		// Tag 1 marks a header row; the connection branch checks for it before reusing a
	    		// row.
	    		convertView.setTag(1);
	        } else if ((Integer)convertView.getTag() == 2) {
	    		convertView = inflater.inflate(R.layout.contacts_row_header, null);
	    		convertView.setTag(1);
	        }
	        
	        ((TextView)convertView.findViewById(R.id.contacts_header_text)).setText(((HalloAddressBookContactsSource.AlphabetizedHeader)item).letter);
       } 
        // An item of neither kind leaves convertView as it was passed in, possibly null.
        return convertView;
    }
}
