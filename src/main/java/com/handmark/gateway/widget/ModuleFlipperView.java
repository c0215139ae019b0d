/*
 * Cycles one row at a time through the rows of the GatewayModuleAdapter singleton inside a
 * container, with a tab beside it that opens and closes the container. open() registers the
 * data-set observer, resumes the modules, updates the stale ones and starts two handler timers.
 * One timer advances mPosition and slides in the next row. The other checks again for stale
 * modules. Adapter changes reach the observer, which redraws the current row without animation.
 * close(), pause(), hiding the view and detaching from the window all stop the timers, and only
 * open() starts them again.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.gateway.modules.GatewayModuleAdapter;
import com.handmark.gateway.modules.IGatewayModule;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

/**
 * The module ticker: shows the rows of GatewayModuleAdapter (weather, horoscope, stocks) one at a
 * time, flipping to the next row on a timer. While it is open it also keeps the modules fresh:
 * open() resumes every module and asks the stale ones to update, and the stale check is repeated
 * on a timer; a module that updates refreshes the adapter, and the ticker then rebuilds its row.
 * A tab beside the rows opens and closes it. Whether the ticker is shown and whether it is open
 * are kept in the preferences of the activity that holds it.
 */
public class ModuleFlipperView extends FrameLayout {
	private static final String TAG = "ModuleFlipperView";
	private static final String PREF_OPEN = "module_flipper_open";
	private static final String PREF_SHOWN = "module_flipper_shown";

	/**
	 * 5 s between flips, a 500 ms slide, and a stale check every 60 s.
	 */
	private static final int FLIP_INTERVAL = 5 * 1000;
	private static final int FLIP_DURATION = 500;
	private static final int STALE_CHECK_INTERVAL = 60 * 1000;

	private final FrameLayout mContainer;
	private final ImageView mTab;
	/**
	 * Created on the thread that builds the view, so both timers and the observer's redraw run on
	 * that thread.
	 */
	private final Handler mHandler = new Handler();

	private GatewayModuleAdapter mAdapter = null;
	private boolean mObserving = false;
	/**
	 * Guards the timer runnables: a run that is already under way when stopTimers is called
	 * returns without posting itself again.
	 */
	private boolean mRunning = false;
	private int mPosition = 0;
	/**
	 * The row slid in last. The next animated flip slides it out.
	 */
	private View mShownRow = null;

