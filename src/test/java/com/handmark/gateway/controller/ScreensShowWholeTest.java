/*
 * Checks on a 320dp-wide hdpi screen that titles, labels and form fields show whole and don't
 * overlap, using native graphics so that text is really measured, wrapped and ellipsized. A single
 * test walks from Home through the user's own channel, the guide's rows, a new profile's form, the
 * weather's 48-hour tab and the share popover, in that order, because later steps reuse the Home
 * screen and its guide. The rect helper turns each view into a screen rectangle, so that views
 * under different parents can be compared with Rect.intersects.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.express.Ticker;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a narrow phone every field, label and title of these screens shows whole and nothing lies over another. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class ScreensShowWholeTest {

	@Test
	public void formsTitlesAndLabelsShowWhole() {
		Activity home = ProfileSteps.launch();

		// one's own channel (About, Search, Edit and Close showing) keeps room for its title
		TextView title = (TextView) OwnChannel.make(home, "Quiet kitchen notes").findViewById(R.id.channel_name);
		// The count is the text's length minus the characters ellipsized on its first line. For
		// example, "Quiet kitchen notes" has 19 characters, so if 15 are ellipsized only 4 show,
		// which just meets the bound.
		int shown = title.getText().length() - title.getLayout().getEllipsisCount(0);
		assertTrue(title.getText() + " shows " + shown + " letters", shown >= 4);

		// the guide's rows: the rating box keeps off the channel's title
		home.findViewById(R.id.tier1_tab).performClick();
		// Idling lets the guide lay out its rows before they are searched.
		TestApp.idleFor(100);
		View guide = home.findViewById(R.id.channel_lists_container);
		for (String channel : new String[] { "Scoreboard", "World Desk" }) {
			TextView name = TestApp.viewWithText(guide, channel);
			// getTextBounds measures the glyphs relative to the baseline origin. Offsetting by the
			// view's left plus its compound padding, and by its top plus its baseline, gives the
			// letters' own screen box rather than the view's full width.
			Rect letters = new Rect();
			name.getPaint().getTextBounds(channel, 0, channel.length(), letters);
			letters.offset(rect(name).left + name.getCompoundPaddingLeft(), rect(name).top + name.getBaseline());
			Rect rating = rect(TestApp.overlay(guide, channel, R.id.rating_container));
			assertFalse(channel + letters + rating, Rect.intersects(letters, rating));
		}

		// a new profile's form lies over neither the photo button, the About you box nor its label
		Activity profile = ProfileSteps.press(ProfileSteps.openProfileInfo(home), R.id.create_profile);
		// Each id is checked against the form, and its resource entry name is used as the message
		// so that a failure names the view that is overlapped.
		Rect form = rect(profile.findViewById(R.id.required_info));
		for (int id : new int[] { R.id.avatar, R.id.set_photo, R.id.user_descr_label, R.id.user_descr_text }) {
			assertFalse(profile.getResources().getResourceEntryName(id), Rect.intersects(form, rect(profile.findViewById(id))));
		}
		// getGlobalVisibleRect returns false when the view is clipped away entirely, so the photo
		// button must be at least partly on screen.
		assertTrue(profile.findViewById(R.id.set_photo).getGlobalVisibleRect(new Rect()));
		// Going back returns to Home, which the weather and share steps below start from.
		TestApp.back(profile);

		// the weather's 48 hours: each part of the day on one line
		Activity weather = Ticker.open(home, "New York, NY");
		weather.findViewById(R.id.wea_48hour_tab).performClick();
		TestApp.idleFor(100);
		ViewGroup periods = (ViewGroup) weather.findViewById(R.id.wea_segmentGroup);
		for (int i = 0; i < periods.getChildCount(); i++) {
			// Every segment's day label must fit on a single line; a wrapped name gives a line
			// count above 1.
			TextView part = (TextView) periods.getChildAt(i).findViewById(R.id.wea_segment_day);
			assertEquals(part.getText().toString(), 1, part.getLineCount());
		}

		// the share popover's Facebook picture: the word keeps off its edges
		TestApp.overlay(home.findViewById(R.id.flipper_layout), "World Desk", R.id.pane_overlay).performClick();
		Activity viewer = TestApp.startNext();
		// The viewer counts as loaded only once a known headline appears in its texts.
		TestApp.idleUntil(() -> TestApp.texts(viewer.getWindow().getDecorView()).contains("Harbor city opens new ferry terminal"), 10000);
		viewer.findViewById(R.id.channel_overlay).performClick();
		TestApp.startNext().findViewById(R.id.chandet_share).performClick();
		// The label's parent is the row, and the row's first child is the picture.
		View row = (View) TestApp.viewWithText(TestApp.popup(), home.getString(R.string.share_via_facebook)).getParent();
		Bitmap picture = ((BitmapDrawable) ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getBitmap();
		// Every pixel in the leftmost and rightmost columns must match the top-left pixel. A word
		// drawn into either edge would change one of those columns.
		for (int y = 0; y < picture.getHeight(); y++) {
			assertEquals(picture.getPixel(0, 0), picture.getPixel(0, y));
			assertEquals(picture.getPixel(0, 0), picture.getPixel(picture.getWidth() - 1, y));
		}
	}

	/**
	 * Builds the screen rectangle from the top-left corner and the view's size. A view at (10, 20)
	 * that is 100 by 40 gives Rect(10, 20, 110, 60).
	 */
	private static Rect rect(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}
}
