/*
 * Lets the user drag list rows to a new place with touch handling layered over ListView.
 * onInterceptTouchEvent starts a drag on ACTION_DOWN over a handle and captures a bitmap of the
 * row. While mDragPos holds a position, onTouchEvent takes every event: dragTo moves the picture,
 * tracks the target position and auto-scrolls, and release hands from and to to the DropListener.
 * dispatchDraw paints the target line and the floating bitmap over the normal children. endDrag
 * resets the drag state and frees the bitmap.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

/**
 * A ListView whose rows can be dragged to a new place while a DropListener is set. A drag starts
 * on a row's handle, its R.id.icon view when that is visible. A picture of the row follows the
 * finger, a line marks where it will land, and the list scrolls when the finger nears its top or
 * bottom. On release the listener gets drop(from, to) with adapter positions; it reorders the data.
 */
public class ReorderableListView extends ListView {
	private static final String TAG = "ReorderableListView";

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener = null;

	/**
	 * INVALID_POSITION means no drag is in progress; onTouchEvent checks this to decide between
	 * dragging and normal list behaviour.
	 */
	private int mDragPos = INVALID_POSITION;
	private int mTargetPos = INVALID_POSITION;
	private Bitmap mDragBitmap = null;
	// finger y minus the top of the dragged row when the drag started
	private int mDragOffsetY;
	private int mDragY;
	private final Paint mDragPaint = new Paint();
	private final Paint mLinePaint = new Paint();

	public ReorderableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 of 255 leaves the dragged picture partly see-through, so the rows under it
		// stay visible.
		mDragPaint.setAlpha(180);
		mLinePaint.setColor(Color.rgb(0, 96, 138));
		// The line is 2 dp thick, but never thinner than 2 px.
		mLinePaint.setStrokeWidth(Math.max(2, 2 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * null turns dragging off.
	 */
	public void setDropListener(DropListener listener) {
		mDropListener = listener;
		if (listener == null) {
			endDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN can start a drag. Returning true takes the gesture from the child rows,
		// so the later moves come to onTouchEvent.
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (startDrag((int) ev.getX(), (int) ev.getY())) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragTo(y);
			break;
		case MotionEvent.ACTION_UP:
			// Moves to the release point first, so the final finger position decides the target.
			dragTo(y);
			int from = mDragPos;
			int to = mTargetPos;
			endDrag();
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "drop " + from + " -> " + to);
			}
			// A drop onto the row's own place, or with no known target, does not reach the
			// listener.
			if (mDropListener != null && to != INVALID_POSITION && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Every event is consumed while dragging, so the list never scrolls or clicks from the
		// drag itself.
		return true;
	}

	/**
	 * Starts a drag when (x, y) lies on the visible handle of a row.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// Child views cover only the visible rows, so the child index is the position minus the
		// first visible position.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = (row != null) ? row.findViewById(R.id.icon) : null;
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		// the handle's box in list coordinates
		int left = row.getLeft();
		int top = row.getTop();
		// Adds each parent's offset up to the row. For example, a row at top 100, holding a layout
		// at top 10 with the handle at top 5 inside it, puts the handle at 115.
		for (View v = handle; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		if (x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight()) {
			return false;
		}

		// The picture is taken once, at the start; changes to the row during the drag are not
		// shown. endDrag recycles it.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragOffsetY = y - row.getTop();
		mDragPos = position;
		mTargetPos = position;
		mDragY = y;
		invalidate();
		return true;
	}

	private void dragTo(int y) {
		mDragY = y;
		// Probes at the horizontal centre, so only y matters.
		int target = pointToPosition(getWidth() / 2, y);
		if (target == INVALID_POSITION) {
			// Past the last child the target is the last item, and above the list it is the first
			// visible row. Any other miss, such as a divider, keeps the previous target.
			if (getChildCount() > 0 && y >= getChildAt(getChildCount() - 1).getBottom()) {
				target = getCount() - 1;
			}
			else if (y < 0) {
				target = getFirstVisiblePosition();
			}
		}
		if (target != INVALID_POSITION) {
			mTargetPos = target;
		}

		// scroll while the finger is in the top or bottom quarter
		int height = getHeight();
		int step = 0;
		// For example, with a height of 800 and y at 100, the quarter is 200 and the step is -(200
		// - 100) / 4 = -25 px. Just inside the edge of the zone the division gives 0, so the step
		// is raised to 1.
		if (y < height / 4) {
			step = -Math.max(1, (height / 4 - y) / 4);
		}
		else if (y > height * 3 / 4) {
			step = Math.max(1, (y - height * 3 / 4) / 4);
		}
		if (step != 0) {
			smoothScrollBy(step, 30);
		}
		invalidate();
	}

	/**
	 * Can be called when no drag is running, as setDropListener(null) does.
	 */
	private void endDrag() {
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mDragPos = INVALID_POSITION;
		mTargetPos = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap == null) {
			return;
		}
		// the line goes above the target row when moving up, below it when moving down
		View target = getChildAt(mTargetPos - getFirstVisiblePosition());
		if (target != null) {
			float lineY = (mTargetPos <= mDragPos) ? target.getTop() : target.getBottom();
			canvas.drawLine(0, lineY, getWidth(), lineY, mLinePaint);
		}
		// Drawn at the left edge, with the finger keeping the same offset into the row it had when
		// the drag started.
		canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
	}
}
