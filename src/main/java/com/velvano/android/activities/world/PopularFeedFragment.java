/*
 * Shows a paged list of popular world messages, with pull-to-refresh and more pages loaded on
 * scroll. Each page of PAGE_SIZE messages comes from a popular-messages source and is appended to
 * one shared WorldMessageCursor. FeedAdapter renders the cursor's rows through a headless support
 * fragment. Drawing the last row starts getFeed, guarded by atEnd and runningCall. A pull starts
 * getFeedRefresh, which reloads from index 0 and advances feedGeneration so that older page loads
 * are dropped when they complete.
 */
package com.velvano.android.activities.world;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloPopularMessagesSource;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.WorldMessage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PopularFeedFragment extends ListFragment {
	/**
	 * Page size used by both the paged load and the refresh load.
	 */
	public static final Long PAGE_SIZE = 30L;
	
	protected int containerId;
	protected String clientAction;
	private FeedSupportFragment support;
	/**
	 * Offset of the next page to request; it is taken from the returned cursor's next index after
	 * each successful page.
	 */
	private Long startIndex = 0L;

	/**
	 * Advanced by each refresh so page loads started before it are ignored when they complete.
	 */
	private int feedGeneration = 0;
	
	/**
	 * One cursor backs the adapter for the fragment's whole life; loads append to it and a refresh
	 * resets it, then the adapter is notified.
	 */
	private WorldMessageCursor cursor = new WorldMessageCursor();
	
	private View loadingFooter;
	/**
	 * Set when the server reports a next index of 0; it blocks further page loads until a
	 * successful refresh clears it.
	 */
	private boolean atEnd = false;
	/**
	 * True while a load is in flight, so getView does not start a second one; every completion of
	 * either load clears it.
	 */
	private boolean runningCall = false;
	
	private FeedAdapter adapter;
	private PullToRefreshListView refresh;
	
	
  
  /**
   * Arguments are stored in a bundle so they survive fragment re-creation; onCreate reads them
   * back.
   */
  public static final PopularFeedFragment createInstance(int containerId, String clientAction) {
		PopularFeedFragment frag = new PopularFeedFragment();
		Bundle args = new Bundle();
		args.putInt("containerId", containerId);
		args.putString("clientAction", clientAction);
		frag.setArguments(args);
		return frag;
  }
  
  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   refresh = (PullToRefreshListView) inflater.inflate(R.layout.pull_to_refresh_standalone, null);
	   return refresh;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	Bundle args = getArguments();
  	containerId = args.getInt("containerId");
  	clientAction = args.getString("clientAction");
  	    
    FragmentManager fm = getFragmentManager();
    // The support fragment is found by tag first, so a re-created fragment reuses the existing one
    // instead of adding another under the same tag.
    support = (FeedSupportFragment)fm.findFragmentByTag("support");
    if (support == null) {
      support = new FeedSupportFragment();
      support.setTargetFragment(this, 0);
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(support, "support");
      ft.commit();
    }
  }

	protected void getFeed() {
		if(!atEnd){
			// The generation at request time; the callback compares it with the current one.
			final int generation = feedGeneration;
			final HalloPopularMessagesSource source =
						new HalloPopularMessagesSource(
							HalloClientSession.currentSession(), getActivity().getBaseContext());
				source.loadRecentMessages(startIndex, PAGE_SIZE, new HalloClientCallback() {
					@Override
					protected void completed(boolean success, Object data, Throwable ex) {
						// getListView needs the fragment's view, so the loading footer is removed
						// only while the view exists.
						if(getView() != null) {
							getListView().removeFooterView(loadingFooter);
						}
						// Stale load: one started at generation 0 that finishes after a refresh
						// raised it to 1 leaves the cursor unchanged but still clears runningCall.
						if(generation != feedGeneration) {
							runningCall = false;
							return;
						}
						if(success) {
							PagedFeed feed = (PagedFeed)data;
							// A null result list changes nothing but runningCall, the same as a
							// failed call.
							if(feed.getResults() != null) {
								cursor.addMessages(feed.getResults());
								cursor.setCursor(feed.getCursor());
								adapter.notifyDataSetChanged();
								// Example: a page whose cursor reports next index 30 sets
								// startIndex to 30; a later page reporting 0 marks the end.
								if(feed.getCursor().getNextIndex()!=0){
									startIndex=feed.getCursor().getNextIndex();
								}else{
									atEnd = true;
								}
							}
						}
						runningCall = false;
					}
				});
		}else {
			// At the end, the footer that getView just added is removed and no request is made.
			getListView().removeFooterView(loadingFooter);
		}
	}
	
	
	protected void getFeedRefresh() {
			// Incremented before the request, so any page load already in flight is discarded when
			// it completes.
			feedGeneration++;
			final HalloPopularMessagesSource source =
						new HalloPopularMessagesSource(
							 HalloClientSession.currentSession(), getActivity().getBaseContext());
				source.loadRecentMessages(0L, PAGE_SIZE, new HalloClientCallback() {
				@Override
				protected void completed(boolean success, Object data, Throwable ex) {
					if(success) {
						PagedFeed feed = (PagedFeed)data;
						if(feed.getResults() != null) {
							// The reset happens only on a successful, non-null result, so a failed
							// refresh keeps the current list and paging position.
							cursor.reset();
							startIndex = 0L;
							atEnd = false;
							cursor.addMessages(feed.getResults());
							cursor.setCursor(feed.getCursor());
							adapter.notifyDataSetChanged();
							if(feed.getCursor().getNextIndex()!=0){
								startIndex=feed.getCursor().getNextIndex();
							}else {
								atEnd = true;
							}
						}
					}
					// The pull indicator is stopped on every completion, success or failure.
					refresh.onRefreshComplete();
					runningCall = false;
				}
			});
	}
	
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
  	super.onActivityCreated(savedInstanceState);
    
  		ListView listView = getListView();

  		loadingFooter = creatingLoadingView();
  		listView.addFooterView(loadingFooter);
  		listView.setDivider(null);
  		listView.setDividerHeight(0);
  		adapter = new FeedAdapter(getActivity(), cursor);
  		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
  			@Override
  			public void onScroll(AbsListView view,
  					int firstVisibleItem, int visibleItemCount,
  					int totalItemCount) {
  				
  			}
  			
  			@Override
  			public void onScrollStateChanged(AbsListView view,
  					int scrollState) {
  				// While flinging, rows bind with paused set. When the fling ends, paused is
  				// cleared and notifyDataSetChanged rebinds the visible rows.
  				if (scrollState == SCROLL_STATE_FLING) {
  					adapter.setPaused(true);
  				} else {
  					adapter.setPaused(false);
  					adapter.notifyDataSetChanged();
  				}
  			}
  		});
  		setListAdapter(adapter);
  		
  		
    refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getFeedRefresh();
				// runningCall is set so scrolling to the last row during a refresh starts no page
				// load; the refresh callback clears it again.
				runningCall = true;
			}
  		});
    
  		// Initial page load, after the footer and adapter are in place.
  		getFeed();
  }
  
  
	public Cursor getCursor() {
    return cursor;
  }

  /**
   * Binds cursor rows to message views and triggers the next page load when the last row is
   * requested.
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
	  	// The support fragment fills the row from the cursor's current position; the pause flag is
	  	// passed on to it.
	  	support.bindMessageViews(view, cursor, paused);
	  	final WorldMessageCursor messageCursor = (WorldMessageCursor)cursor;
	  	final View layout = view.findViewById(R.id.world_message_layout);
	  	// column 10 holds the message object itself
	  	final WorldMessage message = (WorldMessage) messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);
	  	layout.setOnClickListener(new ClickHandler(message));
	  	
	  }

	  
	  @Override
	  public View newView(Context context, Cursor cursor, ViewGroup root) {
	  	View view = LayoutInflater.from(context).inflate(R.layout.world_reply_message_row, root, false);
	  	TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);
	  	// Lets links inside the snippet text respond to taps.
	  	snippet.setMovementMethod(LinkMovementMethod.getInstance());
	  	
	  	return view;
	  	
	  }
	  
	  @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	  	// Example: with 30 rows loaded, requesting position 29 shows the loading footer and
	  	// fetches from startIndex, which is 30 after the first page.
	  	if(position == getCount()-1 && atEnd==false && runningCall == false){
	  		getCurrentLV().addFooterView(loadingFooter);
	  		runningCall = true;
	  		getFeed();
	  	}
			
	  	return super.getView(position, convertView, parent);
	  }
	  
	}
	
  private ListView getCurrentLV(){
  		return getListView();
  }
  
  private View creatingLoadingView(){
  	return getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
  }
	
	  /**
	   * Opens the reply list for the message, passed as the "parent" parcelable extra.
	   */
	  private class ClickHandler implements View.OnClickListener{
			private WorldMessage parent;
			
			public ClickHandler(WorldMessage parent) {
				this.parent = parent;
			}
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GroupedReplyListActivity.class);
				Bundle b =  new Bundle();
				b.putParcelable("parent", parent);
				intent.putExtras(b);
				getActivity().startActivity(intent);	
			}
	  }
}
