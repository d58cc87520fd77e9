/*
 * Shows pending connection requests with accept and deny buttons. onCreate creates the image
 * worker, the connections source, the adapter and a single progress dialog shared by every row.
 * onViewCreated installs a loading placeholder, clears the list, resets nextIndex and calls
 * getFeed, which flips the placeholder's ViewSwitcher when a response arrives and inserts the
 * results at the top. Accept and deny call the source and dismiss the dialog. A success removes
 * that row, and a failure shows an error alert if the fragment is still attached. onDestroy
 * disposes the source.
 */
package com.velvano.android.activities.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.ConnectionRequest;
import com.velvano.entity.PagedConnectionRequests;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

public class RequestActivityListFragment extends RoboListFragment {

	private static final Long PAGE_SIZE = 30L;
	private RequestActivityAdapter adapter;
	/**
	 * Index of the next page to request; reset to 0 in onViewCreated and replaced by the cursor's
	 * next index after a successful load with results.
	 */
	private Long nextIndex = 0L;
	private HalloImageWorker iWork;
	/**
	 * One dialog serves every row's accept and deny buttons; its message is replaced on each
	 * action.
	 */
	ProgressDialog dialogP;
	/**
	 * Created in onCreate, used by getFeed and by the row buttons, and disposed in onDestroy.
	 */
	HalloUserConnectionsSource source;
	/**
	 * Set by createEmptyView; getFeed's callback calls showNext on it, so onViewCreated must build
	 * the placeholder before a load can finish.
	 */
	private ViewSwitcher switcher;

	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iWork = new HalloImageWorker(getActivity());
		source = new HalloUserConnectionsSource(
				HalloClientSession.currentSession(), this.getActivity()
						.getBaseContext());

		adapter = new RequestActivityAdapter();
		dialogP = new ProgressDialog(getActivity());
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return (super.onCreateView(inflater, container, savedInstanceState));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		View progressView = createEmptyView();
		((ViewGroup) getListView().getParent()).addView(progressView);
		getListView().setEmptyView(progressView);
		// Clearing and resetting here means a recreated view starts again from the first page
		// instead of adding a page on top of earlier rows.
		adapter.getRequests().clear();
		nextIndex = 0L;
		
		
		getFeed();

		 

	}

	private View createEmptyView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.subs_like_list, null);
		TextView t = (TextView)v.findViewById(R.id.empty_list_text);
		t.setText("Loading Requests");
		// The placeholder's ViewSwitcher has id android.R.id.empty; getFeed moves it to its next
		// child once loading ends.
		switcher = (ViewSwitcher)v.findViewById(android.R.id.empty);
		
		ImageView emptyView = (ImageView)v.findViewById(R.id.conv_empty_message);
		emptyView.setImageResource(R.drawable.emptyrequests);
		return v;
	}


	@Override
	public void onResume() {
		TextView titleLabel = (TextView) getActivity().findViewById(
				R.id.title_text);
		titleLabel.setText("Requests");
		// The white background is applied again on every resume.
		getListView().setBackgroundColor(getResources().getColor(R.color.tapvox_white));
		super.onResume();
	}

	private class RequestActivityAdapter extends BaseAdapter {

		ArrayList<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();

		@Override
		public int getCount() {
			return requests.size();

		}

		@Override
		public Object getItem(int pos) {
			return requests.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public ArrayList<ConnectionRequest> getRequests() {
			return requests;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Final so the avatar, accept and deny listeners all act on this row's request.
			final ConnectionRequest reAct = requests.get(position);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.request_row, null);
			}

			TextView mex = (TextView) convertView
					.findViewById(R.id.request_name);
			mex.setText(reAct.getUser().getDisplayedName());
			ImageView actor_img = (ImageView) convertView
					.findViewById(R.id.request_image);
			iWork.loadImage(ImageUtils.getPathUrl(reAct.getUser()), actor_img);
			actor_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RequestActivityListFragment.this
							.getActivity(), ProfileStandaloneActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("user", reAct.getUser());
					intent.putExtras(b);

					startActivity(intent);

				}
			});

			Button allow = (Button) convertView
					.findViewById(R.id.request_confirm_button);
			allow.setOnClickListener(new View.OnClickListener() {

				@Override 
				public void onClick(View v) {
					// Style and message are set on the shared dialog for each click, because the
					// other button may have changed the message.
					dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialogP.show();
					dialogP.setMessage("Accepting Request");

					source.approveConnectionRequest(reAct.getUser(),
							new HalloClientCallback() {

								@Override
								protected void completed(boolean success,
										Object data, Throwable ex) {
									// Dismissed whatever the outcome, before the list or an alert
									// is touched.
									dialogP.dismiss();
									if (success) {
										// ArrayList.remove(Object) removes the first element equal
										// to this request; notifyDataSetChanged then redraws the
										// list.
										getRequests().remove(reAct);
										notifyDataSetChanged();
									}

									else if (getActivity() != null) {
										// The alert needs a live activity, so it is skipped if the
										// fragment was detached while the request was pending.
										new AlertDialog.Builder(getActivity())
												.setIcon(
														android.R.drawable.ic_dialog_alert)
												.setTitle("Server Error")
												.setMessage(
														"An unexpected error occurred. The Hallo team has been notified and is looking into it.")
												.setPositiveButton("OK", null)
												.show();
									}

								}
							});

				}
			});

			ImageButton deny = (ImageButton) convertView
					.findViewById(R.id.request_deny_button);
			deny.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialogP.show();
					dialogP.setMessage("Denying Request");

					source.denyConnectionRequest(reAct.getUser(),
							new HalloClientCallback() {

								@Override
								protected void completed(boolean success,
										Object data, Throwable ex) {
									dialogP.dismiss();
									if (success) {
										getRequests().remove(reAct);
										notifyDataSetChanged();
									}

									else if (getActivity() != null) {
										new AlertDialog.Builder(getActivity())
												.setIcon(
														android.R.drawable.ic_dialog_alert)
												.setTitle("Server Error")
												.setMessage(
														"An unexpected error occurred. The Hallo team has been notified and is looking into it.")
												.setPositiveButton("OK", null)
												.show();
									}

								}
							});

				}
			});

			return convertView;
		}

	}

	/**
	 * Requests PAGE_SIZE requests from nextIndex and inserts the results at index 0. Failure or
	 * null results leave the list and nextIndex unchanged.
	 */
	protected void getFeed() {
		source.loadMyConnectionRequests(nextIndex, PAGE_SIZE,
				new HalloClientCallback() {

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {
						// Runs on every response, success or not; each call moves the switcher to
						// its next child.
						switcher.showNext();
						if (success) {
							PagedConnectionRequests acts = (PagedConnectionRequests) data;
							if (acts.getResults() != null) {
								adapter.getRequests().addAll(0,
										acts.getResults());
								adapter.notifyDataSetChanged();
								nextIndex = acts.getCursor().getNextIndex();
							}
						}
					}
				});
        
	}

	@Override
	public void onDestroy() {
		// Disposes the source before the fragment's own teardown.
		source.dispose();
		super.onDestroy();
	}

}
