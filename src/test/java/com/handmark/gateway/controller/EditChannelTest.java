/*
 * Renames an own channel and swaps its feed, then reads the result back through the guide and the
 * viewer. The editor is opened from the viewer's edit button and checked to be channel creation.
 * Its about screen holds the name field, the feed list and the add-sources button. After saving,
 * the build tab must show the new name and not the old one. The reopened channel must show an item
 * of the new feed but none of the old one.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One's own channel, edited from its viewer, gets a new name, loses its feed and gains another. */
@RunWith(RobolectricTestRunner.class)
public class EditChannelTest {

	@Test
	public void aRenamedChannelReadsItsNewSources() {
		Activity home = TestApp.launch();
		ChannelViewer viewer = OwnChannel.make(home, "Weeknight cooking");
		viewer.findViewById(R.id.editchannel).performClick();
		Activity editor = OwnChannel.editor();
		View about = editor.findViewById(R.id.about_screen);
		EditText name = (EditText) about.findViewById(R.id.name_text);
		assertEquals("Weeknight cooking", name.getText().toString());

		// the feed's remove button on the about screen's feeds tab
		((RadioGroup) about.findViewById(R.id.sources_group_header)).check(R.id.rss_tab);
		View selections = about.findViewById(R.id.selections_list);
		View row = TestApp.viewWithText(selections, "Kitchen Table");
		// viewWithText can return a view nested inside a row; climbing to the direct child of the
		// list reaches the row that holds item_selected.
		while (row.getParent() != selections) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.item_selected).performClick();
		name.setText("Cooking and sport");
		about.findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		// The search runs inside the editor, on its own RSS tab, for the feed that replaces the
		// removed one.
		ChannelCreation.search(editor, R.id.rss_tab, "scoreboard");
		ChannelCreation.tapSource(editor, "Scoreboard");
		editor.findViewById(R.id.create_btn).performClick();
		editor.findViewById(R.id.create_btn).performClick();
		TestApp.idleUntil(editor::isFinishing, 10000);

		TestApp.idleUntil(() -> OwnChannel.guide(home, R.id.build_tab).contains("Cooking and sport"), 10000);
		assertFalse(OwnChannel.guide(home, R.id.build_tab).contains("Weeknight cooking"));
		View window = OwnChannel.openFromGuide(home, "Cooking and sport").getWindow().getDecorView();
		// Articles load asynchronously, so the wait is on the new feed's headline first; checking
		// the old headline's absence before loading would pass without proving anything.
		TestApp.idleUntil(() -> TestApp.texts(window).contains("Harbor Hawks win season opener 3-1"), 10000);
		assertFalse(TestApp.texts(window).contains("Five soups for rainy evenings"));
	}
}
