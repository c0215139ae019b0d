/*
 * Lists sources already chosen: it runs no searches and always shows images, and reconcileSources
 * merges another adapter's selected rows into its own list, keeping a NOITEMS placeholder row in
 * step with whether anything is selected.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.server.MppCreateChannel;

import java.util.ArrayList;

public abstract class BaseSelectedAdapter extends BaseSourceAdapter {

	public BaseSelectedAdapter(SourceAdapterListener listener) {
		super(listener);
		mAlwaysDisplayImage = true;
	}

	public void startSearch(Context context, String searchTerm) {
	}

	public boolean isSourceAdapter() { return false; }
	
	public void addFeed(Context context, Feed feed) {
	}
	
	/**
	 * Rows already present are reselected in place rather than duplicated. When any row is
	 * selected, one placeholder is removed and the listener told; only an empty list gets a new
	 * placeholder.
	 */
	public void reconcileSources(Context context, AbsBaseSourceAdapter adapter) {
		if (adapter != null) {
			ArrayList<BaseAdapterItem> selectedItems = adapter
					.getSelectedItems();
			for (BaseAdapterItem item : selectedItems) {
				if (!sourceItemExists(item)) {
					addSelectedSourceItem(item);
				}
			}
		}

	if (getSourceCount() != 0) {
		for (BaseAdapterItem item : mItems) {
			if (item.mItemType == BaseItemType.NOITEMS) {
				// Breaking right after the removal keeps the for-each iterator from being used on
				// the changed list.
				mItems.remove(item);
				break;
			}
		}

		if (mListener != null) {
			mListener.onSourcesChanged(this);
		}
	} else if (mItems.size() == 0) {
		BaseAdapterItem item = new BaseAdapterItem(BaseItemType.NOITEMS);
		item.mItemText = context.getString(getNoSourceItemsStringId());
		mItems.add(item);
	}
	}

	protected abstract int getNoSourceItemsStringId();
	
	public void addSelectedUrls(MppCreateChannel channel) {
	}
	
	protected void addSelectedSourceItem(BaseAdapterItem item) {
		item.mPending = false;
		mItems.add(item);
	}

	protected boolean sourceItemExists(BaseAdapterItem newitem) {
		boolean found = false;
		for (BaseAdapterItem item : mItems) {
			if (item.equals(newitem)) {
				found = true;
				item.mSelected = true;
				break;
			}
		}
		
		return found;
	}


}
