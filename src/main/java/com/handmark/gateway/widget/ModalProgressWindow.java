/*
 * Shows one full-window progress overlay, a dimmed backdrop with a spinner and a title, above an
 * activity, and removes it again. All state is static and shared by every caller. Callers on any
 * thread flip sShown at once, and then hand the real window work to the main thread through
 * runOnMain. The posted show work checks sShown again, so a hide that arrives before that work
 * runs wins. buildContent stores the title view in sTitle, and setTitle uses it until
 * dismissWindow clears it.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.debug.Diagnostics;

/**
 * A spinner with a title over the whole activity window that swallows every touch until it is
 * hidden. There is one at a time. It takes no key focus, so the activity still gets the back key
 * and decides whether to hide it. show, setTitle and hide may be called from any thread; the
 * window itself is changed on the main thread.
 */
public class ModalProgressWindow {
	private static final String TAG = "ModalProgressWindow";

	/**
	 * Bound to the main looper, so runnables posted from background threads touch the window on
	 * the main thread.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static PopupWindow sWindow = null;
	private static TextView sTitle = null;
	/**
	 * Written on the caller's thread before any window exists, so isShown reports the latest
	 * request and not what is on screen yet.
	 */
	private static boolean sShown = false;

	/**
	 * context must be the activity whose window is covered. The last argument is not used.
	 */
	public static void show(final Context context, final int titleRes, Object unused) {
		sShown = true;
		runOnMain(new Runnable() {
			public void run() {
				if (!sShown) {
					// hidden again before this ran
					return;
				}
				// Drops any overlay that is already up, so a second show replaces the first one
				// instead of stacking a new one on top.
				dismissWindow();
				// The cast throws ClassCastException if context is not an Activity.
				View anchor = ((Activity) context).getWindow().getDecorView();
				// The false flag makes the popup unfocusable, which is what leaves key events,
				// back included, to the activity.
				sWindow = new PopupWindow(buildContent(context, titleRes),
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
				sWindow.setTouchable(true);
				// Alpha 128 of 255 dims the activity to about half brightness behind the box.
				sWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
				sWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "shown");
				}
			}
		});
	}

	/**
	 * Changes only an overlay that has already been built. Called before show's runnable has run,
	 * or after hide, sTitle is null and the call does nothing.
	 */
	public static void setTitle(final Context context, final int titleRes) {
		runOnMain(new Runnable() {
			public void run() {
				if (sTitle != null) {
					sTitle.setText(context.getString(titleRes));
				}
			}
		});
	}

	public static void hide() {
		sShown = false;
		runOnMain(new Runnable() {
			public void run() {
				dismissWindow();
			}
		});
	}

	public static boolean isShown() {
		return sShown;
	}

	/**
	 * sTitle is cleared along with the window, so a later setTitle cannot write into a dismissed
	 * view.
	 */
	private static void dismissWindow() {
		if (sWindow != null) {
			if (sWindow.isShowing()) {
				sWindow.dismiss();
			}
			sWindow = null;
			sTitle = null;
		}
	}

	/**
	 * Code already on the main thread runs at once. Other threads post to the handler, so their
	 * runnables run in the order they were posted.
	 */
	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		}
		else {
			sHandler.post(r);
		}
	}

	private static View buildContent(Context context, int titleRes) {
		float density = context.getResources().getDisplayMetrics().density;
		// 16 dp in pixels; with a density of 2 this gives 32 px.
		int pad = (int) (16 * density);

		FrameLayout root = new FrameLayout(context);
		// swallows the touches meant for the window below
		root.setClickable(true);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.setGravity(Gravity.CENTER_VERTICAL);
		box.setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.argb(230, 32, 32, 32));
		background.setCornerRadius(8 * density);
		box.setBackgroundDrawable(background);

		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		box.addView(spinner);

		// Side effect that setTitle relies on: the new title view becomes the shared sTitle.
		sTitle = new TextView(context);
		sTitle.setText(context.getString(titleRes));
		sTitle.setTextColor(Color.WHITE);
		sTitle.setTextSize(18);
		sTitle.setPadding(pad, 0, 0, 0);
		box.addView(sTitle);

		root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}
}
