/*
 * Holds the keyword sources the user has already chosen for a channel. addFeed turns a
 * non-combined feed into a selected ABOUT item whose text names the keyword. addSelectedUrls later
 * writes every selected item into a create-channel command, along with companion combined items.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;

public class KeywordSelectedAdapter extends BaseSelectedAdapter {

	public KeywordSelectedAdapter(SourceAdapterListener listener) {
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
	protected int getNoSourceItemsStringId() {
		return R.string.no_tier1_sources;
	}

	@Override
	public void addFeed(Context ctxt, Feed aFeed) {
		if(aFeed != null && !aFeed.hasAttribute(Group.Attributes.Combined)) {
			// When no source is counted yet, anything already in the list is cleared so the new
			// item is not appended after leftover rows.
			if(getSourceCount() == 0) {
				mItems.clear();
			}
			String text = ctxt.getString(R.string.tier1_about);
			BaseAdapterItem bai = new BaseAdapterItem(BaseItemType.ABOUT);
			bai.mItemTerm1 = aFeed.getParam1();
			bai.mItemText = text.replace("@KEYWORD@", bai.mItemTerm1);
			bai.mSelected = true;
			bai.mItemLink = "search";
			mItems.add(bai);
			if(mListener != null) {
				mListener.onSourcesChanged(this);
			}
		}
	}

	@Override
	public void addSelectedUrls(MppCreateChannel cmd) {
		BaseAdapterItem bai;
		int count = getCount();
		for(int i = 0; i < count; ++i) {
			bai = (BaseAdapterItem)getItem(i);
			if(bai.mSelected) {
				// Each selected item is sent first, followed by three companion items marked
				// combined, so one selected keyword adds four URLs to the command.
				cmd.addUrl(bai.toServerFormat());

				// Add the combined foundation items
				bai = YoutubeSourceAdapter.createAboutItem(bai.mItemTerm1);
				bai.mCombined = true;
				cmd.addUrl(bai.toServerFormat());

				bai = FlickrSourceAdapter.createAboutItem(bai.mItemTerm1);
				bai.mCombined = true;
				cmd.addUrl(bai.toServerFormat());

				bai = TwitterSourceAdapter.createAboutItem(bai.mItemTerm1);
				bai.mCombined = true;
				cmd.addUrl(bai.toServerFormat());
			}
		}
	}
}
