/*
 * Pages sideways through adapter screens while keeping at most three children: previous, current
 * and next, laid out at -width, 0 and +width, so the group's scrollX alone decides what shows.
 * populate builds or reuses those three around a position. Touches drag scrollX toward the
 * neighbours that exist, and snapTo starts a Scroller that mSettleRunnable steps once per frame.
 * finishSettle then calls commitPageChange, which shifts the three references and fetches one new
 * neighbour. mShownScreen records which position the children were built around, and every jump
 * first goes through stopScrolling so that no running settle can commit onto the new state.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.Scroller;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

/**
 * Horizontal pager. Each adapter position is one screen, as wide and high as this group. Only the
 * current screen and its two neighbours exist as children; the one that drops out after a page
 * change is handed back to the adapter as convertView for the new neighbour. A horizontal swipe
 * (when gestures are enabled) moves to the neighbouring screen, and the ViewChangeListener is told
 * once the new screen has settled. setCurrentScreen jumps without telling the listener.
 */
public class ContentViewGroup extends ViewGroup {
	private static final String TAG = "ContentViewGroup";

	/**
	 * Length in milliseconds of the snap animation passed to Scroller.startScroll.
	 */
	private static final int SNAP_DURATION = 300;
	/**
	 * Delay in milliseconds between settle steps, about one frame at 60 frames per second.
	 */
	private static final int FRAME_DELAY = 16;
	// dip per second a release must reach to count as a fling to the neighbouring screen
	private static final int SNAP_VELOCITY = 600;

	public interface ViewChangeListener {
		public void onFinishedScroll(View current);
	}

	private Adapter mAdapter = null;
	private ViewChangeListener mListener = null;
	/**
	 * The index callers see; it may be set before an adapter exists and is clamped to the
	 * adapter's range by populate.
	 */
	private int mCurrentScreen = 0;
	// the position mCurrentView was built for
	private int mShownScreen = 0;
	/**
	 * Set when the three screens must be rebuilt lazily by ensurePopulated; cleared at the start
	 * of populate.
	 */
	private boolean mNeedsPopulate = false;

	/**
	 * Each of the three is null at either end of the range or when the adapter returned null;
	 * attached() also treats a view that is no longer a child here as absent.
	 */
	private View mPrevView = null;
	private View mCurrentView = null;
	private View mNextView = null;

	private boolean mGesturesEnabled = true;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Touch slop in pixels; a move must travel farther than this horizontally before a drag
	 * starts.
	 */
	private final int mTouchSlop;
	private final int mSnapVelocity;
	private final int mMaxVelocity;
	/**
	 * Where the gesture went down, used to decide whether a move is mainly horizontal.
	 */
	private float mDownX;
	private float mDownY;
	/**
	 * The x of the previous move, so each move scrolls by the distance since the last event rather
	 * than since the down.
	 */
	private float mLastMotionX;
	private boolean mIsBeingDragged = false;

	// mSettling while the settle animation runs; mSettleDirection is the screen it ends on (-1, 0 or 1)
	// relative to the current one
	private boolean mSettling = false;
	private int mSettleDirection = 0;

	public ContentViewGroup(Context context) {
		this(context, null);
	}

