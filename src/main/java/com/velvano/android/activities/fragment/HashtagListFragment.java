/*
 * Shows a paged list of world messages for one hashtag. Pages come from the injected hashtag
 * provider and are appended to one shared WorldMessageCursor, which backs a CursorAdapter.
 * onViewCreated reads the tag, finds or creates the "support" helper fragment that binds each row,
 * sets up the footer, adapter and empty view, then asks for the first page. Later pages are
 * requested from the adapter's getView when the last row is drawn, guarded by runningCall and
 * atEnd, and each reply moves startIndex to the server's next index. Tapping a row opens
 * GroupedReplyListActivity with that message.
 */
package com.velvano.android.activities.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.world.FeedSupportFragment;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.activities.world.WorldMessageCursor;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloHashtagProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.PagedWorldMessages;
import com.velvano.entity.WorldMessage;

import roboguice.fragment.RoboListFragment;

public class HashtagListFragment extends RoboListFragment {

    protected View loadingFooter;
    /**
     * Passed to the provider as a string on every request, so each page asks for five messages.
     */
    public static final String PAGE_SIZE = "5";
    /**
     * Offset of the next page; starts at 0 and is replaced by the next index from each successful
     * reply.
     */
    protected Long startIndex = 0L;
    /**
     * Set in getView before a scroll-triggered fetch and cleared in both callbacks, so scrolling
     * starts at most one request at a time.
     */
    protected boolean runningCall = false;
    /**
     * Once set it is never cleared, so this fragment makes no more requests after it.
     */
    protected boolean atEnd = false;
    /**
     * Grows across pages; the adapter reads it and getCursor returns it.
     */
    protected WorldMessageCursor cursor = new WorldMessageCursor();
    protected FeedSupportFragment supportFragment;
    protected FeedAdapter adapter;
    protected View loadMoreFooter;
    protected ViewSwitcher switcher;
    @Inject protected HalloHashtagProvider hashtagProvider;
    protected String tag;
    
    public HashtagListFragment() {
    }

    /**
     * The tag is also put in the arguments because onViewCreated reads it from there, which keeps
     * it when the fragment is rebuilt through the no-argument constructor.
     */
    public HashtagListFragment(String tag) {
        super();
        this.tag = tag;
        Bundle args = new Bundle();
        args.putString("tag", tag);
        setArguments(args);
    }
    
