/*
 * Signs a user with a profile into Google from the RSS tab of a new channel's sources, picks one
 * Reader subscription, and creates a private channel named after it. The channel must open with
 * the subscription's items, and the content server must hold exactly one channel for that user,
 * under the chosen name. The row helper finds list rows by text among the rows laid out; string
 * reads app resources.
 */
package com.handmark.google;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderSourceTest {

	@Test
	public void aReaderSubscriptionBecomesTheSourceOfANewChannel() throws Exception {
		// a user with a profile, who may create channels
		TestApp.startServers();
		// The user is added to the server's store and made the app's current user, so the app acts
		// as ann, who may create channels.
		ContentServer.getStore().addUser("ann", "secret", "ann@example.org");
		UserCache.getInstance().getCurrentUser().setUser("ann");
		UserCache.getInstance().getCurrentUser().setPassword("secret");
		Activity create = GoogleSteps.tap(GoogleSteps.tap(GoogleSteps.launch(), "News"), string(R.string.create_channel));
		create.findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		View sources = create.findViewById(R.id.add_sources_screen);
		sources.findViewById(R.id.rss_tab).performClick();
		ListView list = (ListView) sources.findViewById(R.id.sources_list);
		TestApp.idleFor(100);
		// The RSS tab offers a sign-in row, and Google's sign-in starts from it.
		row(list, string(R.string.sign_in_to_google)).performClick();
		GoogleSteps.approveSignIn(TestApp.startWhenAsked());

		// the subscriptions, with their feeds' addresses
		TestApp.idleUntil(() -> TestApp.texts(list).size() == 5, 10000);
		assertEquals(Arrays.asList(string(R.string.google_reader_header), "Tech Notes", "127.0.0.1:18080/data/feeds/tech.xml",
				"Kitchen Table", "127.0.0.1:18080/data/feeds/life.xml"), TestApp.texts(list));
		row(list, "Kitchen Table").performClick();
		// Create is pressed once with the source chosen, and once more after the name and the
		// Private tab are set.
		create.findViewById(R.id.create_btn).performClick();
		((EditText) create.findViewById(R.id.name_text)).setText("Ann's Kitchen");
		create.findViewById(R.id.private_tab).performClick();
		create.findViewById(R.id.create_btn).performClick();

		// the new channel opens with the subscription's items
		Activity viewer = TestApp.startWhenAsked();
		TestApp.idleUntil(() -> GoogleSteps.pane(GoogleSteps.currentPage(viewer), "Five soups for rainy evenings") != null, 10000);
		// The store must list exactly one channel for ann, carrying the given name.
		List<String> mine = ContentServer.getStore().getChannelIds("ann");
		assertEquals(1, mine.size());
		assertEquals("Ann's Kitchen", ContentServer.getStore().getChannelTitle(mine.get(0)));
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The row of the list showing the text. */
	private static View row(ListView list, String text) {
		// Only the rows currently laid out are searched. A row that is absent throws an
		// AssertionError listing the list's texts.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (TestApp.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + TestApp.texts(list));
	}
}
