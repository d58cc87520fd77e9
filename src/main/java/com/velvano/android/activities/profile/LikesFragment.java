/*
 * Shows a paged list of messages that a given user has liked. onCreate reads the user from the
 * arguments, attaches a headless FeedSupportFragment under the tag "support" if none exists yet,
 * and requests the first page. The load callback appends each page to the shared
 * WorldMessageCursor, advances startIndex and steps the empty view's switcher. The callback uses
 * the switcher and adapter, which are only set in onViewCreated, so the response must arrive after
 * the view is built. Rows are bound through the support fragment, and tapping one opens the reply
 * list for that message.
 */
package com.velvano.android.activities.profile;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.world.FeedSupportFragment;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.activities.world.WorldMessageCursor;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloLikedMessagesSource;
import com.velvano.entity.PagedMessageLikes;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import roboguice.fragment.RoboListFragment;

public class LikesFragment extends RoboListFragment {
    /**
     * Number of messages asked for in each loadLikedMessages call.
     */
    public static final Long PAGE_SIZE = 30L;
    /**
     * Offset of the next page to load; it starts at 0 and is replaced by the server cursor's next
     * index after each successful load.
     */
    private Long startIndex = 0L;
    private FeedSupportFragment support;
    /**
     * Single cursor that the adapter reads from; pages are added to it, not swapped in.
     */
    private WorldMessageCursor cursor = new WorldMessageCursor();
    private FeedAdapter adapter;
    private PullToRefreshListView refresh;
    private View loadingFooter;
    /**
     * Set by createEmptyView; the load callback calls showNext on it once per finished request.
     */
    private ViewSwitcher switcher;
    private User user;

    protected String clientAction;
    protected int containerId;

    /**
     * Only "user" is put in the arguments, so in onCreate containerId falls back to 0 and
     * clientAction to null.
     */
    public static final LikesFragment createInstance(User user) {
        LikesFragment frag = new LikesFragment();
        Bundle args = new Bundle();

        args.putParcelable("user", user);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        this.containerId = args.getInt("containerId");
        this.clientAction = args.getString("clientAction");

        user = (User)args.getParcelable("user");

        FragmentManager fm = this.getFragmentManager();

        // The existing support fragment is looked up by tag first, so re-creating the fragment
        // does not add a second one.
        support = (FeedSupportFragment)fm.findFragmentByTag("support");

        if (support == null) {
            support = new FeedSupportFragment();

            support.setTargetFragment(this, 0);

            FragmentTransaction ft = fm.beginTransaction();

            ft.add(support, "support");

            ft.commit();
        }

        // The first page is requested before any view exists; later pages reuse startIndex.
        getFeed(); 
    }

    protected void getFeed() {
        // A new source is built on every call, using whatever session is current at that moment.
        HalloLikedMessagesSource source = new HalloLikedMessagesSource(user, HalloClientSession.currentSession(), getActivity().getBaseContext());

        source.loadLikedMessages(startIndex, PAGE_SIZE, new HalloClientCallback() {

            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                
                // A null activity means the fragment was detached before the response came back,
                // so the result is dropped.
                if (getActivity() != null) {
                    // This runs before the success check, so a failed load also advances the
                    // switcher.
                    switcher.showNext();

                    if (success) {          
                        PagedMessageLikes feed = (PagedMessageLikes) data;
                        
                        // If results are null, the cursor and startIndex stay as they were.
                        // Example: starting from 0 with 30 results, the rows are appended and
                        // startIndex takes the cursor's next index.
                        if(feed.getResults() != null) {
                            cursor.addLikeMessages(feed.getResults()); 
                            cursor.setCursor(feed.getCursor());
                            adapter.notifyDataSetChanged();
                            startIndex = feed.getCursor().getNextIndex();
                        } 
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
        loadingFooter = creatingLoadingView();
        adapter = new FeedAdapter(getActivity(), cursor);
       
        // Pause image loading while the list is flinging
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling pauses image binding. Any other state resumes it and notifies the
                // adapter so the visible rows are bound again with images.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.setPaused(true);
                } else {
                    adapter.setPaused(false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        setListAdapter(adapter);
        
        View empty = this.createEmptyView();
        
        ((ViewGroup) getListView().getParent()).addView(empty);
        getListView().setEmptyView(empty);
    }

    /**
     * Besides building the view, this assigns the switcher field that getFeed's callback depends
     * on.
     */
    private View createEmptyView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.subs_like_list, null);

        switcher = (ViewSwitcher) v.findViewById(android.R.id.empty);
        
        ImageView iv = (ImageView) v.findViewById(R.id.conv_empty_message);
        
        // The session user sees the "own likes" empty image; any other user, compared with
        // User.equals, gets the alternate one.
        if (user.equals(HalloClientSession.currentSession().getSessionUser())) {
            iv.setImageResource(R.drawable.emptylikes);
        } else {
            iv.setImageResource(R.drawable.otheremtylikes);
        }

        return v; 
    }

    private View creatingLoadingView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
        return view;
    }

    public Cursor getCursor() {
        return cursor;
    }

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
            // Shared message fields are filled in by the support fragment, which also receives the
            // paused flag.
            support.bindMessageViews(view, cursor, paused);
            
            WorldMessageCursor messageCursor = ((WorldMessageCursor) cursor);
            
            View layout = view.findViewById(R.id.world_message_layout);
            
            // Column 10 holds the message object
            WorldMessage message = (WorldMessage)messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);

            layout.setOnClickListener(new ClickHandler(message));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup root) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.world_reply_message_row, root, false);

            TextView snippet = (TextView)view.findViewById(R.id.world_message_snippet);

            // This makes links in the snippet text clickable.
            snippet.setMovementMethod(LinkMovementMethod.getInstance());

            return view;
        }
    }
    
    private class ClickHandler implements View.OnClickListener {
        private WorldMessage parent;

        public ClickHandler(WorldMessage parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), GroupedReplyListActivity.class);
            Bundle b = new Bundle();
            
            // The clicked message is passed as "parent" for the reply list screen.
            b.putParcelable("parent", parent);
            intent.putExtras(b);
            getActivity().startActivity(intent);
        }
    }
}
