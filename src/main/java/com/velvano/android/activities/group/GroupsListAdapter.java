/*
 * Shows groups as rows with name, member count and a strip of member pictures, and also serves as
 * the response handler for group downloads and as a Filterable for name search. fullGroupList
 * holds every group and viewedGroupList holds what the rows show; setGroups points both at the
 * same list, while the filter swaps only the viewed one. A failed download posts the adapter
 * itself to its Handler, whose run shows a toast.
 */
package com.velvano.android.activities.group;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.HalloClientResponseHandler;
import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.Group;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.List;

public class GroupsListAdapter extends BaseAdapter
    implements Filterable, HalloClientResponseHandler<List<Group>>, Runnable {
    private final Context context;
    /**
     * Bound to the thread that constructs the adapter; onFailure posts here so the toast runs on
     * that thread even if the failure is reported elsewhere.
     */
    private final Handler handler = new Handler();
    private List<Group> fullGroupList;
    private List<Group> viewedGroupList;
    private HalloImageWorker iWork;

    public GroupsListAdapter(Context context, List<Group> groupList) {
        this.context = context;
        this.fullGroupList = groupList;
        // Both fields refer to the same list until a filter publishes a different one.
        this.viewedGroupList = fullGroupList;

        this.iWork = new HalloImageWorker(context);
    }

    @Override
    public void onSuccess(List<Group> responseObject) {
        // Called directly rather than through the handler, so notifyDataSetChanged runs on
        // whichever thread delivers the response.
        setGroups(responseObject);
    }

    @Override
    public void onFailure(Throwable cause) {
        handler.post(this);
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(context, "Unable to download groups", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void setGroups(List<Group> groups) {
        this.fullGroupList = groups;
        this.viewedGroupList = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return viewedGroupList.size();
    }

    @Override
    public Group getItem(int position) {
        return viewedGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the viewed list, so the same group gets a different id once a
        // filter is applied.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Group lobby = getItem(position);

        View view = convertView;
        // A recycled row keeps its old contents, which is why the date is cleared and the icon
        // layout emptied below before new pictures are added.
        if (convertView == null) {
            LayoutInflater inflaterService = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            view = inflaterService.inflate(R.layout.groups_row, null);
        }

        TextView name = (TextView) view.findViewById(R.id.group_row_name);
        TextView date = (TextView) view.findViewById(R.id.group_row_date);
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.group_row_icons_layout);

        List<User> allusers = lobby.getMembers();
        String groupname = lobby.getName();
        int nusers = allusers.size();

        // For example, a group named Team with 3 members shows "Team (3)".
        name.setText(String.format("%s (%d)", groupname, nusers));
        date.setText(null);

        /*
         * Go through all the members and load each one's picture
         */
        layout.removeAllViews();
        for (int i = 0; i < nusers; i++) {
            ImageView everyone = new ImageView(context);
            everyone.setAdjustViewBounds(true);
            User user = allusers.get(i);
            iWork.loadImage(ImageUtils.getPathUrl(user), everyone);

            // The 30 width and 7 right margin are raw pixels, since LayoutParams values are not
            // scaled for screen density.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(30,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.rightMargin = 7;
            layout.addView(everyone, lparams);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return new GroupsFilter();
    }

    private class GroupsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (TextUtils.isEmpty(constraint)) {
                // A null or empty constraint restores the full list; if the viewed list is already
                // that same object, publishResults skips the refresh.
                results.values = fullGroupList;
            } else {
                // perform the filter

                List<Group> filteredList = new ArrayList<Group>();
                for (Group user : fullGroupList) {
                    String name = user.getName();
                    name = name.toLowerCase();
                    // Lowercased on every iteration, and the match is a substring anywhere in the
                    // name: "ten" matches "Tennis Club" because "tennis club" contains it.
                    constraint = constraint.toString().toLowerCase();

                    if (TextUtils.indexOf(name, constraint) >= 0) {
                        filteredList.add(user);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Compares references, not contents, so publishing the list object already shown
            // triggers no refresh.
            if (viewedGroupList != results.values) {
                viewedGroupList = (List<Group>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
