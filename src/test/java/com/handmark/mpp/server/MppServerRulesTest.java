/*
 * Runs the server requests MppRSS, MppSetUser, MppImage and MppCreateChannel synchronously on the
 * test thread against the local content server, after a setup that creates the anonymous user and
 * loads its line-up. ContentServer.failNext arms a given number of answers with a status and a
 * delay. getRequestCount is read before and after each call, so each test counts only the requests
 * it causes and sees which were retried. Results are read from the request objects, from
 * ItemsDataCache and from AppSettings.
 */
package com.handmark.mpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.handmark.TestApp;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;

import java.net.InetAddress;
import java.net.ServerSocket;

import localserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * MppServerBase's rules that the jobs rest on, through the app's own requests and the content
 * server replacement: what is retried, what fails at once and with which code, and what an error
 * answer and an empty answer leave behind.
 */
@RunWith(RobolectricTestRunner.class)
public class MppServerRulesTest {

	/** As the app starts: storage, the server, the custom data handler, the anonymous user and its line-up. */
	@Before
	public void startAsTheAppDoes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestApp.startServers();
		CustomDataManager.initialize();
		// Both requests run on the test thread one after the other, so the user exists when the
		// line-up is requested.
		new MppNewUser(null, false, false).run();
		new MppRSS(null, true).run();
	}

	/** "No content" and time-outs are retried (rss three times), and the channel still arrives. */
	@Test
	public void noContentAndTimeOutsAreRetriedUntilTheChannelArrives() {
		int before = requests("rss");
		// Two 204 answers and then a real one make three requests in all.
		ContentServer.failNext("rss", 2, 204, 0);
		MppRSS rss = refresh("1001", 0);
		assertEquals(before + 3, requests("rss"));
		assertFalse(rss.isResponeError());
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("1001").getItemsCount() > 0);

		before = requests("rss");
		// One answer 1500 ms late against a 500 ms read timeout is one time-out; the retry then
		// succeeds, for two requests.
		ContentServer.failNext("rss", 1, 200, 1500);
		rss = refresh("1002", 500);
		assertEquals(before + 2, requests("rss"));
		assertFalse(rss.isResponeError());
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("1002").getItemsCount() > 0);

		before = requests("rss");
		// Four 204 answers outlast the first try plus three retries, so all four requests fail.
		ContentServer.failNext("rss", 4, 204, 0);
		// Marks the channel pending so the test can see the failure clear it.
		ItemsDataCache.getInstance().getBookmarkItemById("1001").setLastUpdatedPending();
		rss = refresh("1001", 0);
		assertEquals(before + 4, requests("rss"));
		assertTrue(rss.isResponeError());
		// with the tries used up the channel is no longer pending, so it can be refreshed again
		assertFalse(ItemsDataCache.getInstance().getBookmarkItemById("1001").isStillPending());
	}

	/**
	 * With no tries left a request fails with its reason as the code the screens read: setUser
	 * has no retries, so one time-out ends it with 408; a host that can't be reached gives 503.
	 */
	@Test
	public void aFailureEndsWith408ForATimeOutAnd503ForNoConnection() throws Exception {
		// An array, so the anonymous listener can store the finishing code.
		final int[] finished = { 0 };
		MppSetUser login = new MppSetUser(new Progress() {
			@Override
			public void onFinishedProgress(MppServerBase server, int code) {
				finished[0] = code;
			}
		});
		login.setLoginMode();
		login.setUsername(UserCache.getInstance().getCurrentUser().getUser());
		login.setPassword(UserCache.getInstance().getCurrentUser().getPassword());
		// 500 ms against the 1500 ms delay below makes the single try time out.
		login.setReadTimeout(500);
		int before = requests("setUser");
		ContentServer.failNext("setUser", 1, 200, 1500);
		login.run();
		assertEquals(before + 1, requests("setUser"));
		assertTrue(login.isResponeError());
		assertEquals(408, finished[0]);

		// Binding port 0 gets a free loopback port; closing it leaves a port nobody listens on, so
		// the image request can't connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		MppImage image = new MppImage("http://127.0.0.1:" + closed.getLocalPort() + "/data/images/harbor.jpg");
		image.run();
		assertTrue(image.isResponeError());
		assertEquals(503, image.getResponseCode());
		// A failed image request leaves Image null.
		assertNull(image.Image);
	}

	/**
	 * An empty answer is a failure and is not retried (its 200 is kept, MppServerBase.Process):
	 * the channel's pending refresh is reset, so the next refresh reads the channel whole again.
	 */
	@Test
	public void anEmptyAnswerFailsAtOnceAndTheNextRefreshReadsTheChannelAgain() {
		refresh("1003", 0);
		BookmarkItem channel = ItemsDataCache.getInstance().getBookmarkItemById("1003");
		channel.setLastUpdatedPending();	// as ChannelViewer.doRefresh before it asks
		int before = requests("rss");
		// A 200 with no delay is the empty answer this test is about; one is enough, as it is not
		// retried.
		ContentServer.failNext("rss", 1, 200, 0);
		MppRSS rss = refresh("1003", 0);
		assertEquals(before + 1, requests("rss"));
		assertTrue(rss.isResponeError());
		assertEquals(200, rss.getResponseCode());
		assertFalse(channel.isStillPending());
		// lastUpdated 0 and an empty token are the state that makes the next refresh read the
		// whole channel.
		assertEquals(0, channel.getLastUpdated());
		assertEquals("", channel.getToken());

		assertFalse(refresh("1003", 0).isResponeError());
		assertTrue(channel.getLastUpdated() > 0);
		assertFalse(channel.getToken().isEmpty());
	}

	/** An error answer fails the request and hands over the server's message, which the profile screen matches. */
	@Test
	public void anErrorAnswerFailsTheRequestWithTheServersMessage() {
		// No progress listener is passed; the result is read from the request itself.
		MppSetUser reminder = new MppSetUser(null);
		reminder.setPasswordReminder();
		reminder.setUsername("nobody");
		reminder.run();
		assertTrue(reminder.isResponeError());
		assertEquals("User could not be found.", reminder.getResponeString());

		MppCreateChannel create = new MppCreateChannel(null);	// anonymous users have no channels
		create.setTitle("Mine");
		create.run();
		assertTrue(create.isResponeError());
		assertFalse(create.getResponeString().isEmpty());
		// No channel id comes back when creation fails.
		assertNull(create.getNewChannelId());
	}

	/** Not paid until the server says so; a lapsed subscription's error auth="1" takes the token back. */
	@Test
	public void theSubscriptionFollowsTheServersAuthorization() {
		String user = UserCache.getInstance().getCurrentUser().getUser();
		AppSettings settings = AppSettings.getInstance();
		refresh("1007", 0);
		// Before the server marks the user paid, AuthWL is 0 and there is no token.
		assertEquals("0", settings.getAuthWL());
		assertEquals("", settings.getAuthToken());

		// The paid mark on the server is picked up by the next rss refresh.
		ContentServer.getStore().setPaid(user, true);
		refresh("1007", 0);
		assertEquals("1", settings.getAuthWL());
		assertFalse(settings.getAuthToken().isEmpty());

		ContentServer.getStore().setPaid(user, false);
		// Once the user is unpaid, the refresh itself fails and both settings go back.
		assertTrue(refresh("1007", 0).isResponeError());
		assertEquals("0", settings.getAuthWL());
		assertEquals("", settings.getAuthToken());
	}

	/** A channel's refresh as ChannelViewer sends it; readTimeout 0 keeps the request's own. */
	private static MppRSS refresh(String channelId, int readTimeout) {
		MppRSS rss = new MppRSS(null, channelId, GroupDataCache.getInstance());
		if (readTimeout > 0) {
			rss.setReadTimeout(readTimeout);
		}
		rss.run();
		return rss;
	}

	private static int requests(String servlet) {
		return ContentServer.getRequestCount(servlet);
	}

	/**
	 * A listener that ignores every event, so a test overrides only the one it reads.
	 */
	private static class Progress implements ISupportProgress {
		public void onStartProgress(MppServerBase server) {
		}

		public void onFinishedProgress(MppServerBase server, int code) {
		}

		public void onCommandCompleted(ISupportSupercall command) {
		}

		public void onCommandError(ISupportSupercall command) {
		}

		public void onAccountError(MppServerBase server) {
		}
	}
}
