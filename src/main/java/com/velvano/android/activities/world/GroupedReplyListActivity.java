/*
 * Shows a message thread in a single ListView: the message's ancestors and the message itself
 * first, then its replies fetched page by page. onCreate builds the adapter and reply source and
 * starts the ancestry request. That request's callback fills the adapter's root and parents,
 * attaches the adapter and starts the first reply page. Later pages are requested from the
 * adapter's getView when the last row is bound. The reply callbacks share the cursor, end and
 * in-flight flags with getView, and a sort change through the dialog clears the replies, resets
 * those cursors and bumps a generation counter so late callbacks from the old order are dropped.
 */
package com.velvano.android.activities.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessageRepliesSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.PagedLikers;
import com.velvano.entity.PagedWorldReplies;
import com.velvano.entity.WorldMessage;

import java.util.Collections;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * the view seen by the user is a list view with message objects crafted to look
 * like a threaded conversation: the ancestors of the message first, then its replies,
 * loaded page by page as the list is scrolled.
 */
public class GroupedReplyListActivity extends RoboFragmentActivity{

    /**
     * Subclass defined at the end of the file whose getView also triggers the next page load; it
     * is created in onCreate but only attached to the list by the ancestry callback.
     */
    protected EndlessReplyListAdapter adapter;

    /**
     * Created once in onCreate from the message passed as the "parent" extra, and not recreated
     * when rootMessage is later replaced by the ancestry result.
     */
    protected HalloMessageRepliesSource repliesSource;

    /**
     * Passed only to the adapter; the ancestry, likers and reply requests go through repliesSource
     * instead.
     */
    protected HalloWorldMessagesSource wSource;

    /**
     * Registered under the tag "support" in the fragment manager, so a recreated activity finds
     * and reuses the existing instance instead of adding a second one.
     */
    protected FeedSupportFragment support;

    /**
     * Footer inflated from the loading row layout; it is added when a reply request starts and
     * removed by every reply callback of the current generation.
     */
    protected View loadingFooter;

    /**
     * Blank footer kept only when the thread has parents and the first reply page leaves at most
     * three replies; otherwise it is removed.
     */
    protected View emptyFooter;

    /**
     * Starts as the intent's "parent" extra and is replaced by the last element of the reversed
     * ancestry list once that request succeeds.
     */
    protected WorldMessage rootMessage;
    /**
     * Cursor for the string-indexed pages (grouped and newest); "" asks for the first page, and
     * each successful page stores the returned next index.
     */
    protected String nextIndexString;
    /**
     * Cursor for the long-indexed page request; 0 is the start value, and a returned 0 or null
     * marks the end.
     */
    protected Long nextIndexLong;

    /**
     * Set when a page comes back with no next index (or, in the newest loaders, with null
     * results); getView then stops requesting more, and only clearForSort resets it.
     */
    protected boolean atEnd;

    /**
     * True while a reply request is in flight, so getView doesn't start a second one. Every current
     * reply callback clears it, on failure too.
     */
    protected boolean runningCall;

    /**
     * Chooses which request loadReplies makes: true for grouped pages, false for newest pages by
     * string cursor; dialog item 0 maps to true.
     */
    protected boolean loadGrouped = true;

    /**
     * True until the first reply callback that finds parents in the adapter; that callback
     * positions the list and may drop the empty footer, and nothing shown sets it back.
     */
    protected boolean firstLoad = true;

    /**
     * Bumped by clearForSort, so reply callbacks from a request made before a sort change are ignored.
     */
    protected int sortGeneration;

