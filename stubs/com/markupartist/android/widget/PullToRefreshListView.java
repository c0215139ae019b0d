/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView (the pull-to-refresh ListView
 * library, in the modified form the app calls: OnRefreshListener.onRefresh(View) and a
 * "retrieve older" listener). Only the members the app calls; header and footer rows are built in
 * code (no resources).
 *
 * Position 0 is the refresh header (the app selects 1 to keep it out of view). Pulling the list
 * down while the header is fully shown, past a threshold, and releasing calls the refresh
 * listener. A user scroll that reaches the footer row calls the retrieve-older listener.
 * onRefreshComplete() ends either.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		/** Called with the list that asks for the refresh. */
		void onRefresh(View view);
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/** Pull (after the header is fully shown) needed to refresh, in dp. */
	private static final int PULL_THRESHOLD_DP = 60;

	private OnRefreshListener mOnRefreshListener;
	private OnRefreshListener mOnRetrieveOlderListener;
	private AbsListView.OnScrollListener mOnScrollListener;

	private LinearLayout mHeader;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private LinearLayout mFooter;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;

	private int mRefreshState = STATE_IDLE;
	private boolean mLoadingOlder = false;
	private int mScrollState = SCROLL_STATE_IDLE;
	private int mHeaderPaddingTop;
	private int mPullThreshold;
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// Release is reached by a fixed pull, counted from when the header became fully shown; the
		// library instead judges the pull by how far the header row itself has moved as the list
		// scrolls.
		mPullThreshold = (int) (PULL_THRESHOLD_DP * density);
		int pad = (int) (12 * density);

		mHeader = newRow(context, pad);
		mHeaderProgress = newProgress(context);
		mHeaderText = newText(context);
		mHeader.addView(mHeaderProgress);
		mHeader.addView(mHeaderText);
		mHeaderPaddingTop = mHeader.getPaddingTop();
		// This stub never scrolls past the header when the list is attached or given an adapter,
		// so the header shows until the app selects position 1; the library's list makes that
		// selection itself. The header here also ignores a tap, while the library's header starts
		// a refresh when tapped.
		addHeaderView(mHeader, null, false);

		mFooter = newRow(context, pad);
		mFooterProgress = newProgress(context);
		mFooterText = newText(context);
		mFooter.addView(mFooterProgress);
		mFooter.addView(mFooterText);

		resetHeader();
		super.setOnScrollListener(this);
	}

	private static LinearLayout newRow(Context context, int pad) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.setPadding(pad, pad, pad, pad);
		return row;
	}

	private static ProgressBar newProgress(Context context) {
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		bar.setIndeterminate(true);
		bar.setVisibility(View.GONE);
		return bar;
	}

	private static TextView newText(Context context) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setPadding(10, 0, 10, 0);
		return text;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Sets the listener called when a scroll reaches the end; the footer row comes with it. */
	public void setOnRetrieveOlderListener(OnRefreshListener listener) {
		mOnRetrieveOlderListener = listener;
		if (getFooterViewsCount() == 0) {
			addFooterView(mFooter, null, false);
		}
		resetFooter();
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/** Shows the header as refreshing. */
	public void prepareForRefresh() {
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop, mHeader.getPaddingRight(),
				mHeader.getPaddingBottom());
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText("Loading...");
		mRefreshState = STATE_REFRESHING;
	}

	/** Calls the refresh listener with this list. */
	public void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** Ends a refresh or an older-items load: resets the rows and hides the header again. */
	public void onRefreshComplete() {
		resetHeader();
		resetFooter();
		if (getFirstVisiblePosition() == 0 && mHeader.getBottom() > 0) {
			invalidateViews();
			setSelection(1);
		}
	}

	private void resetHeader() {
		mRefreshState = STATE_IDLE;
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop, mHeader.getPaddingRight(),
				mHeader.getPaddingBottom());
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText("Pull to refresh...");
	}

	private void resetFooter() {
		mLoadingOlder = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("Older items");
	}

	private void setPullState(int state) {
		if (mRefreshState != state) {
			mRefreshState = state;
			// Only the label follows the state here; the library's header also flips an arrow
			// image between pull and release.
			mHeaderText.setText(state == STATE_RELEASE_TO_REFRESH ? "Release to refresh..." : "Pull to refresh...");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mRefreshState != STATE_REFRESHING && getFirstVisiblePosition() == 0 && mHeader.getTop() >= 0) {
				// the pull counts from where the header became fully shown
				if (mPullStartY < 0) {
					mPullStartY = event.getY();
				}
				int pull = (int) (event.getY() - mPullStartY) / 2;
				if (pull > 0) {
					mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop + pull,
							mHeader.getPaddingRight(), mHeader.getPaddingBottom());
					setPullState(pull >= mPullThreshold ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			if (mRefreshState == STATE_RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				prepareForRefresh();
				onRefresh();
			}
			else if (mRefreshState != STATE_REFRESHING && mRefreshState != STATE_IDLE) {
				resetHeader();
				setSelection(1);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// only a user's scroll that shows the footer row asks for older items
		if (mOnRetrieveOlderListener != null && !mLoadingOlder && mRefreshState != STATE_REFRESHING
				&& mScrollState != SCROLL_STATE_IDLE && visibleItemCount > 0
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mLoadingOlder = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText("Loading...");
			mOnRetrieveOlderListener.onRefresh(this);
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
