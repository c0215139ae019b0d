/*
 * Treats a Flickr group as a FlickrUser whose avatar request queues a GroupIconQuery, keyed by
 * nsid, instead of the user IconQuery.
 */
package com.handmark.flickr;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.RunnableManager;

public class FlickrGroup extends FlickrUser {
	
	@Override
	public void requestAvatarUrl(ISupportProgress iSupportProgress) {
		//launch the GroupIconQuery
		GroupIconQuery query = new GroupIconQuery(this, iSupportProgress);
		RunnableManager.getInstance().pushRequest(query);
	}
}
