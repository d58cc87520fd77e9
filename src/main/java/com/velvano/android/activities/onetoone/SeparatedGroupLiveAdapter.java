/*
 * Lists groups. Each row shows the group name with a member-count badge and pictures of up to a
 * configured number of members. setListData replaces the group list and, when a switcher has been
 * set through setEmpty, shows or hides it to match whether the list is empty. getView inflates a
 * new row for every position and fills that row's picture strip from the member list. Tapping a
 * row opens the group screen, passing the group and a new group conversation in the intent.
 */
package com.velvano.android.activities.onetoone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.widgets.TextDrawable;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.List;

public class SeparatedGroupLiveAdapter extends BaseAdapter{
	/**
	 * Held by reference from the last setListData call, not copied.
	 */
	protected ArrayList<Group> listData;
	protected Activity activity;
	protected Context context;
	protected LayoutInflater inflater;
	
	/**
	 * Empty-list view supplied by the owner; stays null until setEmpty is called.
	 */
	protected ViewSwitcher empty;
    private HalloImageWorker iWork;

	public SeparatedGroupLiveAdapter(Activity act, Context ctx) {
		listData = new ArrayList<Group>();
		context = ctx;
    	activity = act;
		inflater = LayoutInflater.from(ctx);
		iWork = new HalloImageWorker(ctx);
	}
	public int getCount() {
		return listData != null ? listData.size() : 0;
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setEmpty (ViewSwitcher emptyView) {
		empty = emptyView;
	}
	
	public void setListData(Object d) {
        // The caller's list is stored as is, so changes made to it later show up at the next
        // redraw.
        listData = (ArrayList<Group>)d;
        
        if (empty != null) {
        	// An empty list shows the switcher and advances it from its first view once, and a
        	// non-empty list hides it. Nothing changes when no switcher is set.
        	if (listData.isEmpty ()) {
        		empty.setVisibility (View.VISIBLE);
        		if (empty.getDisplayedChild () == 0)
        			empty.showNext ();
        	} else
        		empty.setVisibility (View.GONE);
        }
        
        notifyDataSetChanged();
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		final Group item =listData.get(position);
		// convertView is not used, so each call inflates a new row and binds it from scratch.
		View v = inflater.inflate(R.layout.contacts_group_row, null);
        // Set group name
		TextView group_name = (TextView)v.findViewById(R.id.contacts_group_name);		
		
        // Set group icons
        ViewGroup groupIcons = (ViewGroup)v.findViewById(R.id.contacts_group_member_icons);
        List<User> members = item.getMembers();
        String name = item.getName();
        int count = members.size();
        
        group_name.setText(name);
        
        Resources res = context.getResources();
        Drawable[] compoundDrawables = group_name.getCompoundDrawables();
        if (compoundDrawables[2] == null) {
        	// Index 2 is the right-hand drawable that holds the member count.
	        Drawable memberIcon = res.getDrawable(R.drawable.groupicon);
	        // The first time the name view has no right-hand drawable, a group icon goes on the
	        // left and a TextDrawable with the count, such as "(5)", goes on the right. After that
	        // only the text of the existing TextDrawable changes.
	        TextDrawable countText = new TextDrawable(group_name);
	        countText.setText(String.format("(%d)", count));
	        
	        group_name.setCompoundDrawablesWithIntrinsicBounds(memberIcon, null, countText, null);
        }
        else {
        	// Relies on the right-hand drawable being the TextDrawable set by the branch above.
        	TextDrawable countText = ((TextDrawable)compoundDrawables[2]);
        	countText.setText(String.format("(%d)", count));
        }
        
        int maxGroupMembers =  res.getInteger(R.integer.max_displayed_members);

        // Example: a group of 7 members with a configured maximum of 4 shows pictures of the first
        // 4 members only.
        int membersToDisplay = Math.min(count, maxGroupMembers);
        for(int i = 0; i < membersToDisplay; ++i){
        	ImageView image;
        	// Children are filled in order: when i equals the current child count a new ImageView
        	// is appended, otherwise the child already at i is reused.
        	if (i == groupIcons.getChildCount()){
        		image = new ImageView(context);
        		image.setAdjustViewBounds(true);
        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        										                             LinearLayout.LayoutParams.WRAP_CONTENT);
        		lp.rightMargin = res.getDimensionPixelOffset(R.dimen.conv_group_member_icons_margin);
        		lp.height = 44;	
        		lp.width = 44;
        		groupIcons.addView(image, lp);
        	}else{
        		image = (ImageView)groupIcons.getChildAt(i);
        	}
        	User member = members.get(i);
			// The picture loads through the image worker into its ImageView, so the row returns
			// before the image appears.
			iWork.loadImage(ImageUtils.getPathUrl(member), image);
        }
        
        // Remove extra children
        int viewCount = groupIcons.getChildCount();
        int extraViews = viewCount - count;
        if(extraViews > 0){
        	groupIcons.removeViews(count, extraViews);
        }
        
        v.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Conversation<Group> conv = new GroupConversation();
	        	item.setMemberCount (item.getMembers().size());	// Puts to Bundle, make sure members size set
	        	conv.setRecipient (item);
				Bundle b = new Bundle ();
				// Both the group and a conversation whose recipient is that group go into the
				// extras, under "group" and "conversation".
				b.putParcelable ("group", item);
				b.putParcelable ("conversation", conv);
				Intent convIntent = new Intent(SeparatedGroupLiveAdapter.this.context, GroupTabsActivity.class);
				convIntent.putExtras(b);
				activity.startActivity(convIntent);	
				
	        }
        });	
        
        return v;
	}
}
