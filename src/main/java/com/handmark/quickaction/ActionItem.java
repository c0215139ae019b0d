/*
 * Mutable settings for one popover row, read through package-private getters by QuickActionPopover
 * when show() builds the rows. A title or icon changed after show appears only on the next show.
 * The click listener is read at tap time, so replacing it takes effect even while the popover is
 * open.
 */
package com.handmark.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One row of a QuickActionPopover: a title, an optional icon, an optional tag and the listener
 * run when the row is tapped. The row is built when the popover is shown, so the item may still
 * be changed after it was added.
 */
public class ActionItem {
	private String mTitle = "";
	private Drawable mIcon = null;
	private String mTag = null;
	private OnClickListener mListener = null;

	public ActionItem() {
	}

	public ActionItem(String title) {
		mTitle = title;
	}

	public ActionItem(String title, Drawable icon) {
		mTitle = title;
		mIcon = icon;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The tag is set on the row view, so the listener can read it from the view it gets.
	 */
	public void setTag(String tag) {
		mTag = tag;
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	String getTitle() {
		return mTitle;
	}

	Drawable getIcon() {
		return mIcon;
	}

	String getTag() {
		return mTag;
	}

	OnClickListener getOnClickListener() {
		return mListener;
	}
}
