/*
 * Stand-in for com.admarvel.android.ads.Utils (AdMarvel ads): only the ErrorReason the listener
 * is given.
 */
package com.admarvel.android.ads;

public final class Utils {

	public enum ErrorReason {
		NO_AD_FOUND
	}

	private Utils() {
	}
}
