/*
 * Checks that an update whose settings reset the user gives the install a new anonymous account
 * exactly once. The first launch makes an account. An older stored mpp_version together with the
 * upgrade_reset_user property then makes the second launch an update, which replaces the account.
 * Because that launch saves the current version, the third launch keeps the account and makes no
 * new one.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.TestApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An update whose settings reset the user: the next start makes the install a new account, once. */
@RunWith(RobolectricTestRunner.class)
public class HomeUpgradeTest {

	@Test
	public void anUpdateThatResetsTheUserMakesANewAccountOnce() {
		final MppCurrentUser user = UserCache.getInstance().getCurrentUser();
		TestApp.launch();
		// Waits until the first start has made an account, whose name is then remembered.
		TestApp.idleUntil(() -> user.getUser().length() > 0, 10000);
		final String before = user.getUser();

		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// Together, the older stored version and the reset property make the next start an update
		// that resets the user.
		prefs.edit().putString("mpp_version", "2.9").commit();
		Configuration.SetProperty("upgrade_reset_user", "1");
		TestApp.launch();
		TestApp.idleUntil(() -> user.getUser().length() > 0 && !user.getUser().equals(before), 10000);
		assertTrue(user.isAnonymous());
		// The update stores the current version, which is what keeps the next start from counting
		// as an update.
		assertEquals(Configuration.getMppVersion(), prefs.getString("mpp_version", ""));

		// the version is saved: the next start is no update and keeps the account
		final String after = user.getUser();
		TestApp.launch();
		// Three rss requests mean the third start has run through. Only two newUser requests were
		// ever made, one per account.
		TestApp.idleUntil(() -> ContentServer.getRequestCount("rss") == 3, 10000);
		assertEquals(after, user.getUser());
		assertEquals(2, ContentServer.getRequestCount("newUser"));
	}
}
