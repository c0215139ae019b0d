/*
 * Helpers that reach the modules through Home's flipper. row finds the visible row; waitFor moves
 * the shared main looper five seconds at a time until that row carries a text; open taps the row
 * and returns the details activity that starts. The helpers depend on the ticker flipping as the
 * looper advances, not on real time.
 */
package com.handmark.express;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.time.Duration;

/** The module ticker on Home, as the express tests reach the modules through it. */
public final class Ticker {

	private Ticker() {
	}

	/** The row the ticker shows now. */
	static View row(Activity home) {
		// The search runs from the last child down and returns the first visible one. It returns
		// null when no row is visible.
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.module_flipper).findViewById(R.id.module_container);
		for (int i = rows.getChildCount() - 1; i >= 0; i--) {
			if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** Lets the ticker flip (every 5 seconds) until it shows a row with the text. */
	static View waitFor(Activity home, String text) {
		// Each failed check idles five seconds so the next check sees the next row. The whole wait
		// is limited to 60 seconds.
		TestApp.idleUntil(() -> {
			View row = row(home);
			if (row != null && TestApp.texts(row).contains(text)) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return false;
		}, 60000);
		// The row is looked up again after the wait rather than kept from inside the lambda.
		return row(home);
	}

	/** Taps the ticker's row with the text: the module's details open. */
	public static Activity open(Activity home, String text) {
		waitFor(home, text).performClick();
		Activity details = TestApp.startNext();
		// Idling 200 ms lets the new details activity lay out and fill before callers read it.
		TestApp.idleFor(200);
		return details;
	}
}
