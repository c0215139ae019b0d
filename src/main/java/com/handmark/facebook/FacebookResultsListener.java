/*
 * Callback pair through which a Facebook feed request reports its outcome.
 */
package com.handmark.facebook;

public interface FacebookResultsListener {
	public void onFacebookError();
	public void onFacebookResponse(final String response, boolean isDeltaResponse, boolean previousUpdate);
}
