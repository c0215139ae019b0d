/*
 * Backs a list of source rows: search results live in mItems, which the Android list reads through
 * getCount, getItem and getView, and getView hands each row to an abstract builder chosen by its
 * BaseItemType. movePendingSelections copies selected rows into mPendingItems and then clears the
 * search, so selections outlive a new search. getSelectedItems reports selected rows from both
 * lists. Row items also build their own server string and notify their own observers, while the
 * ISupportProgress callbacks are left empty.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class AbsBaseSourceAdapter extends BaseAdapter implements
		ISupportProgress {
	protected static final int ABBREV_COUNT = 5;
	private static final String TAG = "AbsBaseSourceAdapter";

	/**
	 * Callbacks passed to the constructor and kept in mListener; subclasses fire them, as
	 * BaseSelectedAdapter does with onSourcesChanged.
	 */
	public interface SourceAdapterListener {
		void onSourcesChanged(AbsBaseSourceAdapter adapter);
		void onSearchStarted(AbsBaseSourceAdapter adapter);
		void onSearchFinished(AbsBaseSourceAdapter adapter);
	}

	/**
	 * Each constant's ordinal is the row's Android view type, so the number of constants must
	 * match getViewTypeCount.
	 */
	protected enum BaseItemType {
		ABOUT, HEADER, CONTAINER, CONTAINED_LINK, LINK, SHOW_MORE, SEARCHING, NOITEMS, 
	}

	/**
	 * One list row; which fields matter depends on mItemType, and the string fields start empty
	 * rather than null.
	 */
	public class BaseAdapterItem extends Observable {
		public String mItemText = "";
		public String mItemText2 = "";
		public String mItemTerm1 = "";
		public String mItemTerm2 = "";
		public String mItemLink = "";
		public String mItemImage = "";
		public String mProfileUrl = "";
		public Object mTag;
		public boolean mSelected = false;
		public boolean mExpanded = false;
		public boolean mPending = false;
		public BaseItemType mItemType;
		public boolean mCombined = false;
		/**
		 * Created lazily by addObserver, so notifyObservers does nothing until an observer is
		 * added.
		 */
		private ArrayList<Observer> observers;

		public BaseAdapterItem(BaseItemType type) {
			mItemType = type;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;

			if (o instanceof BaseAdapterItem) {
				BaseAdapterItem item = (BaseAdapterItem) o;
				boolean bValid = item.mItemText.equals(mItemText)
						&& item.mItemType == mItemType;
				if (bValid) {
					bValid = bValid && item.mItemLink.equals(mItemLink);
					bValid = bValid && item.mItemImage.equals(mItemImage);
					bValid = bValid && item.mItemTerm1.equals(mItemTerm1);
					bValid = bValid && item.mItemTerm2.equals(mItemTerm2);
				}

				result = bValid;
			}

			return result;
		}

		/**
		 * Builds carriage-return separated fields: text, behaviors, link, term1, then term2 and
		 * image only when non-empty. For example, text News, behaviors rss, mCombined true, link
		 * L, term1 q, and empty term2 and image give News\rrss,combined\rL\rq.
		 */
		public String toServerFormat() throws IllegalStateException {
			String behaviors = getAdapterBehaviors();
			if (mCombined) {
				behaviors += ",combined";
			}
			
			// Fields are separated by carriage returns
			StringBuilder sb = new StringBuilder(mItemText).append(
					'\r').append(behaviors).append(
					'\r')
					.append(mItemLink);
			
			// The first term is required; without it the caller gets IllegalStateException and no
			// string is returned.
			if (mItemTerm1 != null && mItemTerm1.length() > 0) {
				sb.append('\r').append(mItemTerm1);
			} else {
				throw new IllegalStateException(
						"Attempting to create a channel without any paramters");
			}

			if (mItemTerm2 != null && mItemTerm2.length() > 0) {
				sb.append('\r').append(mItemTerm2);
			}

			if (mItemImage != null && mItemImage.length() > 0) {
				sb.append('\r').append(mItemImage);
			}

			return sb.toString();
		}

		@Override
		public void notifyObservers() {
			if (observers != null) {
				for (Observer obs : observers) {
					obs.update(this, null);
				}
			}
		}

		@Override
		public void addObserver(Observer observer) {
			if (observers == null) {
				observers = new ArrayList<Observer>();
			}
			observers.add(observer);
		}

	}

	protected View.OnClickListener mOnClickSelected = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onItemClicked(v);
		}
	};

	public AbsBaseSourceAdapter(SourceAdapterListener listener) {
		mListener = listener;
	}
	
	/**
	 * Collects selected visible rows first, then selected pending rows. Each getCount and getItem
	 * call takes the mItems lock separately, not once for the whole loop, and mPendingItems is
	 * read without a lock.
	 */
	public ArrayList<BaseAdapterItem> getSelectedItems() {
		ArrayList<BaseAdapterItem> selectedItems = new ArrayList<BaseAdapterItem>();
		BaseAdapterItem item;
		int nCount = getCount();
		
		for (int i = 0; i < nCount; i++) {
			item = (BaseAdapterItem) getItem(i);
			if (item != null && item.mSelected) {
				selectedItems.add(item);
			}		
		}

		for (BaseAdapterItem pitem : mPendingItems) {
			if (pitem.mSelected) {
				selectedItems.add(pitem);
			}
		}

		return selectedItems;
	}

	public boolean isSearchStarted() {
		return mSearchStarted;
	}

	public boolean isSourceAdapter() { return true; }

	public abstract String getAdapterBehaviors();

	public abstract int getAdapterId();

	public String getSearchTerm() {
		return mSearchTerm;
	}

	/**
	 * Resets the search state and visible rows but leaves mPendingItems intact.
	 */
	public void clearSearch() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "clearSearch");
		}

		mSearchStarted = false;
		mSearchTerm = "";
		mItems.clear();
	}

	/**
	 * Matching uses BaseAdapterItem.equals, so an item equal to one already pending is not added
	 * again.
	 */
	public void movePendingSelections() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "movePendingSelections");
		}

		ArrayList<BaseAdapterItem> pendingItems = getSelectedItems();

		synchronized (mPendingItems) {
			for (BaseAdapterItem item : pendingItems) {
				if (!pendingItemExists(item)) {
					mPendingItems.add(item);
					item.mPending = true;
				}
			}
		}

		// Must run after the copy above, since clearSearch empties the mItems that
		// getSelectedItems read from.
		clearSearch();
	}

	/**
	 * Puts pending rows back at the end of the visible list, without locking either list.
	 */
	protected void appendPendingItems() {
		for (BaseAdapterItem item : mPendingItems) {
			mItems.add(item);
		}
	}

	private boolean pendingItemExists(BaseAdapterItem newitem) {
		boolean found = false;
		for (BaseAdapterItem item : mPendingItems) {
			if (item.equals(newitem)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Counts selected rows in mItems only; pending rows count only once they have been appended to
	 * mItems.
	 */
	public int getSourceCount() {
		int selected = 0;
		synchronized (mItems) {
			for (BaseAdapterItem item : mItems) {
				if (item.mSelected) {
					selected++;
				}

			}
		}
		return selected;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * No row is enabled as a list item, so taps must be handled by listeners on the row views,
	 * such as mOnClickSelected.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	public int getViewTypeCount() {
		return 8; // The equivalent of the number of enums in BaseItemType
	}

	/**
	 * Android needs this below getViewTypeCount; a null row falls back to 0, the ABOUT type.
	 */
	public int getItemViewType(int position) {
		BaseAdapterItem item = (BaseAdapterItem) getItem(position);
		return (item != null) ? item.mItemType.ordinal() : 0;
	}

	public int getCount() {
		synchronized (mItems) {
			return mItems.size();
		}
	}

	/**
	 * An out-of-range position throws IndexOutOfBoundsException from the list.
	 */
	public Object getItem(int position) {
		synchronized (mItems) {
			return mItems.get(position);
		}
	}

	/**
	 * Ids are positions, so a row's id changes when rows before it are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public abstract void startSearch(Context context, String searchTerm);

	protected abstract View getContainedLinkView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getContainerView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getHeaderView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getMoreView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getLinkView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getSimpleTextView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract View getAboutView(BaseAdapterItem item,
			View convertView, Context context);

	protected abstract void onItemClicked(View item);

	/**
	 * SEARCHING and NOITEMS share the simple text builder; an item whose type is null matches no
	 * branch and yields null.
	 */
	public View getView(BaseAdapterItem item, View convertView, ViewGroup parent) {
		View newview = null;
		Context context = parent.getContext();

		if (item.mItemType == BaseItemType.ABOUT) {
			newview = getAboutView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.LINK) {
			newview = getLinkView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.HEADER) {
			newview = getHeaderView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.SEARCHING
				|| item.mItemType == BaseItemType.NOITEMS) {
			newview = getSimpleTextView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.CONTAINER) {
			newview = getContainerView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.SHOW_MORE) {
			newview = getMoreView(item, convertView, context);
		} else if (item.mItemType == BaseItemType.CONTAINED_LINK) {
			newview = getContainedLinkView(item, convertView, context);
		}

		return newview;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BaseAdapterItem item = (BaseAdapterItem) getItem(position);
		return getView(item, convertView, parent);
	}

	@Override
	public void onStartProgress(MppServerBase server) {
	}

	@Override
	public void onFinishedProgress(MppServerBase server, int iResultCode) {
	}

	@Override
	public void onCommandCompleted(ISupportSupercall server) {
	}

	@Override
	public void onCommandError(ISupportSupercall server) {
	}

	@Override
	public void onAccountError(MppServerBase server) {
	}

	protected int imageViewIconId = -1;
	protected String mSearchTerm = "";
	protected boolean mSearchStarted = false;
	protected boolean mAlwaysDisplayImage = false;
	protected ArrayList<BaseAdapterItem> mItems = new ArrayList<BaseAdapterItem>();
	protected ArrayList<BaseAdapterItem> mPendingItems = new ArrayList<BaseAdapterItem>();
	protected SourceAdapterListener mListener = null;
	protected View.OnClickListener mOnClickImage;
	/**
	 * Created at construction, so the adapter must be built on a thread that has a Looper.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * The layout flags are read once, when the adapter is created.
	 */
	protected boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	protected boolean mIsMediumPhone = Configuration.isMediumPhone();
	protected boolean mIsMediumDensity = Configuration.isMediumDensity();
	/**
	 * Field initializers run in order, so this must stay below the two flags it combines.
	 */
	protected boolean mIsTabletDevice = (mIsLargeDevice || mIsXLargeDevice);
}
