/*
 * Runs the Flickr query classes synchronously by calling run() on the test thread, against the
 * local servers started before each test, then reads the parsed fields straight from the query and
 * model objects. Each query is built with null as its last argument, and its results are read once
 * run returns.
 */
package com.handmark.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.handmark.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flickr queries channel creation runs, on the Flickr replacement: the e-mail branch of the
 * people search, the service's error answer, and where the avatars of people and groups come from.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrQueriesTest {

	/**
	 * Every query needs the local servers up before it runs.
	 */
	@Before
	public void servers() {
		TestApp.startServers();
	}

	@Test
	public void aPersonIsFoundByNameOrEmailAndAnUnknownOneGivesTheServicesError() {
		UserQuery byName = new UserQuery("old town", UserQuery.SEARCH_TYPE.username, null);
		byName.run();
		UserQuery byEmail = new UserQuery("walks@oldtown.example", UserQuery.SEARCH_TYPE.email, null);
		byEmail.run();
		// The e-mail branch is the one that gives call id 505, which tells it apart from the name
		// search.
		assertEquals(505, byEmail.getCallId());
		// Both searches have to resolve to the same person, with identical username, id and NSID.
		for (UserQuery q : new UserQuery[] { byName, byEmail }) {
			assertFalse(q.isResponeError());
			assertEquals("Old Town", q.getResult().getUsername());
			assertEquals("40110002@N01", q.getResult().getId());
			assertEquals("40110002@N01", q.getResult().getNsid());
		}

		UserQuery nobody = new UserQuery("nobody", UserQuery.SEARCH_TYPE.username, null);
		nobody.run();
		// An unknown name gives no results, an error flag, and the service's own error text as the
		// response string.
		assertFalse(nobody.foundResults());
		assertTrue(nobody.isResponeError());
		assertEquals("User not found1", nobody.getResponeString());
	}

	@Test
	public void avatarsComeFromTheIconFarmOrAreFlickrsDefaultAndAGroupGetsItsId() {
		FlickrUser withIcon = new FlickrUser();
		withIcon.setId("40110001@N01");
		withIcon.setNsid("40110001@N01");
		new IconQuery(withIcon, null).run();
		assertEquals("http://farm1.static.flickr.com/2101/buddyicons/40110001@N01.jpg", withIcon.getAvatarUrl());

		// This user gets no NSID set, and the assertion expects the default avatar.
		FlickrUser withoutIcon = new FlickrUser();
		withoutIcon.setId("40110002@N01");
		new IconQuery(withoutIcon, null).run();
		assertEquals("http://www.flickr.com/images/buddyicon.jpg", withoutIcon.getAvatarUrl());

		GroupQuery groups = new GroupQuery("old town", null);
		groups.run();
		assertEquals(2, groups.getResults().size());
		FlickrGroup group = groups.getResults().get(0);
		assertEquals("Old Town Walks", group.getUsername());
		// A group search leaves the id null; only GroupIconQuery fills it, together with the
		// avatar URL.
		assertEquals(null, group.getId());
		new GroupIconQuery(group, null).run();
		assertEquals("70220002@N01", group.getId());
		assertEquals("http://farm2.static.flickr.com/3202/buddyicons/70220002@N01.jpg", group.getAvatarUrl());
	}
}
