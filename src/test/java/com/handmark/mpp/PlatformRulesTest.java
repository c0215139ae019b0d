/*
 * Checks small platform rules the rest of the app leans on: RunnableManager's queue order and its
 * dropping of a channel's requests, a Feed's round trip through CacheFileTool, Utils' lenient
 * number and date parsing, and the unit formatTimeSince picks. Each test stands alone and runs
 * under Robolectric, so the manager, the settings and the application context are all available.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

	@Test
	public void runnableManagerRunsInOrderFrontFirstAndDropsALeftChannelsRequests() throws Exception {
		// Synchronized, as the manager's worker adds to it while the test thread reads it at the
		// end.
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		RunnableManager rm = RunnableManager.getInstance();
		AppSettings.getInstance().setActiveChannel("c1");
		// This first request holds the worker on gate, so every later push, the front push and the
		// removal all act on a waiting queue.
		rm.pushRequest(new Runnable() {
			public void run() {
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		// Pushed while c1 is the active channel, so the assertion below expects it to be tagged c1
		// and gone after the removal.
		rm.pushRequest(record(ran, "a"));
		AppSettings.getInstance().setActiveChannel("c2");
		rm.pushRequest(record(ran, "b"));
		// Goes ahead of b though it was pushed after it.
		rm.pushRequestAtFront(record(ran, "front"));
		rm.pushRequest(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		rm.removeRequestsWithTag("c1");
		gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The order is front, then b; a never runs, and the blocking and done runnables record
		// nothing.
		assertEquals(List.of("front", "b"), ran);
	}

	private static Runnable record(final List<String> ran, final String name) {
		return new Runnable() {
			public void run() {
				ran.add(name);
			}
		};
	}

	@Test
	public void aFeedSurvivesTheCacheFile() {
		Feed feed = new Feed("f1", "[twitter]");
		feed.setLink("http://127.0.0.1/feed.xml");
		feed.setKey("news");
		CacheFileTool tool = new CacheFileTool("feedtest.dat", Configuration.getApplicationContext(), false);
		assertTrue(tool.Save(feed));
		Feed read = new Feed();
		assertTrue(tool.Load(read));
		assertEquals("f1", read.getId());
		assertEquals("http://127.0.0.1/feed.xml", read.getLink());
		assertEquals("news", read.getKey());
	}

	@Test
	public void utilsParseLeniently() {
		assertEquals(0, Utils.ParseInteger("12a"));
		assertEquals(0, Utils.ParseInteger(null));
		assertEquals(42, Utils.ParseInteger(" 42 "));
		// An ISO 8601 form and an RFC 1123 form of the same instant both give the same epoch
		// milliseconds.
		assertEquals(1332691500000L, Utils.ParseTimestamp("2012-03-25T16:05:00Z").getTime());
		assertEquals(1332691500000L, Utils.ParseTimestamp("Sun, 25 Mar 2012 16:05:00 GMT").getTime());
		assertSame(Utils.MinimumDate, Utils.ParseTimestamp("yesterday"));
	}

	@Test
	public void timeSinceCountsTheLargestUnit() {
		// Ten days in milliseconds, 864000000, so the earlier times below stay positive.
		long now = 10L * 24 * 3600 * 1000;
		android.content.Context ctx = Configuration.getApplicationContext();
		// 3 hours and 5 ms ago reads as the hour format with count 3, and 30 seconds ago reads as
		// the fixed minuteago text.
		assertEquals(ctx.getString(com.handmark.mpp.dev.R.string.hourago_fmt, 3L), Utils.formatTimeSince(ctx, now, now - 3 * 3600 * 1000 - 5));
		assertEquals(ctx.getString(com.handmark.mpp.dev.R.string.minuteago), Utils.formatTimeSince(ctx, now, now - 30 * 1000));
	}
}
