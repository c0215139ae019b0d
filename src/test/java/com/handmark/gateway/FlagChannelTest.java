/*
 * Opens the World Desk favourite's card and flags the channel through its share popover. On the
 * flag screen it toggles reasons, adds a comment and sends. It then polls the local store until
 * the report is recorded and channel 1001 has left the user's line-up, and finally checks the
 * start screen's favourites.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Flagging a channel from its card for two reasons: the report reaches the server and the channel leaves the favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class FlagChannelTest {

	@Test
	public void aFlaggedChannelIsReportedAndRemoved() {
		ChannelViewer viewer = Reading.openFavourite("World Desk");
		Activity card = Card.open(viewer);
		// The share button opens a popover whose entries include Flag.
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(R.string.flag));
		Activity flag = TestApp.startNext();

		// Send waits for a reason; a reason tapped twice is dropped again
		assertFalse(flag.findViewById(R.id.send_btn).isClickable());
		// Violent is tapped twice, so only sexual and other remain selected.
		flag.findViewById(R.id.violent).performClick();
		flag.findViewById(R.id.other).performClick();
		flag.findViewById(R.id.sexual).performClick();
		flag.findViewById(R.id.violent).performClick();
		assertTrue(flag.findViewById(R.id.send_btn).isClickable());
		((EditText) flag.findViewById(R.id.comments)).setText("Links to spam");
		flag.findViewById(R.id.send_btn).performClick();
		assertTrue(flag.isFinishing());

		String user = UserCache.getInstance().getCurrentUser().getUser();
		// The report and the line-up removal arrive asynchronously; both have to hold before the
		// test goes on.
		TestApp.idleUntil(() -> !ContentServer.getStore().getReports("1001").isEmpty()
			&& !ContentServer.getStore().getLineup(user).contains("1001"), 10000);
		List<String> reports = ContentServer.getStore().getReports("1001");
		// The report lists the reasons as sexual then other, not in tap order, followed by the
		// comment, the channel path and the user.
		assertEquals(List.of("sexual,other: Links to spam\n\nChannelPath = News/World Desk\n\nUser=" + user), reports);
		card.finish();
		Activity home = Card.home(viewer);
		assertFalse(Card.favourites(home).contains("World Desk"));
		assertTrue(Card.favourites(home).contains("Tech Notes"));
	}
}
