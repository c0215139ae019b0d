/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: a Facebook dialog
 * could not reach its page (or the app reports a failure in that form).
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;
	private final String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	@Override
	public String toString() {
		// Unlike the SDK's class, this adds the code and the URL.
		return super.toString() + " (" + mErrorCode + ", " + mFailingUrl + ")";
	}
}
