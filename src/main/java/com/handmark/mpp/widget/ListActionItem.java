/*
 * Plain holder of two public fields, set once by the constructor and read directly by adapters,
 * with no getters or checks.
 */
package com.handmark.mpp.widget;

/**
 * A row that stands for an action rather than content (for example "create channel" or "tap to
 * add"). Adapters tell the action by Id and show Label.
 */
public class ListActionItem {
	public String Id;
	public String Label;

	/**
	 * owner and iconRes are accepted for the callers' sake; no row draws an icon or reads the
	 * owner.
	 */
	public ListActionItem(Object owner, String id, String label, int iconRes) {
		Id = id;
		Label = label;
	}
}
