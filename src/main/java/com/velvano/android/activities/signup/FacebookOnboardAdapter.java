/*
 * Adapts a list of FacebookOnboardUser objects to rows showing a name, a square profile picture
 * and a check box. The checked state lives on each user object, so rebuilt or recycled rows show
 * the right state. checkAllButton and getCheckedUsers work on arr, the same list that ArrayAdapter
 * holds and that add appends to.
 */
package com.velvano.android.activities.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FacebookOnboardAdapter extends ArrayAdapter<FacebookOnboardUser> {
    private List<FacebookOnboardUser> arr;
    private HalloImageWorker iWork;



    public FacebookOnboardAdapter(Context context, int textViewResourceId, List<FacebookOnboardUser> objects) {
            super(context,textViewResourceId,objects);
            arr = objects;
            iWork = new HalloImageWorker(context);
    }


    /**
     * Each add may itself refresh the list; the final notifyDataSetChanged refreshes once more
     * after the whole batch.
     */
    public void addAll(Collection<? extends FacebookOnboardUser> collection){
            for(FacebookOnboardUser u : collection){
                    add(u);
            }

            notifyDataSetChanged();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
            // If we weren't given a view, inflate one
            if(convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.facebook_invite_row, null);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.contact_name);
            ImageView iv = (ImageView) convertView.findViewById(R.id.contact_photo);

            tv.setText(getItem(position).getName());

            // The user id is placed in the Graph picture path, so id 42 gives the path
            // /42/picture?type=square.
            String address = "http://graph.facebook.com/" + getItem(position).getId() + "/picture?type=square";

            iWork.loadImage(address, iv);

            final CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.checked_onboard_box);
            // A recycled row can carry another user's check, so the state is reset from the model.
            ctv.setChecked(getItem(position).isChecked());
            // Listeners are set again on every bind so they capture this row's position; both the
            // box and the whole row toggle the same user.
            ctv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            ctv.toggle();
                            getItem(position).setChecked(ctv.isChecked());
                    }
            });
            
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ctv.toggle();
                    getItem(position).setChecked(ctv.isChecked());
                }
            });
            
            return convertView;
    }

    public void checkAllButton(boolean state){
            for(FacebookOnboardUser u : arr){
                    u.setChecked(state);
            }

            // Refreshing redraws the visible rows so their boxes match the new state.
            notifyDataSetChanged();
    }

    /**
     * Returns the ids of checked users in list order, or an empty list when none are checked.
     */
    public ArrayList<Long> getCheckedUsers(){
            ArrayList<Long> arrList = new ArrayList<Long>();

            for(FacebookOnboardUser u : arr){
                    if(u.isChecked()){
                            arrList.add(u.getId());
                    }
            }

            return arrList;

    }

}
