package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.handmark.TestApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's banner asks AdMarvel for an ad; with none to give, it shows the swappit placeholder page. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	@Test
	public void withNoAdTheBannerLoadsTheSwappitPage() {
		Activity home = Reading.launch();
		AdView banner = (AdView) home.findViewById(R.id.ad_layout_bottom);
		// The single child is the WebView whose shadow records the last URL it loaded.
		assertEquals(1, banner.getChildCount());
		String url = shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl();
		// Only a prefix and a suffix are checked, so the encoded user agent between them can be
		// anything.
		assertTrue(url, url.startsWith("http://swappit.tapad.com/swappit/ad?pub=YOUR_PUBLISHER_ID&prop=YOUR_PROPERTY_ID"
				+ "&contextType=app&adSize=320x50&userAgent="));
		// The uid parameter has to carry the device id that Configuration reports.
		assertTrue(url, url.endsWith("&uid=" + Configuration.getDeviceID()));

		// its impression is reported
		FlurryAgent.Entry impression = TestApp.lastReport("ad_impression");
		assertEquals("320x50", impression.params.get("swapit"));
		assertEquals("0", impression.params.get("placement"));
	}
}
