/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK: the error the
 * Graph service (or the sign-in) answered with.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept in this stub; the SDK's FacebookError also carries an error type
	 * and an error code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
