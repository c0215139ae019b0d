/*
 * Opens the tweet screen directly with the intent that ShareItem builds for Twitter, filled with a
 * title and a link, and checks how the screen fits them into 140 characters. The first test covers
 * a long title cut with an ellipsis so that the link fits, the count of characters left, and the
 * send button turning off once that count goes negative. The second covers a link that is too long
 * on its own.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tweet screen's 140 characters: a long title is cut to fit its link, a longer text can't be sent. */
@RunWith(RobolectricTestRunner.class)
public class TwitterStatusUpdateTest {

	@Test
	public void aLongTitleIsCutAndTooLongATextCannotBeSent() {
		String url = "http://127.0.0.1:18080/s/abc";
		StringBuilder title = new StringBuilder();
		// Appends the 12-character phrase until the title has at least 150 characters: 12 copies
		// give 144, so the loop stops at 13 copies, which is 156.
		while (title.length() < 150) {
			title.append("Harbor news ");
		}
		// the intent the share helper builds for a tweet (ShareItem's Twitter action)
		Intent intent = new ShareItem(0, "", 2, true).getIntent(RuntimeEnvironment.getApplication());
		intent.putExtra(Intent.EXTRA_TITLE, title.toString());
		intent.putExtra(Intent.EXTRA_TEXT, url);
		Activity update = TestApp.start(intent);

		EditText message = (EditText) update.findViewById(R.id.message);
		TextView count = (TextView) update.findViewById(R.id.count);
		// The url is 28 characters long, so 140 - 28 - 4 = 108 title characters are kept, plus the
		// ellipsis. With one space and the url the message has 108 + 1 + 1 + 28 = 138 characters,
		// which leaves 2.
		String cut = title.substring(0, 140 - url.length() - 4) + "\u2026";
		assertEquals(cut + " " + url, message.getText().toString());
		assertEquals("2", count.getText().toString());
		assertTrue(update.findViewById(R.id.send_btn).isEnabled());

		message.append(" more");
		// " more" adds 5 characters: 138 + 5 = 143, so the counter shows 140 - 143 = -3 and send
		// turns off.
		assertEquals("-3", count.getText().toString());
		assertFalse(update.findViewById(R.id.send_btn).isEnabled());
	}

	@Test
	public void aLinkTooLongForATweetStillOpensTheScreen() {
		// The base is 52 characters and 8 copies of the 12-character phrase add 96, so the link is
		// 148 characters, more than a tweet.
		String url = "http://127.0.0.1:18080/data/stories/world.html?from=" + "harbor-news-".repeat(8);
		// the same share of a story whose link alone is longer than a tweet
		Intent intent = new ShareItem(0, "", 2, true).getIntent(RuntimeEnvironment.getApplication());
		intent.putExtra(Intent.EXTRA_TITLE, "Harbor news");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		Activity update = TestApp.start(intent);

		// the screen opens with the title cut to its ellipsis before the whole link, and can't be sent
		EditText message = (EditText) update.findViewById(R.id.message);
		// All of the title is dropped except its ellipsis, and the link is kept whole.
		assertEquals("\u2026 " + url, message.getText().toString());
		// The message is 1 + 1 + 148 = 150 characters, 10 over the limit, so send stays off.
		assertFalse(update.findViewById(R.id.send_btn).isEnabled());
	}
}
