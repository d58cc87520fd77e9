/*
 * Lists the users who liked one world message, thirty at a time, using the adapter, footer and
 * paused flag inherited from ExploreSuggestedSupportFragment. The message travels in the
 * arguments; onCreate builds the replies source and image worker from it. onViewCreated sets the
 * title, asks for the first page and pauses image loading while the list flings. Later pages are
 * requested by the adapter when the last row is drawn, guarded by requestRunning and atEnd.
 */
package com.velvano.android.activities.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessageRepliesSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.PagedLikers;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;

public class LikersFragment extends ExploreSuggestedSupportFragment {
    
    protected static String PAGE_SIZE = "30";
    protected ViewSwitcher switcher;
    protected boolean atEnd = false;
    /**
     * Starts empty and is replaced by the next index of each page with a non-empty one.
     */
    protected String nextIndex = "";
    /**
     * Set by getView before a fetch and cleared in both outcomes of the callback, so only one page
     * is in flight from scrolling.
     */
    protected boolean requestRunning = false;
    protected HalloMessageRepliesSource repliesSource;
    protected HalloImageWorker iWork;
    protected WorldMessage rootMessage;
    
    public LikersFragment() {
    }

    public LikersFragment(WorldMessage rootMessage) {
        super();
        this.rootMessage = rootMessage;
    }
    
    /**
     * The message goes into the arguments because onCreate reads it from there, not from the
     * field.
     */
    public static LikersFragment createInstance(WorldMessage rootMessage) {
        LikersFragment frag = new LikersFragment(rootMessage);
        Bundle args = new Bundle();
        args.putParcelable("root", rootMessage);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootMessage = getArguments().getParcelable("root");
        // The source needs the activity, which the fragment has only once it is attached.
        repliesSource = new HalloMessageRepliesSource(rootMessage, HalloClientSession.currentSession(), getActivity());
        iWork = new HalloImageWorker(getActivity());

    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Puts the custom title layout in place before its title_text view is looked up and set.
        getActivity().getWindow().setFeatureInt(  
                Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications);
        TextView titleText = ((TextView)getActivity().findViewById(R.id.title_text));
        titleText.setText("Likers");
        sendRequest();
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.setPaused(true);
                } else {
                    adapter.setPaused(false);
                    adapter.notifyDataSetChanged();
                }
            }
            
        });
    }
    
    /**
     * On success, the page's users are appended to the adapter. A null or empty next index sets
     * atEnd. A failed call leaves nextIndex as it was, so the next draw of the last row retries
     * the same page.
     */
    public void sendRequest() {
        if (!atEnd) {
            repliesSource.loadLikers(nextIndex, PAGE_SIZE, new HalloClientCallback() {

                @Override
                protected void completed(boolean success, Object data,
                        Throwable ex) {
                    if (success) {
                        PagedLikers pagedLikers = (PagedLikers)data;
                        adapter.addUsers(pagedLikers.getResults());
                        if (pagedLikers.getCursor().getNextIndex() != null &&
                                !TextUtils.isEmpty(pagedLikers.getCursor().getNextIndex())) {
                            nextIndex = pagedLikers.getCursor().getNextIndex();
                        } else {
                            atEnd = true;
                        }
                    }
                    requestRunning = false;
                }});
        } else {
            // With all pages loaded, only the loading footer is removed.
            getListView().removeFooterView(loadingFooter);
        }
    }

    /**
     * Hook through which the inherited list gets this paging adapter.
     */
    @Override
    protected SubscriptionAdapter createAdapter() {
        return new SubscriberAdapter();
    }
    
    private class SubscriberAdapter extends SubscriptionAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Drawing the last row either starts the next page or, at the end, drops the loading
            // footer.
            if (position == getCount() - 1) {
                if (!atEnd) {
                    if (!requestRunning) {
                        requestRunning = true;
                        sendRequest();
                    }
                } else {
                    getListView().removeFooterView(loadingFooter);
                }
            }
            View v = null;
            // Reuses the recycled row when there is one, so its child views are found again below.
            if (convertView == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.world_search_user_row, parent, false);
            } else {
                v = convertView;
            }
            ImageView image = (ImageView) v.findViewById(R.id.world_subscription_image);
            TextView nameView = (TextView) v.findViewById(R.id.world_subscription_user);
            TextView usernameView = (TextView) v.findViewById(R.id.world_subscription_username);
            final User subscribedUser = getItem(position);
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping your own row does nothing; other users' rows open their profile.
                    if (!subscribedUser.equals(HalloClientSession.currentSession().getSessionUser())) {
                        Intent intent = new Intent(getActivity(), ProfileStandaloneActivity.class);
                        Bundle b = new Bundle();
                        b.putParcelable("user", subscribedUser);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                    
                }
            };
            v.setOnClickListener(clickListener);
            // While flinging, an image is shown only if the worker already holds its key.
            // Otherwise the view is cleared to transparent, so a recycled row does not keep the
            // previous user's picture.
            if (!paused) {
                iWork.loadImage(ImageUtils.getPathUrl(subscribedUser), image);
            } else {
                if (!iWork.hasKey(ImageUtils.getPathUrl(subscribedUser))) {
                    image.setImageResource(android.R.color.transparent);
                } else {
                    iWork.loadImage(ImageUtils.getPathUrl(subscribedUser), image);
                }
            }
            // Shows first and last name joined by a space, with the username on its own line.
            nameView.setText(String.format("%s %s", subscribedUser.getFirstName(), subscribedUser.getLastName()));
            usernameView.setText(subscribedUser.getUserName());
            return v;
        }
        
    }

}
