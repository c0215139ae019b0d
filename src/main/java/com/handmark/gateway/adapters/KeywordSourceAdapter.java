/*
 * Offers a single keyword search result: startSearch adds one ABOUT item for a non-empty query and
 * notifies the listener, and clearSearch puts the pending items back after the base class clears.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

public class KeywordSourceAdapter extends BaseSourceAdapter {
	
	// debugging
	private static final String TAG = "gtwy:KeywordSourceAdapter";

	public KeywordSourceAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.KEYWORD_ADAPTER;
	}

	@Override
	public String getAdapterBehaviors() {
		return "";
	}

	@Override
	public void clearSearch() {
		super.clearSearch();
		appendPendingItems();
	}
	
	@Override
	public void startSearch(Context ctxt, String searchQuery) {
		if(Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "startSearch() " + searchQuery);
		}
		// Only the first call while the flag is false builds the item; later calls do nothing,
		// whatever the query.
		if(!mSearchStarted) {
			mSearchStarted = true;
			BaseAdapterItem bai;
			// An empty query still sends both notifications but adds no item.
			if(searchQuery.length() > 0) {
				String text = ctxt.getString(R.string.tier1_about);
				bai = new BaseAdapterItem(BaseItemType.ABOUT);
				bai.mItemText = text.replace("@KEYWORD@", searchQuery);
				bai.mItemTerm1 = searchQuery;
				bai.mItemLink = "search";
				mItems.add(bai);
			}
			
			// notifications
			if(mListener != null) {
				mListener.onSearchStarted(this);
			}
			if(mListener != null) {
				mListener.onSourcesChanged(this);
			}
			notifyDataSetChanged();
		}
	}
}
