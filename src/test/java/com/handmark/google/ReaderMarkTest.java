/*
 * Marks a Reader item read and then unread through its long-press popover, waiting each time until
 * the Google server's record of read titles agrees.
 */
package com.handmark.google;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.GoogleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderMarkTest {

	private static final String TITLE = "Open data portal adds weather archive";

	@Test
	public void marksAnItemReadAndUnreadOnReader() throws Exception {
		Activity viewer = GoogleSteps.openReaderChannel(TITLE);

		View popover = GoogleSteps.pressItem(viewer, TITLE);
		popover.findViewById(R.id.markread).performClick();
		// The server learns of the mark asynchronously, so this waits on the server's list of read
		// titles.
		TestApp.idleUntil(() -> GoogleServer.readTitles().contains(TITLE), 10000);

		popover = GoogleSteps.pressItem(viewer, TITLE);
		// Once the item is read, the popover offers only the unread action.
		assertTrue(popover.findViewById(R.id.markread).getVisibility() != View.VISIBLE);
		popover.findViewById(R.id.markunread).performClick();
		TestApp.idleUntil(() -> !GoogleServer.readTitles().contains(TITLE), 10000);
	}
}
