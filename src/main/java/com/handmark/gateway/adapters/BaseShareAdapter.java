/*
 * Share adapter base that only passes the listener to its superclass.
 */
package com.handmark.gateway.adapters;

public abstract class BaseShareAdapter extends BaseSourceAdapter {

	public BaseShareAdapter(SourceAdapterListener listener) {
		super(listener);
	}

}
