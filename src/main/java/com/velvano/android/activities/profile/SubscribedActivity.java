/*
 * Shows the users a given user follows. The activity sets a custom "Following" title bar and hosts
 * one list fragment that pages through that user's subscriptions 30 at a time. The fragment asks
 * for the first page when its view is created. Each successful response moves a shared start index
 * to the returned cursor's next index. Later pages are requested by the adapter when the last row
 * is drawn, and a running flag keeps it from starting a second request while one it started is
 * still pending.
 */
package com.velvano.android.activities.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.HalloDialog;
import com.velvano.android.activities.fragment.ExploreSuggestedSupportFragment;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloSubscriptionsSource;
import com.velvano.entity.CursorEntity;
import com.velvano.entity.PagedSubscriptions;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;

public class SubscribedActivity extends FragmentActivity {
	
	/**
	 * Dialog id for which onCreateDialog builds a HalloDialog; any other id gets no dialog.
	 */
	private int HALLO_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before content is set, and the title layout
		// can only be applied after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(new FrameLayout(this));
		
		// set up the custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default_nobuttons);
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setText("Following");
		
		// read user information from intent
		User user = getIntent().getParcelableExtra("user");
		// On recreation the fragment manager restores the earlier fragment into the content
		// container, so a new one is added only when none is there, which avoids stacking two
		// lists.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			Fragment frag = ProfileSubscribedFragment.createInstance(user);	
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return (id == HALLO_DIALOG) ? new HalloDialog(this) : null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public static class ProfileSubscribedFragment extends ExploreSuggestedSupportFragment {
		/**
		 * Size passed with every request; the first call sends start 0 and size 30.
		 */
		public static final Long PAGE_SIZE = 30L;

		private ViewSwitcher switcher;
		private User query;
		/**
		 * Paging state from the last successful response, which the adapter reads to decide
		 * whether more pages exist.
		 */
		private CursorEntity cursor;
		/**
		 * Set by the adapter before it starts a follow-up request and cleared by the response
		 * callback, so drawing the last row again does not start duplicate loads.
		 */
		private boolean requestRunning = false;
		/**
		 * Offset sent with the next request, replaced by the cursor's next index after each
		 * successful page.
		 */
		private Long startIndex = 0L;
		
		
		/**
		 * Puts the user in the fragment arguments, which the framework keeps across recreation, so
		 * onCreate can read it back from there.
		 */
		public final static ProfileSubscribedFragment createInstance(User user) {
			ProfileSubscribedFragment frag = new ProfileSubscribedFragment();
			Bundle args = new Bundle();
			args.putParcelable("user", user);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			query = getArguments().getParcelable("user");
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Fetches the first page at offset 0 as soon as the list view exists; every later page
			// is requested from the adapter.
			sendRequest();

			// set empty view
			View empty = createEmptyView();
			((ViewGroup) getListView().getParent()).addView(empty);
			// The inflated empty layout is attached beside the list in its parent, and the list
			// shows it while the adapter has no rows.
			getListView().setEmptyView(empty);
			
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Rows are paused during a fling; once scrolling slows or stops they are
					// unpaused and the adapter is told to refresh so visible rows redraw.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						adapter.setPaused(true);
					} else {
						adapter.setPaused(false);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
		
		private View createEmptyView() {
			View v = getActivity().getLayoutInflater().inflate(R.layout.subs_like_list, null);
			switcher = (ViewSwitcher) v.findViewById(android.R.id.empty);
			
			ImageView iv = (ImageView) v.findViewById(R.id.conv_empty_message);
			
			// The empty-list image depends on whether the profile shown belongs to the signed-in
			// session user.
			if (query.equals(HalloClientSession.currentSession().getSessionUser())) {
				iv.setImageResource(R.drawable.emptysubscribed1);
			} else {
				iv.setImageResource(R.drawable.otheremptysubscribed);
			}
			return v;			
		}
		
		public void sendRequest() {
			HalloSubscriptionsSource source = new HalloSubscriptionsSource(query, 
					HalloClientSession.currentSession(), getActivity().getBaseContext());
			
			source.loadSubscriptions(
					startIndex,
					PAGE_SIZE,					
					new HalloClientCallback() {
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							// The response may arrive after the fragment has left its activity, so
							// views are touched only while attached; when detached, requestRunning
							// is left unchanged.
							if (getActivity() != null) {
								// set switcher to next element --> no loading animation
								switcher.showNext();
								
								// update cursor entity and transfer subscribed users
								if (success) {
									// Example: a page whose cursor reports next index 30 sets
									// startIndex to 30, so the next request starts there; each
									// subscription adds the followed user through getUser.
									PagedSubscriptions page = (PagedSubscriptions)data;
									cursor = page.getCursor();
									startIndex = cursor.getNextIndex();
									
									for (Subscription s : page.getResults()) {
										adapter.addUser(s.getUser());
									}
								}

								// finish sending request
								requestRunning = false;
							}
						}
					});		
		}

		@Override
		protected SubscriptionAdapter createAdapter() {
			return new SubscriberAdapter();
		}

		private class SubscriberAdapter extends SubscriptionAdapter {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Drawing the final row drives paging: a positive next index means more pages, so
				// a request starts unless one is running; a next index of zero or less removes the
				// loading footer.
				if (position == getCount() - 1) {
					if (cursor.getNextIndex() > 0) {
						if (!requestRunning) {
							requestRunning = true;
							sendRequest();
						}
					} else {
						getListView().removeFooterView(loadingFooter);
					}
				}

				return super.getView(position, convertView, parent);
			}
			
		}
	}	
}
