package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen's session starts and ends at Flurry, with the events of what the user does between. */
@RunWith(RobolectricTestRunner.class)
public class FlurrySessionTest {

	@Test
	public void aChannelsSessionAndViewReachFlurry() throws InterruptedException {
		ChannelViewer channel = Reading.openFavourite("World Desk");
		String user = UserCache.getInstance().getCurrentUser().getUser();
		assertEquals(user, FlurryAgent.userId);
		// Two open sessions: the start screen's and the viewer's. Going back ends the viewer's,
		// leaving one.
		assertEquals(2, FlurryAgent.sessions);

		TestApp.back(channel);
		assertEquals(1, FlurryAgent.sessions);
		List<String> kinds = new ArrayList<String>();
		for (FlurryAgent.Entry e : FlurryAgent.ENTRIES) {
			// Event entries get their name appended, so the list tells one event from another.
			kinds.add(e.kind + (e.kind.equals("event") ? " " + e.name : ""));
		}
		FlurryAgent.Entry view = TestApp.lastReport("channel_view");
		assertEquals("startSession", kinds.get(0));
		assertEquals("endSession", kinds.get(kinds.size() - 1));
		assertEquals("local-flurry-key", FlurryAgent.ENTRIES.get(0).name);
		assertEquals(user, view.params.get("user"));
		assertEquals("1001", view.params.get("channelid"));
		assertEquals("android", view.params.get("platform"));
		// each event counts as a page view
		assertEquals("pageView", kinds.get(kinds.indexOf("event channel_view") + 1));

		// after those screens, one crash of the app is reported once
		int before = FlurryAgent.ENTRIES.size();
		// The thread dies from an uncaught exception. join returns only after the thread ends, and
		// the uncaught-exception handler runs on that thread before it ends.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash after two screens");
		});
		crashing.start();
		crashing.join();
		List<String> errors = new ArrayList<String>();
		// Only entries added after the crash are counted, so earlier errors cannot match.
		for (FlurryAgent.Entry e : FlurryAgent.ENTRIES.subList(before, FlurryAgent.ENTRIES.size())) {
			if (e.kind.equals("error")) {
				errors.add(e.name);
			}
		}
		assertEquals(List.of("uncaught_error"), errors);
		// The reported message has to end with a bar followed by the exception's message.
		assertTrue(TestApp.lastReport("uncaught_error").params.get("message").endsWith("|crash after two screens"));
	}
}