	public ModuleFlipperView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		mContainer = new FrameLayout(context);
		mContainer.setId(R.id.module_container);
		// Weight 1 with zero width gives the container all the width the tab leaves.
		layout.addView(mContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		int size = (int) (32 * context.getResources().getDisplayMetrics().density);
		mTab = new ImageView(context);
		mTab.setId(R.id.module_tab);
		mTab.setScaleType(ImageView.ScaleType.CENTER);
		mTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mContainer.getVisibility() == View.VISIBLE) {
					close();
				}
				else {
					open();
				}
			}
		});
		layout.addView(mTab, new LinearLayout.LayoutParams(size, size));

		addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The container starts visible, so the tab starts with the open arrow until open() or
		// close() sets the real state.
		updateTab(true);
	}

	/**
	 * Defaults to true, so an activity with no stored value starts with the ticker open.
	 */
	public static boolean isOpen(Activity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_OPEN, true);
	}

	/**
	 * The ticker is shown only where the build has modules enabled and the user has not hidden it.
	 */
	public static boolean isShown(Activity activity) {
		return Configuration.isModulesEnabled()
				&& activity.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SHOWN, true);
	}

	public static void setShown(Activity activity, boolean shown) {
		SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_SHOWN, shown);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * Stored only when the context is an Activity, because getPreferences exists only there; in
	 * any other context the state is not saved.
	 */
	private void setOpen(boolean open) {
		if (getContext() instanceof Activity) {
			SharedPreferences.Editor editor = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE).edit();
			editor.putBoolean(PREF_OPEN, open);
			SharedPreferencesCompat.apply(editor);
		}
	}

	/**
	 * Shows the rows and starts flipping and refreshing.
	 */
	public void open() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "open");
		}
		setOpen(true);
		mContainer.setVisibility(View.VISIBLE);
		updateTab(true);

		// The adapter is taken only on the first open, so onAttachedToWindow has nothing to
		// register before that.
		if (mAdapter == null) {
			mAdapter = GatewayModuleAdapter.getInstance();
		}
		// mObserving keeps repeated open calls from registering the observer more than once.
		if (!mObserving) {
			mAdapter.registerDataSetObserver(mObserver);
			mObserving = true;
		}

		// resume lets each module rebuild its rows (stocks group them by orientation)
		for (int i = 0; i < mAdapter.getModuleCount(); i++) {
			mAdapter.getModule(i).resume();
		}
		updateStaleModules();
		// recounts the rows, and the observer shows the current one
		mAdapter.updateAvailableItems();

		// Clears any pending runnables first, because open can be called again while running, and
		// each call would otherwise post a second copy of both timers.
		stopTimers();
		mRunning = true;
		mHandler.postDelayed(mFlipRunnable, FLIP_INTERVAL);
		mHandler.postDelayed(mStaleCheckRunnable, STALE_CHECK_INTERVAL);
	}

	/**
	 * Leaves only the tab, and stops flipping and refreshing.
	 */
	public void close() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "close");
		}
		setOpen(false);
		// The observer stays registered; onChanged ignores changes while the container is hidden.
		stopTimers();
		mContainer.setVisibility(View.GONE);
		updateTab(false);
	}

	/**
	 * Stops flipping and refreshing while the activity is paused; open() starts them again.
	 */
	public void pause() {
		stopTimers();
	}

	/**
	 * Hiding the view stops the timers, but making it visible does not restart them; open() must
	 * be called.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility != View.VISIBLE) {
			stopTimers();
		}
	}

	private void stopTimers() {
		mRunning = false;
		mHandler.removeCallbacks(mFlipRunnable);
		mHandler.removeCallbacks(mStaleCheckRunnable);
	}

	private void updateStaleModules() {
		for (int i = 0; i < mAdapter.getModuleCount(); i++) {
			IGatewayModule module = mAdapter.getModule(i);
			// Disabled modules are never updated, even when stale.
			if (module.isEnabled() && module.isStale()) {
				if (Diagnostics.getInstance().isEnabled(4)) {
					Diagnostics.d(TAG, "updating stale module " + module.getName());
				}
				module.update();
			}
		}
	}

	/**
	 * Replaces what is shown with the row at mPosition (or the first row if the count dropped).
	 * With animate the new row slides in over the one shown before.
	 */
	private void showRow(boolean animate) {
		int count = mAdapter.getCount();
		// If the count fell, for example from 5 rows to 3 while mPosition was 4, the ticker starts
		// over at row 0.
		if (mPosition >= count) {
			mPosition = 0;
		}
		// Asks the adapter for a fresh view each time with no convertView. With no rows, whatever
		// the container shows stays as it was.
		View row = (count > 0) ? mAdapter.getView(mPosition, null, mContainer) : null;
		if (row == null) {
			return;
		}

		// the row slid out at the last flip has long finished; only the one on screen may stay
		View old = animate ? mShownRow : null;
		// Walks backwards so that removeViewAt does not shift the children that are still to be
		// checked.
		for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
			if (mContainer.getChildAt(i) != old) {
				mContainer.removeViewAt(i);
			}
		}
		mContainer.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (old != null) {
			// Offsets are fractions of each row's own height: the new row rises from one height
			// below into place, and the old row moves one height up.
			row.startAnimation(slide(1f, 0f));
			old.startAnimation(slide(0f, -1f));
			// still drawn while its animation runs
			old.setVisibility(View.GONE);
		}
		mShownRow = row;
	}

	private final Runnable mFlipRunnable = new Runnable() {
		public void run() {
			if (!mRunning) {
				return;
			}
			// With 0 or 1 rows there is nothing to flip to, but the timer keeps rescheduling so
			// that rows added later start flipping.
			if (mAdapter.getCount() > 1) {
				// Wraps around; with 3 rows, position 2 goes to 0.
				mPosition = (mPosition + 1) % mAdapter.getCount();
				showRow(true);
			}
			mHandler.postDelayed(this, FLIP_INTERVAL);
		}
	};

	private final Runnable mStaleCheckRunnable = new Runnable() {
		public void run() {
			if (!mRunning) {
				return;
			}
			updateStaleModules();
			mHandler.postDelayed(this, STALE_CHECK_INTERVAL);
		}
	};

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The redraw is not animated and keeps mPosition; showRow resets the position itself
			// if it is now past the end.
			if (mContainer.getVisibility() == View.VISIBLE) {
				showRow(false);
			}
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers again after a reattach, but only if open() had already taken the adapter. The
		// timers are not restarted here.
		if (mAdapter != null && !mObserving) {
			mAdapter.registerDataSetObserver(mObserver);
			mObserving = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timers and unregisters from the singleton adapter, so a detached view gets no
		// more callbacks and no more posts.
		stopTimers();
		if (mObserving) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mObserving = false;
		}
		super.onDetachedFromWindow();
	}

	private static Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(FLIP_DURATION);
		return animation;
	}

	/**
	 * The tab shows a triangle pointing down while the ticker is open (tap to close it) and up
	 * while it is closed.
	 */
	private void updateTab(boolean open) {
		// Draws the triangle in a 10 by 8 box; PathShape scales that box to the drawable's bounds.
		Path path = new Path();
		if (open) {
			path.moveTo(0, 0);
			path.lineTo(10, 0);
			path.lineTo(5, 8);
		}
		else {
			path.moveTo(0, 8);
			path.lineTo(10, 8);
			path.lineTo(5, 0);
		}
		path.close();
		int size = (int) (12 * getContext().getResources().getDisplayMetrics().density);
		ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, 10, 8));
		triangle.getPaint().setColor(Color.LTGRAY);
		triangle.setIntrinsicWidth(size);
		// Keeps the 10:8 shape; for example, at a density of 1.5 the size is 18 px and the height
		// is 18 * 8 / 10 = 14 px.
		triangle.setIntrinsicHeight(size * 8 / 10);
		mTab.setImageDrawable(triangle);
	}
}
