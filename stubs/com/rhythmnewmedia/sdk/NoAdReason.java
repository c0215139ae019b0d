/*
 * Stand-in for com.rhythmnewmedia.sdk.NoAdReason (Rhythm NewMedia ads): why no ad came.
 */
package com.rhythmnewmedia.sdk;

public enum NoAdReason {
	NO_AD_AVAILABLE
}
