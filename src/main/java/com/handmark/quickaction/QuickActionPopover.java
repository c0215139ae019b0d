/*
 * show() builds the popup from scratch each time: a rounded dark panel holding either the custom
 * view or a scrolling column of rows built from the ActionItems. It measures the panel against the
 * anchor's visible display frame, picks a side and a horizontal position, and opens it as a
 * focusable PopupWindow. The static sShowing field tracks the one open popover; show closes any
 * other first, and both dismiss() and the window's dismiss listener clear it. Items must be added
 * before show, because rows are never rebuilt while open.
 */
package com.handmark.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

/**
 * Popup menu anchored to a view: either a list of ActionItem rows or one custom view given with
 * setSingleActionView. It opens below the anchor, or above it when there is more room there, and
 * closes on a tap outside, the back key, dismiss(), or after one of its rows has run. Only one
 * popover shows at a time; dismissPopover closes it from anywhere.
 */
public class QuickActionPopover {
	private static final String TAG = "QuickActionPopover";

	/**
	 * Shared by every popover. It is cleared only while it still points at the dismissing
	 * instance, so a late dismiss of an older popover cannot clear a newer one's entry.
	 */
	private static QuickActionPopover sShowing = null;

	private final View mAnchor;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private View mSingleActionView = null;
	/**
	 * Replaced on every show; null until the first show.
	 */
	private PopupWindow mWindow = null;

	public QuickActionPopover(View anchor) {
		mAnchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	/**
	 * The view is shown as it is instead of the rows; its own listeners handle the taps.
	 */
	public void setSingleActionView(View view) {
		mSingleActionView = view;
	}

	public static void dismissPopover() {
		if (sShowing != null) {
			sShowing.dismiss();
		}
	}

	public void dismiss() {
		if (mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss();
		}
		if (sShowing == this) {
			sShowing = null;
		}
	}

	public void show() {
		// Closes any open popover first, including this one if it is shown again.
		dismissPopover();

		Context context = mAnchor.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		// 6 dip of padding: at density 2 this is 12 pixels.
		int pad = (int) (6 * density);

		FrameLayout root = new FrameLayout(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.argb(240, 32, 32, 32));
		background.setCornerRadius(6 * density);
		// The stroke is at least 1 pixel; at density 0.75 the cast gives 0, raised to 1.
		background.setStroke(Math.max(1, (int) density), Color.GRAY);
		root.setBackgroundDrawable(background);
		root.setPadding(pad, pad, pad, pad);

		if (mSingleActionView != null) {
			root.addView(mSingleActionView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else {
			ScrollView scroll = new ScrollView(context);
			LinearLayout list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < mItems.size(); i++) {
				// 1-pixel dividers go only between rows, none before the first.
				if (i > 0) {
					View divider = new View(context);
					divider.setBackgroundColor(Color.DKGRAY);
					list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
				list.addView(buildRow(context, mItems.get(i), density), new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			scroll.addView(list);
			root.addView(scroll, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// the part of the screen the anchor's window may use
		Rect frame = new Rect();
		mAnchor.getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		int anchorTop = location[1];
		int anchorBottom = anchorTop + mAnchor.getHeight();
		int anchorCenterX = location[0] + mAnchor.getWidth() / 2;

		// Clamped at 0 for an anchor that lies partly outside the frame.
		int spaceBelow = Math.max(frame.bottom - anchorBottom, 0);
		int spaceAbove = Math.max(anchorTop - frame.top, 0);

		// Measuring AT_MOST the frame keeps the panel no larger than the visible area.
		root.measure(View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.AT_MOST));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		boolean below = true;
		// a popover that fits keeps wrapping its content, which may still grow (an avatar loading)
		int windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Example: height 400, 300 below and 500 above opens above, at y = anchorTop - 400. If
		// there were 350 above, it opens above at a fixed 350 and the rows scroll.
		if (height > spaceBelow) {
			if (height <= spaceAbove) {
				below = false;
			}
			else {
				// fits on neither side: take the larger one and let the rows scroll
				below = spaceBelow >= spaceAbove;
				height = below ? spaceBelow : spaceAbove;
				windowHeight = height;
			}
		}

		// Centres the panel on the anchor, then clamps it inside the frame. With a frame of
		// 0..720, width 300 and anchor centre 650, x is 500, clamped to 420.
		int x = anchorCenterX - width / 2;
		x = Math.max(frame.left, Math.min(x, frame.right - width));
		// Above the anchor, the panel's bottom edge meets the anchor's top.
		int y = below ? anchorBottom : anchorTop - height;

		// Focusable, so the back key reaches the window and closes it.
		mWindow = new PopupWindow(root, width, windowHeight, true);
		// a background is what lets a tap outside close the window
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		// Covers closes that bypass dismiss(), such as a tap outside or the back key.
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (sShowing == QuickActionPopover.this) {
					sShowing = null;
				}
			}
		});

		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
		sShowing = this;
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "show " + width + "x" + height + " at " + x + "," + y);
		}
	}

	private View buildRow(Context context, final ActionItem item, float density) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (10 * density);
		// The right padding is doubled, leaving more room after the title.
		row.setPadding(pad, pad, pad * 2, pad);
		// Rows are at least 44 dip high.
		row.setMinimumHeight((int) (44 * density));

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(0, 96, 138)));
		states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.rgb(0, 96, 138)));
		// StateListDrawable uses the first matching state, so the empty state set must come last
		// as the fallback.
		states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		row.setBackgroundDrawable(states);

		if (item.getIcon() != null) {
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.getIcon());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = pad;
			row.addView(icon, lp);
		}

		TextView title = new TextView(context);
		title.setText(item.getTitle());
		title.setTextColor(Color.WHITE);
		title.setTextSize(16);
		row.addView(title);

		// The listener receives this row as its view, so it can read the item's tag from it.
		row.setTag(item.getTag());
		row.setClickable(true);
		row.setFocusable(true);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View.OnClickListener listener = item.getOnClickListener();
				if (listener != null) {
					listener.onClick(v);
				}
				// Dismisses after the listener runs, so a row always closes the popover even when
				// it has no listener.
				dismiss();
			}
		});
		return row;
	}
}