	public ContentViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The decelerating interpolator makes a snap start fast and slow down as it reaches the
		// page edge.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMaxVelocity = config.getScaledMaximumFlingVelocity();
		// Converts the fling threshold from dip to pixels: at density 1.5 it becomes 900 pixels
		// per second.
		mSnapVelocity = (int) (SNAP_VELOCITY * context.getResources().getDisplayMetrics().density);
	}

	public void setViewChangeListener(ViewChangeListener listener) {
		mListener = listener;
	}

	public void setGesturesEnabled(boolean enabled) {
		mGesturesEnabled = enabled;
	}

	/**
	 * Drops every screen built from the previous adapter. The screens of the new one are built on
	 * the next setCurrentScreen, the next measure or the next screen view request, at the current
	 * screen index.
	 */
	public void setAdapter(Adapter adapter) {
		// Stopping first means a pending settle cannot commit a page change against the new
		// adapter.
		stopScrolling();
		removeAllViews();
		mPrevView = null;
		mCurrentView = null;
		mNextView = null;
		mAdapter = adapter;
		mCurrentScreen = 0;
		mShownScreen = 0;
		mNeedsPopulate = true;
		requestLayout();
		invalidate();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public int getScreenCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Shows the given screen at once, clamped to the adapter's range. Screens already built for a
	 * position that stays in view are kept; the others are rebuilt from the adapter.
	 */
	public void setCurrentScreen(int screen) {
		// With no adapter the index is only stored and clamped later. With an adapter of 3 items,
		// setCurrentScreen(5) ends on position 2.
		stopScrolling();
		mCurrentScreen = screen;
		if (mAdapter == null) {
			mNeedsPopulate = true;
			return;
		}
		populate(screen);
	}

	/**
	 * Returns null when there is no adapter, the adapter is empty, or the adapter handed back a
	 * view that already had another parent.
	 */
	public View getCurrentScreenView() {
		ensurePopulated();
		return attached(mCurrentView);
	}

	public View getNextScreenView() {
		ensurePopulated();
		return attached(mNextView);
	}

	public View getPrevScreenView() {
		ensurePopulated();
		return attached(mPrevView);
	}

	/**
	 * A view counts as a screen only while this group is its parent; the three references can
	 * outlive a removal.
	 */
	private View attached(View v) {
		return (v != null && v.getParent() == this) ? v : null;
	}

	/**
	 * Does nothing without an adapter, so mNeedsPopulate stays set until an adapter arrives.
	 */
	private void ensurePopulated() {
		if (mNeedsPopulate && mAdapter != null) {
			populate(mCurrentScreen);
		}
	}

	/**
	 * Builds the screens for position-1, position and position+1.
	 */
	private void populate(int position) {
		// Cleared before the empty-adapter return below, so an empty adapter also counts as
		// populated.
		mNeedsPopulate = false;
		int count = mAdapter.getCount();
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "populate position=" + position + " count=" + count);
		}

		// views still attached, by the position they show
		View[] old = { attached(mPrevView), attached(mCurrentView), attached(mNextView) };
		// old[i] shows position oldFirst + i.
		int oldFirst = mShownScreen - 1;

		// An empty adapter drops every screen and resets both indexes to 0.
		if (count <= 0) {
			removeAllViews();
			mPrevView = null;
			mCurrentView = null;
			mNextView = null;
			mCurrentScreen = 0;
			mShownScreen = 0;
			scrollTo(0, 0);
			return;
		}
		if (position >= count) {
			position = count - 1;
		}
		if (position < 0) {
			position = 0;
		}

		View[] slots = new View[3];
		// Keeps every attached view whose position is still in view. Example: shown 4 (old holds
		// 3, 4, 5) and new position 5. Slot 0 (pos 4) takes old[1] and slot 1 (pos 5) takes
		// old[2]; slot 2 (pos 6) maps to old index 3, which is out of range. The view for 3 stays
		// in old and is recycled.
		for (int i = 0; i < 3; i++) {
			int pos = position - 1 + i;
			int oldIndex = pos - oldFirst;
			if (oldIndex >= 0 && oldIndex < 3 && old[oldIndex] != null) {
				slots[i] = old[oldIndex];
				old[oldIndex] = null;
			}
		}

		// views not kept are taken out first, so the adapter may reuse them
		ArrayList<View> recycled = new ArrayList<View>();
		for (View v : old) {
			if (v != null) {
				removeView(v);
				recycled.add(v);
			}
		}
		// Views still referenced but already detached from this group also become reuse
		// candidates, without duplicates.
		if (mPrevView != null && mPrevView.getParent() == null && !recycled.contains(mPrevView)) {
			recycled.add(mPrevView);
		}
		if (mCurrentView != null && mCurrentView.getParent() == null && !recycled.contains(mCurrentView)) {
			recycled.add(mCurrentView);
		}
		if (mNextView != null && mNextView.getParent() == null && !recycled.contains(mNextView)) {
			recycled.add(mNextView);
		}

		// the current screen is built first
		int[] order = { 1, 2, 0 };
		for (int i : order) {
			int pos = position - 1 + i;
			if (slots[i] == null && pos >= 0 && pos < count) {
				// Recycled views are handed out in the order collected. A slot whose position lies
				// outside 0..count-1 stays null, and recycled views left over are dropped.
				View convertView = recycled.isEmpty() ? null : recycled.remove(0);
				slots[i] = obtainView(pos, convertView);
			}
		}

		mPrevView = slots[0];
		mCurrentView = slots[1];
		mNextView = slots[2];
		// Stores the clamped position, so both indexes always name the screen actually built at
		// slot 1.
		mCurrentScreen = position;
		mShownScreen = position;

		// The current screen sits at offset 0, so the scroll returns there.
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	private View obtainView(int position, View convertView) {
		// The adapter may return the convertView itself. It is added only when it has no parent; a
		// view parented elsewhere is returned as is and attached() will then treat it as absent.
		View v = mAdapter.getView(position, convertView, this);
		if (v != null && v.getParent() == null) {
			addView(v);
		}
		return v;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without their own params fill the group.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Builds the screens first so there are children to measure.
		ensurePopulated();

		// The width is always taken from the spec's size, and every screen gets exactly that
		// width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

		int height = heightSize;
		if (heightMode != MeasureSpec.EXACTLY) {
			// wrap the tallest screen
			int maxHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					child.measure(childWidthSpec, heightMeasureSpec);
					maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
				}
			}
			// With AT_MOST 800 and a tallest screen of 1000 the height is 800; with UNSPECIFIED it
			// is 1000.
			height = (heightMode == MeasureSpec.AT_MOST) ? Math.min(maxHeight, heightSize) : maxHeight;
		}

		// A second pass gives every screen the same exact height, which layoutScreens expects.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutScreens();
	}

	/**
	 * The previous screen sits left of the visible area, the next one right of it; scrolling by
	 * one width shows a neighbour.
	 */
	private void layoutScreens() {
		int w = getWidth();
		int h = getHeight();
		layoutScreen(mPrevView, -w, w, h);
		layoutScreen(mCurrentView, 0, w, h);
		layoutScreen(mNextView, w, w, h);
	}

	private void layoutScreen(View v, int left, int w, int h) {
		if (attached(v) == null || v.getVisibility() == GONE) {
			return;
		}
		// Remeasures here because commitPageChange calls layoutScreens directly, outside a measure
		// pass, with a neighbour that has not been measured yet.
		if (v.isLayoutRequested() || v.getMeasuredWidth() != w || v.getMeasuredHeight() != h) {
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		v.layout(left, 0, left + w, h);
	}

	private boolean startDragIfHorizontal(float x, float y) {
		float dx = Math.abs(x - mDownX);
		float dy = Math.abs(y - mDownY);
		// A drag starts only when horizontal travel exceeds both the slop and the vertical travel.
		// With a slop of 16, dx 20 and dy 30 stays undecided.
		if (dx > mTouchSlop && dx > dy) {
			mIsBeingDragged = true;
			// Resetting the last x here keeps the slop distance from being applied as a scroll.
			mLastMotionX = x;
			if (getParent() != null) {
				// Stops a scrolling parent from taking the gesture once this pager owns it.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mIsBeingDragged;
	}

	private void trackVelocity(MotionEvent ev) {
		// Obtained lazily and fed from both onInterceptTouchEvent and onTouchEvent.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			// Nulled after recycling so the next gesture obtains a fresh tracker.
			mVelocityTracker = null;
		}
	}

	/**
	 * A touch that lands while the previous swipe is still settling finishes that swipe first.
	 */
	private void onTouchDown(MotionEvent ev) {
		// Jumps to the animation's end and commits its page change at once, so the new gesture
		// starts from a settled page.
		if (mSettling) {
			removeCallbacks(mSettleRunnable);
			mScroller.abortAnimation();
			scrollTo(mScroller.getFinalX(), 0);
			finishSettle();
		}
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastMotionX = mDownX;
		mIsBeingDragged = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without gestures or an adapter every touch goes to the children.
		if (!mGesturesEnabled || mAdapter == null) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfHorizontal(ev.getX(), ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			releaseVelocityTracker();
			break;
		}
		// Returning true once a drag starts takes the rest of the gesture from the child, which
		// receives ACTION_CANCEL.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mGesturesEnabled || mAdapter == null) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag can also start here when no child consumed the down event.
			if (mIsBeingDragged || startDragIfHorizontal(ev.getX(), ev.getY())) {
				float x = ev.getX();
				int w = getWidth();
				int min = (attached(mPrevView) != null) ? -w : 0;
				int max = (attached(mNextView) != null) ? w : 0;
				// A finger moving left raises scrollX and reveals the next screen.
				int scroll = getScrollX() + (int) (mLastMotionX - x);
				// Limits the scroll to one width, and only toward a neighbour that exists. With w
				// 480 and no previous screen, a scroll of 30 plus a 50-pixel move right gives -20,
				// clamped to 0.
				scroll = Math.max(min, Math.min(max, scroll));
				mLastMotionX = x;
				scrollTo(scroll, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity in pixels per second, capped at the system's maximum fling velocity.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
				float velocity = mVelocityTracker.getXVelocity();
				int w = getWidth();
				int scroll = getScrollX();
				int direction = 0;
				// A positive scroll shows part of the next screen. With w 480 and a snap velocity
				// of 900, scroll 200 at -1000 is a fling and scroll 300 at 0 is past half; both
				// give direction 1. Anything else settles back on the current screen.
				if (scroll > 0 && (velocity < -mSnapVelocity || scroll > w / 2)) {
					direction = 1;
				}
				else if (scroll < 0 && (velocity > mSnapVelocity || scroll < -w / 2)) {
					direction = -1;
				}
				snapTo(direction);
			}
			mIsBeingDragged = false;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// A cancelled drag springs back to the current screen.
				snapTo(0);
			}
			mIsBeingDragged = false;
			releaseVelocityTracker();
			break;
		}
		// Returns true even before a drag starts, so the group keeps receiving the rest of the
		// gesture.
		return true;
	}

	private void snapTo(int direction) {
		int scroll = getScrollX();
		// Distance from the present scroll to the target page edge. Direction 1 with w 480 and
		// scroll 300 animates 180 pixels.
		int dx = direction * getWidth() - scroll;
		mSettleDirection = direction;
		mSettling = true;
		mScroller.startScroll(scroll, 0, dx, 0, SNAP_DURATION);
		// Only one settle chain runs at a time.
		removeCallbacks(mSettleRunnable);
		post(mSettleRunnable);
	}

	/**
	 * Moves the settle animation on one step per frame, and changes the page once it has ended.
	 */
	private final Runnable mSettleRunnable = new Runnable() {
		public void run() {
			// Falls through to finishSettle both when the scroller was already finished and when
			// this step finished it.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				if (!mScroller.isFinished()) {
					postDelayed(this, FRAME_DELAY);
					return;
				}
			}
			finishSettle();
		}
	};

	private void finishSettle() {
		mSettling = false;
		// Direction 0 means the swipe returned to the same screen, so only the flag is cleared.
		if (mSettleDirection != 0) {
			commitPageChange(mSettleDirection);
		}
	}

	/**
	 * Makes the neighbour the swipe settled on the current screen, builds the new neighbour on that
	 * side (reusing the screen that dropped out) and tells the listener.
	 */
	private void commitPageChange(int direction) {
		if (mAdapter == null) {
			return;
		}

		View dropped;
		// Shifts the references one place. Moving forward drops the old previous screen and leaves
		// the next slot empty until it is refetched below.
		if (direction > 0) {
			dropped = mPrevView;
			mPrevView = mCurrentView;
			mCurrentView = mNextView;
			mNextView = null;
		}
		else {
			dropped = mNextView;
			mNextView = mCurrentView;
			mCurrentView = mPrevView;
			mPrevView = null;
		}
		// Counts from mShownScreen, the position the views were actually built around.
		mCurrentScreen = mShownScreen + direction;
		mShownScreen = mCurrentScreen;
		// Detached before reuse so obtainView adds it again as the new neighbour.
		if (attached(dropped) != null) {
			removeView(dropped);
		}

		int count = mAdapter.getCount();
		int neighbour = mCurrentScreen + direction;
		// With 5 screens, moving from 3 to 4 gives neighbour 5, which is out of range; mNextView
		// stays null and the drag clamp stops at the last screen.
		if (neighbour >= 0 && neighbour < count) {
			View v = obtainView(neighbour, dropped);
			if (direction > 0) {
				mNextView = v;
			}
			else {
				mPrevView = v;
			}
		}

		// Scroll 0 with the new layout keeps the same view on screen: the view that sat at +w now
		// sits at 0.
		scrollTo(0, 0);
		// Laid out immediately rather than on the next pass, so no frame shows scroll 0 with the
		// children still at their old offsets.
		layoutScreens();
		requestLayout();
		invalidate();

		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "screen changed to " + mCurrentScreen);
		}
		if (mListener != null) {
			// The listener gets the attached current view, which can be null.
			mListener.onFinishedScroll(getCurrentScreenView());
		}
	}

	/**
	 * Unlike onTouchDown, this drops a running settle without committing its page change.
	 */
	private void stopScrolling() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mSettling = false;
		removeCallbacks(mSettleRunnable);
		mIsBeingDragged = false;
		scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		// A gesture cut short by detaching does not keep the tracker.
		releaseVelocityTracker();
		super.onDetachedFromWindow();
	}
}
