/*
 * Checks that the install referrer broadcast's campaign fields are attached to later analytics
 * events. The broadcast is sent before the app starts. After a channel is opened, the last
 * channel_view entry carries source, medium and campaign, and no term, since the referrer had
 * none.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.handmark.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install's campaign, from the store's referrer broadcast, goes with the events of its sessions. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

	@Test
	public void theCampaignGoesWithTheEvents() {
		// the store tells the new install where it came from
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=market&utm_medium=banner&utm_campaign=spring_launch"));
		// The idle lets the broadcast be handled before the app is started.
		TestApp.idleFor(100);

		Reading.openFavourite("World Desk");
		// The last channel_view entry recorded is the one the opened channel produced.
		FlurryAgent.Entry view = TestApp.lastReport("channel_view");
		assertEquals("spring_launch", view.params.get("utm_campaign"));
		assertEquals("market", view.params.get("utm_source"));
		assertEquals("banner", view.params.get("utm_medium"));
		// The referrer has no utm_term, so no empty entry is added for it.
		assertFalse(view.params.containsKey("utm_term"));
	}
}
