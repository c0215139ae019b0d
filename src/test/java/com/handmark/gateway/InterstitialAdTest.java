/*
 * Checks the interstitial ad's life cycle through the ad view's counters and the analytics stub's
 * recorded entries. The start makes one request and shows nothing. Leaving the app shows the ad
 * once and logs one impression, and no second ad is requested.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.handmark.TestApp;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start fetches an interstitial; leaving the app shows it, once a session. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	@Test
	public void leavingTheAppShowsTheInterstitial() {
		// The ad view reports an ad as available, so the request made at start succeeds.
		InterstitialAdView.sAdAvailable = true;
		Activity home = Reading.launch();
		assertEquals(1, InterstitialAdView.REQUESTS.get());
		assertEquals(0, InterstitialAdView.TAKEOVERS.get());

		// Backing out of home counts as leaving the app, which is when the fetched ad is shown.
		TestApp.back(home);
		assertEquals(1, InterstitialAdView.TAKEOVERS.get());
		int impressions = 0;
		for (FlurryAgent.Entry e : FlurryAgent.ENTRIES) {
			// Only ad_impression events whose placement parameter is 3 are counted.
			if ("ad_impression".equals(e.name) && "3".equals(e.params.get("placement"))) {
				impressions++;
			}
		}
		assertEquals(1, impressions);
		// the session's one interstitial is shown: no other is fetched
		assertEquals(1, InterstitialAdView.REQUESTS.get());
	}
}
