package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.xad.XadListing;
import com.handmark.xad.XadView;

import java.util.Arrays;

import localserver.XadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A channel swiped to holds an xAd listing for the brand's first keyword; tapping it opens its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class XadListingTest {

	@Test
	public void showsTheListingAndOpensItsPage() {
		ChannelViewer channel = Reading.openFromGuide("News", "World Desk");
		// swiping to the channel before puts ads into its list
		TestApp.drag(channel.findViewById(R.id.content_layout), 20, 200, 30, 0, 12);
		TestApp.idleUntil(() -> TestApp.viewWithText(Reading.currentList(channel), "Harbor Bean Roasters") != null, 10000);
		XadView ad = find(Reading.currentList(channel));
		assertEquals(Arrays.asList("Harbor Bean Roasters", "Espresso and pastries by the ferry"), TestApp.texts(ad));
		// a rating of 4.5 fills four stars of five
		assertEquals(R.drawable.star, starOf(ad, R.id.star_4));
		assertEquals(R.drawable.star_empty, starOf(ad, R.id.star_5));
		// the listing came with xAd's attribution
		assertNotNull(((XadListing) ad.getListingContent()).getAttribution());

		ad.performClick();
		Intent open = TestApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:18080/data/pages/site.html", open.getDataString());
		TestApp.idleUntil(() -> XadServer.events().contains("L100 click"), 10000);

		// on a phone with no maps app, a tap on the map opens nothing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ad.findViewById(R.id.thumbimage).performClick();
		assertEquals(null, TestApp.nextStarted());
	}

	private static int starOf(View ad, int id) {
		return shadowOf(((ImageView) ad.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static XadView find(View view) {
		if (view instanceof XadView && view.isShown()) {
			return (XadView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				XadView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