    /**
     * Does nothing but drop the loading footer once atEnd is set; otherwise fetches one page
     * starting at startIndex.
     */
    protected void getMessages() {
        if (!atEnd) {
            hashtagProvider.getPagedTags(startIndex, PAGE_SIZE, tag, new HalloGenericCallback<PagedWorldMessages>() {

                @Override public void onSuccess(PagedWorldMessages data) {
                    // A reply with null results changes neither startIndex nor atEnd and only
                    // clears runningCall.
                    if (data.getResults() != null) {
                        cursor.addMessages(data.getResults());
                        cursor.setCursor(data.getCursor());
                        // The reply can arrive after the fragment has left its activity, when
                        // getListView would not be usable.
                        if (getActivity() != null) {
                            getListView().removeFooterView(loadingFooter);
                        }
                        // A next index of 0 marks the last page. For example, a reply with next
                        // index 10 sets startIndex to 10, while a reply with 0 sets atEnd.
                        if (data.getCursor().getNextIndex() != 0 && !atEnd) {
                            startIndex = data.getCursor().getNextIndex();
                        } else {
                            atEnd = true;
                        }
                    }
                    runningCall = false;
                }

                // Only the flag is cleared: startIndex and the footer stay, so the next draw of
                // the last row tries the same page again.
                @Override public void onFailure(APIError err, Throwable ex) {
                    runningCall = false;
                }});
        } else {
            if (getActivity() != null) {
                getListView().removeFooterView(loadingFooter);
            }
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from the arguments rather than the field so it works after the fragment is
        // recreated.
        tag = getArguments().getString("tag");
        FragmentManager fm = getFragmentManager();

        // Check to see if we have retained the worker fragment.
        supportFragment = (FeedSupportFragment)fm.findFragmentByTag("support");

        // If not retained (or first time running), we need to create it.
        if (supportFragment == null) {
            supportFragment = new FeedSupportFragment();
            // Tell it who it is working with.
            supportFragment.setTargetFragment(this, 0);

            // The helper must exist before rows are bound, since bindView hands all row binding to
            // it.
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(supportFragment, "support");
            ft.commit();
        }
        ListView listView = this.getListView();
        
        loadingFooter = creatingLoadingView();
        loadMoreFooter = getLoadMore();
        
        // Added before setListAdapter further down, because older platform ListViews accept
        // footers only before an adapter is set.
        listView.addFooterView(loadingFooter);
        
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new FeedAdapter(getActivity(), cursor);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While flinging, rows are bound with paused set to true. When scrolling stops,
                // notifyDataSetChanged rebinds the visible rows with paused false.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.setPaused(true);
                } else {
                    adapter.setPaused(false);
                    adapter.notifyDataSetChanged();
                }
            }
            
        });
        setListAdapter(adapter);

        View empty = createEmptyView();

        ((ViewGroup) getListView().getParent()).addView(empty);
        getListView().setEmptyView(empty);
        // Loads the first page; this call does not set runningCall.
        getMessages();
    }
    
    private View createEmptyView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.feed_empty_layout, null);
        switcher = (ViewSwitcher) v.findViewById(android.R.id.empty);
        return v;
    }
    
    private ListView getCurrentLV() {
        return this.getListView();
    }
    
    /**
     * Builds a footer that, when clicked, puts the loading footer in its place and fetches the
     * next page.
     */
    private View getLoadMore() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.feedfeed_list, null);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCurrentLV().removeFooterView(loadMoreFooter);
                getCurrentLV().addFooterView(loadingFooter);
                getMessages();
            }
            
        });
        return v;
    }


    
    private View creatingLoadingView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        return inflater.inflate(R.layout.world_message_loading_row, null);
    }
    

    
    /**
     * Adapter over the shared cursor. Its paused flag, set by the scroll listener, is passed to
     * every row bind.
     */
    private class FeedAdapter extends CursorAdapter {
        
        private boolean paused = false;
        
        public FeedAdapter(Context context, Cursor c) {
            super(context, c);
        }
        
        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Field values are set by the helper fragment; this method only attaches the click
            // handler.
            supportFragment.bindMessageViews(view, cursor, paused);
            WorldMessageCursor messageCursor = (WorldMessageCursor)cursor;
            View layout = view.findViewById(R.id.world_message_layout);
            // Column 10 holds the message object itself
            WorldMessage message = (WorldMessage) messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);
            // A new handler on each bind, because recycled rows must open the message they now
            // show.
            layout.setOnClickListener(new ClickHandler(message));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context); 
            View view = inflater.inflate(R.layout.world_reply_message_row, parent,
                    false);
            TextView snippet = (TextView)view.findViewById(R.id.world_message_snippet);
            snippet.setMovementMethod(LinkMovementMethod.getInstance());
            return view;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fires on the last row. With 5 messages, getCount is 5 and drawing position 4 starts
            // the next page. The footer is removed before it is added so it never appears twice.
            if ((position == getCount() - 1) && !atEnd && !runningCall) {
                getCurrentLV().removeFooterView(loadingFooter);
                getCurrentLV().addFooterView(loadingFooter);
                // Set before the call so a redraw of the same row while waiting does not start a
                // second request.
                runningCall = true;
                getMessages();
            }
            return super.getView(position, convertView, parent);
        }
        
    }
    
    public Cursor getCursor() {
        return cursor;
    }
    
    /**
     * Opens the reply list for the message it was built with.
     */
    private class ClickHandler implements View.OnClickListener {
        
        private WorldMessage parent;
        
        public ClickHandler(WorldMessage parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), GroupedReplyListActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("parent", parent);
            intent.putExtras(b);
            getActivity().startActivity(intent);
        }
        
    }
}
