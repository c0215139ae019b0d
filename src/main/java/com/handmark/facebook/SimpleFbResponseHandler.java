/*
 * Bridges Facebook callbacks onto the generic API handler: a Facebook error calls onError, and any
 * response calls onSuccess without reading it.
 */
package com.handmark.facebook;

import com.handmark.mpp.server.SimpleApiResponseHandler;

public class SimpleFbResponseHandler extends SimpleApiResponseHandler implements FacebookResultsListener {
	
	
	
	@Override
	public void onFacebookError() {
		onError();
	}

	@Override
	public void onFacebookResponse(String response, boolean isDeltaResponse,
			boolean previousUpdate) {
		onSuccess();
	}
}
