package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Stand-in of PullToRefresh's PullToRefreshBase (the library is not served in a form that builds
 * here): a vertical LinearLayout holding a header, shown while a refresh runs, above the
 * refreshable view. It reads no library resources; XML attributes go to the layout and to the
 * refreshable view, as in the library. setRefreshing() starts a refresh as a finished pull does.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final ProgressBar header;
	private OnRefreshListener<T> onRefreshListener;
	private boolean pullToRefreshEnabled = true;
	private boolean refreshing = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		header = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		header.setVisibility(View.GONE);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(header, headerParams);

		// The refreshable view sits in a frame of its own, so views added beside it overlay it.
		FrameLayout wrapper = new FrameLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isPullToRefreshEnabled() {
		return pullToRefreshEnabled;
	}

	public final void setPullToRefreshEnabled(boolean enable) {
		pullToRefreshEnabled = enable;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Does what a finished pull does: nothing while pull-to-refresh is disabled or a refresh is
	 * running; otherwise shows the header and calls the listener.
	 */
	public final void setRefreshing() {
		if (!pullToRefreshEnabled || refreshing) {
			return;
		}
		refreshing = true;
		header.setVisibility(View.VISIBLE);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}
}
