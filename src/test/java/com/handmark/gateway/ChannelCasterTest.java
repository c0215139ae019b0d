/*
 * Checks that Robolectric builds the application from the manifest as ChannelCaster, and that both
 * static context accessors return that same instance. It also checks that Configuration reads its
 * properties file, with a key that is absent reading as an empty string.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.handmark.mpp.data.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelCasterTest {

	@Test
	public void startsFromTheManifestWithItsProperties() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ChannelCaster);
		assertSame(app, ChannelCaster.getContext());
		assertSame(app, Configuration.getApplicationContext());
		assertEquals("http://127.0.0.1:18080/mpp", Configuration.getProperty("mpp-baseurl"));
		assertEquals("android", Configuration.getProperty("mpp-client"));
		// a key the file doesn't hold reads as empty
		assertEquals("", Configuration.getProperty("no-such-key"));
	}
}
