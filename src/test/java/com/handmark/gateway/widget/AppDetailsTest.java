/*
 * Opens App details from the About panel and checks its info lines. It then switches diagnostics
 * on and off with the long-press confirmation. After each state it asks appLogs for the request
 * URLs the app logged during a full refresh: none while diagnostics are off, and debug lines while
 * they are on. Done returns to About.
 */
package com.handmark.gateway.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** App details: the version and account, and the hidden switch that turns diagnostics on and off. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsTest {

	@Test
	public void detailsShowTheVersionAndTheirSwitchTurnsDiagnosticsOnAndOff() {
		Activity home = TestApp.launchPastPrompts();
		// The account line needs the current user's name, so this waits until the name is
		// non-empty.
		TestApp.idleUntil(() -> UserCache.getInstance().getCurrentUser().getUser().length() > 0, 10000);
		home.findViewById(R.id.gateway_logo).performClick();
		home.findViewById(R.id.about).findViewById(R.id.btn_appdetails).findViewById(R.id.overlay).performClick();
		View details = home.findViewById(R.id.app_details);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.about).getVisibility());

		TextView info = (TextView) details.findViewById(R.id.account_info);
		// The info text is split into lines and compared line by line. The exact count of 5 also
		// rules out diagnostics lines while diagnostics are off.
		String[] lines = info.getText().toString().split("\n");
		assertEquals(home.getString(R.string.version) + " " + Configuration.getApplicationVersion(), lines[0]);
		assertEquals(home.getString(R.string.account) + " " + UserCache.getInstance().getCurrentUser().getUser(), lines[1]);
		assertEquals(home.getString(R.string.device) + " " + Build.MODEL, lines[2]);
		assertEquals("Dist: market", lines[3]);
		assertEquals(5, lines.length);
		// With diagnostics off, a refresh logs no request to the content server.
		assertTrue(appLogs(home).isEmpty());

		// a long press on the details asks, and switches diagnostics on: all levels, settings listed
		confirm(info, "Enable application diagnostics?");
		assertTrue(AppSettings.getInstance().getDiagnosticsEnabled());
		assertTrue(info.getText().toString().contains("Data Used since launch"));
		List<String> listed = TestApp.texts(details.findViewById(R.id.about_content));
		assertTrue(listed.contains("mpp-client=android"));
		assertTrue(listed.contains("Behaviors found:"));
		// what the app does is logged now, its requests too
		List<ShadowLog.LogItem> logs = appLogs(home);
		// Requests are logged at DEBUG level with their full URL.
		assertTrue(logs.stream().anyMatch(l -> l.type == android.util.Log.DEBUG && l.msg.startsWith("http://127.0.0.1:18080/mpp/")));

		// and off again
		confirm(info, "Disable application diagnostics?");
		assertFalse(AppSettings.getInstance().getDiagnosticsEnabled());
		assertFalse(info.getText().toString().contains("Data Used since launch"));
		assertTrue(appLogs(home).isEmpty());

		// Done hides the details and shows About again.
		details.findViewById(R.id.btn_done).findViewById(R.id.overlay).performClick();
		assertEquals(View.GONE, details.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.about).getVisibility());
	}

	private static void confirm(TextView info, String question) {
		// performLongClick returns true only when a listener handled the press, so this fails if
		// the long press is ignored.
		assertTrue(info.performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets the switch take effect before it is checked.
		TestApp.idleFor(50);
	}

	// what the app logs while it refreshes everything from the server
	private static List<ShadowLog.LogItem> appLogs(Activity home) {
		// Clearing the log first means that only what this refresh logs is counted. Entries with a
		// null message are dropped by the filter, and only content-server request URLs are kept.
		ShadowLog.clear();
		shadowOf(home).clickMenuItem(Menu.FIRST);
		TestApp.idleFor(1500);
		return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.startsWith("http://127.0.0.1:18080/mpp/")).toList();
	}
}