    /**
     * Number of replies asked for per request by all three reply loaders.
     */
    protected static final long PAGE_SIZE = 30l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, because the platform rejects
        // window feature requests once content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        rootMessage = getIntent().getExtras().getParcelable("parent");
        // RoboGuice injects the @InjectView listView when content is set, so listView can only be
        // used after this line.
        setContentView(R.layout.world_reply_list_layout);
        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_logo_only);
        wSource = new HalloWorldMessagesSource(HalloClientSession.currentSession(), getBaseContext());
        //initialize the loader
        FragmentManager fm = getSupportFragmentManager();
        // Look the fragment up first so a recreated activity reuses the one the fragment manager
        // already holds.
        support = (FeedSupportFragment)fm.findFragmentByTag("support");
        if(support == null)
        {
            support = new FeedSupportFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(support, "support");
            ft.commit();
        }

        // Pauses the adapter during flings; see scrollListener.
        listView.setOnScrollListener(scrollListener);
        
        adapter = new EndlessReplyListAdapter(this,support,wSource);
        
        repliesSource = new HalloMessageRepliesSource(rootMessage, HalloClientSession.currentSession(), getBaseContext());
        loadingFooter = createLoadingView();
        // Reset paging state: the first reply request starts from cursor "" or 0, with no request
        // marked in flight.
        atEnd = false;
        runningCall = false;
        nextIndexLong = 0l;
        nextIndexString = "";
        
        //workaround for list jumping
        emptyFooter= getLayoutInflater().inflate(R.layout.empty_footer_view, null);
        
        // Replies are not requested here; the ancestry callback starts them once the root and
        // parents are in the adapter.
        loadSkinnyAncestry();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
    }
    
    /**
     * Single entry point used by the ancestry callback, the sort dialog and getView; each caller
     * sets runningCall first, and the chosen loader's callback clears it.
     */
    protected void loadReplies() {
    	if (loadGrouped) {
    		loadGroupedReplies();
    	} else {
    		loadSkinnyNewestReplies();
    	}
    }
    
    /**
     * Requests the next grouped page from nextIndexString, and does nothing once atEnd is set.
     */
    protected void loadGroupedReplies() {
    	if (!atEnd) {
    		// The captured generation lets the callback spot a sort change made while this request
    		// was in flight: a request sent at 2, a dialog pick bumps the counter to 3, and the
    		// callback returns at once, leaving the flags to the newer request.
    		final int generation = sortGeneration;
    		repliesSource.loadSkinnyGroupedReplies(nextIndexString, PAGE_SIZE, new HalloClientCallback() {
                @Override
                protected void completed(boolean success, Object data, Throwable ex) {
                    if (generation != sortGeneration) return;
                    if (success && data!= null) {
                        PagedWorldReplies pagedWorldReplies = (PagedWorldReplies)data;
                        adapter.addReplies(pagedWorldReplies.getResults());
                        // A missing or empty next index marks the last page; otherwise the
                        // returned index becomes the cursor for the next scroll-triggered request.
                        if (pagedWorldReplies.getCursor().getNextIndex() == null ||
                                TextUtils.isEmpty(pagedWorldReplies.getCursor().getNextIndex()))  {
                            atEnd = true;
                        } else  {
                            nextIndexString = pagedWorldReplies.getCursor().getNextIndex();
                        }
                    }
                    // Runs after a failed request too; with 2 parents it scrolls so row 2 sits 80
                    // pixels below the top, and the empty footer is dropped only when more than
                    // three replies exist.
                    if (firstLoad && adapter.getParentsSize() > 0){
                        //remove the empty footer
                        if (adapter.getRepliesSize() > 3)
                        	listView.removeFooterView(emptyFooter);
                        //new messages -- select a special item
                        listView.setSelectionFromTop(adapter.getParentsSize(), 80);
                        firstLoad = false;
                    }
                    // Cleared on success and failure alike; on failure atEnd stays false, so
                    // binding the last row again can retry the same cursor.
                    runningCall = false;
                    listView.removeFooterView(loadingFooter);
                }
            });
    	}
    }
    
    /**
     * Long-cursor variant of the newest-replies loader; a null result list, a null next index or a
     * next index of 0 each end paging.
     */
    protected void loadNewestReplies()
    {
        final int generation = sortGeneration;
        repliesSource.loadRepliesIndexedLong(nextIndexLong, PAGE_SIZE, new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (generation != sortGeneration) return;
                if (success && data!= null) {
                    @SuppressWarnings("unchecked")
                    PagedFeed pagedFeed = (PagedFeed)data;
                    if (pagedFeed.getResults() != null) {
                        adapter.addReplies(pagedFeed.getResults());
                        if (pagedFeed.getCursor().getNextIndex() == null ||
                                pagedFeed.getCursor().getNextIndex() == 0l) {
                            atEnd = true;
                        } else  {
                            nextIndexLong = pagedFeed.getCursor().getNextIndex();
                        }
                    } else {
                        atEnd = true;
                    }
                }
                if (firstLoad && adapter.getParentsSize() > 0){
                    if (adapter.getRepliesSize() > 3)
                        //remove the empty footer
                        listView.removeFooterView(emptyFooter);
                    //new messages -- select a special item
                    listView.setSelectionFromTop(adapter.getParentsSize(), 80);
                    firstLoad = false;
                }
                runningCall = false;
                listView.removeFooterView(loadingFooter);
            }
        });


    }
    
    /**
     * Newest-first page by string cursor, the loader loadReplies uses when loadGrouped is false;
     * unlike the grouped loader, a page with null results also sets atEnd.
     */
    protected void loadSkinnyNewestReplies()
    {
        final int generation = sortGeneration;
        repliesSource.loadSkinnyRepliesStringIndex(nextIndexString, PAGE_SIZE, new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (generation != sortGeneration) return;
                if (success && data!= null) {
                    PagedWorldReplies pagedFeed = (PagedWorldReplies)data;
                    if (pagedFeed.getResults() != null) {
                        adapter.addReplies(pagedFeed.getResults());
                        if (pagedFeed.getCursor().getNextIndex() == null ||
                                TextUtils.isEmpty(pagedFeed.getCursor().getNextIndex())) {
                            atEnd = true;
                        } else  {
                            nextIndexString = pagedFeed.getCursor().getNextIndex();
                        }
                    } else {
                        atEnd = true;
                    }
                }
                if (firstLoad && adapter.getParentsSize() > 0){
                    if (adapter.getRepliesSize() > 3)
                    	listView.removeFooterView(emptyFooter);
                    //new messages -- select a special item
                    listView.setSelectionFromTop(adapter.getParentsSize(), 80);
                    firstLoad = false;
                }
                runningCall = false;
                listView.removeFooterView(loadingFooter);
            }
        });


    }
    
    /**
     * Shows a single-choice dialog with the current mode preselected; picking either item, even
     * the current one, clears the replies and reloads from the first page.
     */
    public void toggleSort() {
    	int selectedChoice = (loadGrouped)? 0 : 1;
    	final CharSequence[] items = { "Replied to", "Most Recent"};
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Sort replies by");
    	builder.setSingleChoiceItems(items, selectedChoice, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialogInterface, int item) {
    	        // Item 0 is "Replied to" and maps to grouped loading; item 1 maps to newest.
    	        if (item == 0) loadGrouped = true;
    	        else loadGrouped = false;
    	        // Clearing must come before loading: the cursors and atEnd are reset and the
    	        // generation bumped before the new request captures it, otherwise the new callback
    	        // would be ignored or would page from the old cursor.
    	        clearForSort();
    	        // Marked in flight so getView cannot start a second request while the cleared list
    	        // rebinds.
    	        runningCall = true;
    	        loadReplies();
    	        dialogInterface.dismiss();
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * Resets paging so the next request starts from "" or 0 again; runningCall and firstLoad are
     * left to the callers.
     */
    protected void clearForSort() {
    	adapter.clearReplies();
    	sortGeneration++;
    	atEnd = false;
    	nextIndexLong = 0l;
    	nextIndexString = "";
    }
    
    /**
     * Counterpart of loadSkinnyAncestry that uses repliesSource.loadAncestry; its callback steps
     * are identical.
     */
    protected void loadAncestry() {
    	 repliesSource.loadAncestry(new HalloClientCallback() {
             @Override
             protected void completed(boolean success, Object data, Throwable ex) {
                 if (success && data != null) {
                     @SuppressWarnings("unchecked")
					 List<WorldMessage> ancestors = (List<WorldMessage>)data;
                     Collections.reverse(ancestors);
                     rootMessage = ancestors.remove(ancestors.size()-1);
                     adapter.setRoot(rootMessage);
                     adapter.addParents(ancestors);
                     repliesSource.loadLikers("", "2", new HalloClientCallback(){

                         @Override
                         protected void completed(boolean success, Object data, Throwable ex) {
                             if (success) {
                                 PagedLikers pagedLikers = (PagedLikers)data;
                               adapter.addLikers(pagedLikers.getResults());
                             }
                         }
                     });
                     listView.addFooterView(emptyFooter);
                     listView.setAdapter(adapter);
                     if (adapter.getParentsSize() > 0)
                     {

                         listView.setSelectionFromTop(adapter.getParentsSize(), 80);
                     } else {
                         listView.removeFooterView(emptyFooter);
                     }
                     //now start loading replies...
                     runningCall = true;
                     listView.addFooterView(loadingFooter);
                     loadReplies();
                 }
             }
         });
    }
    
    /**
     * Loads the chain of messages above and including the root; the adapter is attached and
     * replies are started only when this request succeeds.
     */
    protected void loadSkinnyAncestry() {
    	 repliesSource.loadSkinnyAncestry(new HalloClientCallback() {
             @Override
             protected void completed(boolean success, Object data, Throwable ex) {
                 if (success && data != null) {
                     @SuppressWarnings("unchecked")
					 List<WorldMessage> ancestors = (List<WorldMessage>)data;
                     // Reversal puts the root last: a result [A, B, C] becomes [C, B, A], A
                     // becomes rootMessage, and [C, B] are added as parents in that order.
                     Collections.reverse(ancestors);
                     rootMessage = ancestors.remove(ancestors.size()-1);
                     adapter.setRoot(rootMessage);
                     adapter.addParents(ancestors);
                     // Likers are requested alongside and added whenever they arrive; a failed
                     // likers request changes nothing.
                     repliesSource.loadLikers("", "2", new HalloClientCallback(){

                         @Override
                         protected void completed(boolean success, Object data, Throwable ex) {
                             if (success) {
                                 PagedLikers pagedLikers = (PagedLikers)data;
                               adapter.addLikers(pagedLikers.getResults());
                             }
                         }
                     });
                     // The empty footer goes on before the adapter is set and is taken off again
                     // when there are no parents to scroll past.
                     listView.addFooterView(emptyFooter);
                     listView.setAdapter(adapter);
                     if (adapter.getParentsSize() > 0)                     
                     {
                    	 
                         // Scrolls so the row at index getParentsSize() sits 80 pixels from the
                         // top; with 2 parents, that is row 2.
                         listView.setSelectionFromTop(adapter.getParentsSize(), 80);
                     } else {
                         listView.removeFooterView(emptyFooter);
                     }
                     //now start loading replies...
                     runningCall = true;
                     // The loading footer stays until the first reply callback of this generation
                     // removes it.
                     listView.addFooterView(loadingFooter);
                     loadReplies();
                 }
             }
         });
    }

    /**
     * Inflated without a parent because the view is attached later through addFooterView.
     */
    protected View createLoadingView(){
        View footer  = getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
        return footer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 15 are handled; a successful result carrying a "message"
        // extra is appended to the replies without reloading any page.
        if (requestCode == 15)
        {
            if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("message"))
            {
                WorldMessage newMessage = data.getExtras().getParcelable("message");
                adapter.addReply(newMessage);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Pauses the adapter while the list flings; idle or touch scrolling unpauses it and calls
     * notifyDataSetChanged so visible rows are bound again unpaused.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Guard needed because onCreate attaches this listener before it creates the adapter.
            if (adapter != null)
            {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    adapter.setPaused(true);
                } else  {
                    adapter.setPaused(false);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    
    /**
     * Injected by RoboGuice when setContentView runs; it is null before that.
     */
    @InjectView(R.id.world_reply_list_view)
    protected ListView listView;
    
    /**
     * Adds endless paging and sort-dialog wiring to ReplyListAdapter; as an inner class it reads
     * and writes the activity's atEnd, runningCall and listView directly.
     */
    private class EndlessReplyListAdapter extends ReplyListAdapter {
    	
    	EndlessReplyListAdapter(FragmentActivity mActivity, FeedSupportFragment support, HalloWorldMessagesSource wSource) {
    		super(mActivity, support, wSource);
    	}
    	
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
        	
        	// endless scrolling
        	if(position == (getCount()-1)
                && !atEnd && !runningCall && adapter.getItemViewType(position) == 2
               ) //at bottom && need more
             {
                  // Reached when binding the last row while more pages remain, no request is in
                  // flight and that row's view type is 2; runningCall is set before loadReplies so
                  // a rebind during the request cannot start another.
                  listView.addFooterView(loadingFooter);
                  runningCall = true;
                  loadReplies();

             }
        	
        	View v = super.getView(position, convertView, viewGroup);
        	
        	// the sort header row opens the sort dialog
        	if (getItemViewType(position) == 1) {
    			// Three separate child views of the header row each open the sort dialog;
    			// listeners are set on every bind because convertView may be a recycled row.
    			v.findViewById(R.id.world_replies_view).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					toggleSort();
    				}
    			});
    			v.findViewById(R.id.world_replies_replies).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					toggleSort();
    				}
    			});
    			v.findViewById(R.id.world_replies_arrow).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					toggleSort();
    				}
    			});
    		}
        	
        	return v;
        }
    	
    }

}
