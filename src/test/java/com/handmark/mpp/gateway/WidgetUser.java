/*
 * Drives a placed widget the way a person would. The constructor places the widget and opens its
 * configure screen, choose waits for the favourites and clicks a row, shows waits until the widget
 * settles on a text, and tap clicks a widget view. The tests call choose before shows or tap.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.TestApp;

import java.util.ArrayList;
import java.util.List;

/**
 * A user placing the 4x2 widget on the home screen and using it: the launcher opens the widget's
 * configure screen, the user picks a channel there and then taps the widget.
 */
final class WidgetUser {
	/**
	 * Milliseconds passed to every idleUntil wait here.
	 */
	static final long TIMEOUT = 20000;

	final int mWidgetId;
	final Activity mConfigure;

	/** Places the widget; the launcher opens its configure screen. */
	WidgetUser() {
		mWidgetId = TestApp.placeWidget(FourByTwoWidget.class);
		mConfigure = TestApp.startConfigure(mWidgetId);
	}

	/** The channels the configure screen offers, once it lists them. */
	List<String> offered() {
		final ListView list = (ListView) mConfigure.findViewById(R.id.favorites_list);
		TestApp.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, TIMEOUT);
		return TestApp.texts(list);
	}

	/** Picks the channel in the configure screen. */
	void choose(String channel) {
		offered();
		ListView list = (ListView) mConfigure.findViewById(R.id.favorites_list);
		// Only the rows the list has created are searched, so a channel must be among them to be
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.channel_name)).getText().toString().equals(channel)) {
				row.findViewById(R.id.overlay).performClick();
				return;
			}
		}
		fail(channel + " is not offered: " + offered());
	}

	/**
	 * Runs the services the app started, waits until the widget shows the text (the same on two
	 * looks, as its updates are applied from the app's threads) and returns all it shows.
	 */
	List<String> shows(String text) {
		TestApp.runStartedServices();
		// Holds the previous look; it starts empty, so the first look can never match it.
		final List<List<String>> seen = new ArrayList<List<String>>(List.of(List.of()));
		TestApp.idleUntil(() -> {
			List<String> now = TestApp.texts(TestApp.widgetView(mWidgetId));
			// set returns the look it replaces, so the wait ends only when the text is there and
			// two looks in a row are equal.
			return now.contains(text) && now.equals(seen.set(0, now));
		}, TIMEOUT);
		return seen.get(0);
	}

	/** Taps a view of the widget. */
	void tap(int viewId) {
		TestApp.widgetView(mWidgetId).findViewById(viewId).performClick();
	}
}
