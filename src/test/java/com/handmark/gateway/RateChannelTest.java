/*
 * Rates a channel from its card against the local content server. A second user's 5 is rated
 * first, so the card opens at one rating with five filled stars. This user's 2 then makes two
 * ratings, and the card updates its stars to the server's new average. Reopening the dialog shows
 * the user's own rating again.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rating a channel on its card: the server's average of its users' ratings comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class RateChannelTest {

	@Test
	public void aRatingBringsBackTheAverage() {
		TestApp.startServers();
		ContentServer.getStore().addUser("bob", "pw", "bob@example.org");
		// The other user's rating gives the channel one rating of 5 before this user rates.
		ContentServer.getStore().rate("bob", "1001", 5);
		Activity card = Card.open(Reading.openFavourite("World Desk"));
		assertTrue(Card.texts(card).contains("1 rating"));
		assertEquals(5, filledStars(card));

		card.findViewById(R.id.chandet_rating).performClick();
		RatingBar bar = (RatingBar) TestApp.popup().findViewById(R.id.ratingbar);
		// The dialog starts at zero because this user has not rated yet.
		assertEquals(0f, bar.getRating(), 0f);
		bar.setRating(2f);
		// Setting the bar sends the rating, and the card changes once the server's answer is back.
		TestApp.idleUntil(() -> Card.texts(card).contains("2 ratings"), 10000);
		// The average is (5 + 2) / 2 = 3.5, and the card shows it as three filled stars.
		assertEquals(3.5f, ContentServer.getStore().getRating("1001"), 0f);
		assertEquals(3, filledStars(card));

		// the card remembers the user's own rating
		card.findViewById(R.id.chandet_rating).performClick();
		assertEquals(2f, ((RatingBar) TestApp.popup().findViewById(R.id.ratingbar)).getRating(), 0f);
	}

	/**
	 * Counts the star images drawn from the filled star drawable; any other drawable counts as
	 * empty.
	 */
	private static int filledStars(Activity card) {
		int filled = 0;
		for (int id : new int[] { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 }) {
			if (shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star) {
				filled++;
			}
		}
		return filled;
	}
}
