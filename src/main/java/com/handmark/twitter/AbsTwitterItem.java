package com.handmark.twitter;

import com.handmark.mpp.data.BaseItem;

/**
 * Base item for Twitter content
 * 
 */
public abstract class AbsTwitterItem extends BaseItem {

	/**
	 * Each concrete Twitter item supplies its own tweeted link.
	 */
	public abstract String getTweetedLink();
}
