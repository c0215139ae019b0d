/*
 * Brings the app up under Robolectric as a device would. startServers starts the replacement
 * servers and points the JVM's default ProxySelector and system properties at them, startDevice
 * adds mounted storage and a battery broadcast, and launch starts the manifest's launcher.
 * Activities are built only through start, which keeps each controller in sControllers so that
 * back can finish their lifecycle. nextStarted and startNext hand on the intents the app asked
 * for. idleFor and idleUntil pump the main looper with real sleeps so background threads progress;
 * the widget, service, touch and view-search helpers build on them. All state is static and is
 * only removed by route overwriting a host or back finishing an activity.
 */
package com.handmark;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.ContentServer;
import localserver.ExpressServer;
import localserver.FlickrYouTubeServer;
import localserver.GoogleServer;
import localserver.GraphServer;
import localserver.InstapaperServer;
import localserver.XadServer;
import localserver.TwitterServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as Android would under Robolectric: the replacement servers up, storage mounted,
 * the manifest's launcher started, and each activity the app starts built from its intent.
 */
public final class TestApp {

	private TestApp() {
	}

	// fixed hosts of the code (a name and its subdomains) -> port of the replacement acting as their proxy
	private static final Map<String, Integer> sRoutes = new LinkedHashMap<String, Integer>();
	// the activities started, to take them through their end as Android does
	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	public static void startServers() {
		ContentServer.start();
		FlickrYouTubeServer.start();
		// Each server is started before its hosts are routed to it.
		route(FlickrYouTubeServer.PORT, "flickr.com", "youtube.com", "ytimg.com");
		GraphServer.start();
		// the stand-in Facebook SDK's Graph base URL; the app's fixed Graph host (pictures) through the proxy
		System.setProperty("facebook.graph.url", GraphServer.baseUrl());
		route(GraphServer.PORT, "graph.facebook.com");
		GoogleServer.start();
		route(GoogleServer.PROXY_PORT, "www.google.com", "accounts.google.com");
		ExpressServer.start();
		route(ExpressServer.PORT, ExpressServer.HOST);
		InstapaperServer.start();
		route(InstapaperServer.PROXY_PORT, InstapaperServer.HOST);
		// reached through properties.xml's xad_baseurl
		XadServer.start();
		TwitterServer.start();
		// twitter4j's own settings (its REST and OAuth addresses), read when its first client is built
		for (String[] setting : TwitterServer.CLIENT_SETTINGS) {
			System.setProperty(setting[0], setting[1]);
		}
	}

	/**
	 * The JVM's proxy setting, one proxy a host: requests for the hosts (and their subdomains)
	 * go to the replacement on 127.0.0.1:port as their proxy (https through CONNECT); others go direct.
	 */
	public static synchronized void route(int port, String... hosts) {
		// A host routed again gets the new port. The LinkedHashMap keeps first-insertion order,
		// and select returns the first entry that matches, so when both a name and its parent are
		// routed, the one added first wins.
		for (String host : hosts) {
			sRoutes.put(host, port);
		}
		// A new selector is installed on every call, but each one reads the shared sRoutes, so
		// every host routed so far stays in effect.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = uri.getHost() == null ? "" : uri.getHost();
				// Uses the same monitor as the synchronized static route, so a lookup never
				// iterates the map while route is adding to it.
				synchronized (TestApp.class) {
					for (Map.Entry<String, Integer> route : sRoutes.entrySet()) {
						// Example: "i.ytimg.com" ends with ".ytimg.com" and goes to
						// FlickrYouTubeServer.PORT. "notytimg.com" does not match, because the dot
						// is required.
						if (host.equals(route.getKey()) || host.endsWith("." + route.getKey())) {
							return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", route.getValue())));
						}
					}
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/**
	 * The device as the app finds it: the servers up, storage mounted, and the battery's sticky
	 * status (the given percent charged).
	 */
	public static void startDevice(int batteryPercent) {
		startServers();
		// Set before any activity exists, so the app sees mounted storage from its first call to
		// Environment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent);
		// With scale 100, the level reads directly as a percentage: launch's 100 out of 100 is a
		// full charge.
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// Because the broadcast is sticky, registering for ACTION_BATTERY_CHANGED later still
		// returns this intent, even though it was sent before.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** Starts the servers and the manifest's launcher activity, and lets it settle. */
	public static Activity launch() {
		startDevice(100);
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest's launcher entry. Without one it is null, and start
		// then throws on getComponent.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = start(intent);
		// Runs what the activity posted while being created and resumed, including posts delayed
		// up to about 500 ms.
		idleFor(500);
		return home;
	}

	/** Launches the app and leaves the screens its first run opens (the terms, the welcome) unopened. */
	public static Activity launchPastPrompts() {
		Activity home = launch();
		// Takes the queued intents without building them, so later nextStarted calls see only what
		// the app asks for after this point.
		while (nextStarted() != null) {
		}
		return home;
	}

	/** Builds, creates, starts and resumes the activity an intent names. */
	public static Activity start(Intent intent) {
		try {
			// The intent must name its component explicitly; an implicit intent has none and
			// throws here. A missing class becomes an AssertionError, which fails the test without
			// a checked exception.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start, postCreate and resume and makes it
			// visible, as a real start would.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// Keyed by the activity so that back can find its controller. Activities never backed
			// out of stay in the map.
			sControllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the back key on an activity; when that finishes it, it is paused, stopped and destroyed. */
	public static void back(Activity activity) {
		// Both the down and the up event are sent, because Activity acts on back when the key goes
		// up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleFor(100);
		if (activity.isFinishing()) {
			// Only activities built by start have a controller here; remove returns null for any
			// other activity.
			sControllers.remove(activity).pause().stop().destroy();
			idleFor(100);
		}
	}

	/** The next intent the app started an activity with, or null. */
	public static Intent nextStarted() {
		// getNextStartedActivity takes the intent out of the queue, so each one is returned once,
		// in the order the app started them.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for; fails when it asked for none. */
	public static Activity startNext() {
		Intent intent = nextStarted();
		if (intent == null) {
			fail("no activity was started");
		}
		return start(intent);
	}

	/** Waits until the app asks for an activity, and starts it. */
	public static Activity startWhenAsked() {
		// Peeks rather than takes, so the intent stays queued for startNext.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		return startNext();
	}

	/**
	 * Places the provider's widget as a launcher does: binds a new id to the provider's info from
	 * the manifest (its android.appwidget.provider resource), sends the provider its update and
	 * shows the initial layout. Returns the widget's id; the launcher then starts the configure
	 * activity (startConfigure).
	 */
	public static int placeWidget(Class<? extends AppWidgetProvider> provider) {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		try {
			// The receiver's meta-data holds the id of the provider XML resource. getInt gives 0
			// when the entry is absent, and getXml then throws.
			int res = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA).metaData
				.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			XmlResourceParser xml = app.getResources().getXml(res);
			// Moves past the document start to the root element, whose attributes hold the layout
			// and the configure activity.
			while (xml.next() != XmlResourceParser.START_TAG) {
			}
			String ns = "http://schemas.android.com/apk/res/android";
			// 0 when the provider declares no initialLayout.
			info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
			String configure = xml.getAttributeValue(ns, "configure");
			if (configure != null) {
				// The class name is kept as written, within the app's package, so the attribute
				// has to be a fully qualified class name.
				info.configure = new ComponentName(app, configure);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager host = shadowOf(manager);
		int id = host.createWidget(provider, info.initialLayout);
		// putWidgetInfo makes getAppWidgetInfo return the info built above, which startConfigure
		// and removeWidget both read back.
		host.putWidgetInfo(id, info);
		manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), info.initialLayout));
		return id;
	}

	/** Starts the widget's configure activity as the launcher does when the widget is placed. */
	public static Activity startConfigure(int widgetId) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// configure is null when the provider declares none, and start then throws, so this needs
		// a widget whose provider has a configure activity.
		intent.setComponent(AppWidgetManager.getInstance(app).getAppWidgetInfo(widgetId).configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return start(intent);
	}

	/**
	 * Removes the widget as a launcher does: the provider hears it was deleted and, when it was
	 * the provider's last widget, that it is disabled.
	 */
	public static void removeWidget(int widgetId, boolean last) {
		Application app = RuntimeEnvironment.getApplication();
		// Reads the provider from the info placeWidget stored, so widgetId must come from
		// placeWidget.
		ComponentName provider = AppWidgetManager.getInstance(app).getAppWidgetInfo(widgetId).provider;
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider);
		deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Both broadcasts name the provider's component explicitly; they are delivered when the
		// looper idles, which the closing idleFor allows.
		app.sendBroadcast(deleted);
		if (last) {
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		}
		idleFor(100);
	}

	/** The view the launcher shows for the widget. */
	public static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
	}

	/** Runs each service the app started (create, then its start command) until none is left. */
	public static void runStartedServices() {
		Intent intent;
		// Each started intent is taken from the queue once. A service started during another's
		// startCommand joins the queue and runs in the same loop.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Passes flags 0 and start id 1. Services are never stopped or destroyed here.
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until the condition holds, failing after timeoutMillis. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// Times out on the wall clock. The condition is checked before any idling, so a condition
		// that already holds returns at once.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round takes at least 50 ms of real time, so a 10000 ms timeout allows about 200
			// checks or fewer.
			idleFor(50);
		}
	}

	/**
	 * Lets background work and the main looper run for a while; the looper's clock moves on with
	 * the time waited, so what the app posts with a delay runs too.
	 */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Runs the tasks already due without moving the clock, so even idleFor(0) runs pending
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		// The do-while always makes at least one round. Example: idleFor(100) makes about five
		// rounds. Each sleeps 20 ms so background threads can post, then moves the looper clock 20
		// ms. Sleeps that overrun make looper time fall behind wall time.
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, so each later sleep throws at once and the rest
				// of the loop advances the clock without real waiting.
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	/** Taps the list row at an adapter position, as a finger on the row does. */
	public static void clickItem(AbsListView list, int position) {
		// Running pending work first lets layout create the rows. getChildAt counts only visible
		// children, so position 12 with first visible position 10 is child 2. A row off screen
		// gives a null view.
		idleFor(0);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idleFor(0);
	}

	/**
	 * Drags a finger across a view as a user would: DOWN, `steps` MOVEs of (dx, dy) each, UP,
	 * with time passing and the looper idling after each event.
	 */
	public static void drag(View view, float x, float y, float dx, float dy, int steps) {
		// Every event carries the same down time, which marks them all as one gesture.
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= steps; i++) {
			// Offsets count from the start point. With x = 100, dx = -10 and steps = 5, the moves
			// go to 90, 80, 70, 60 and 50.
			touch(view, down, MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i);
		}
		// UP falls where the last MOVE did; with steps 0 it falls on the DOWN point.
		touch(view, down, MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps);
	}

	private static void touch(View view, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		// The event is recycled back to the pool right after dispatch, so views must not keep a
		// reference to it.
		e.recycle();
		// 16 ms, about one frame at 60 Hz, moves only the looper clock, with no real sleep, so
		// background threads get no time between events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** The last report to Flurry with the name (an event's id), or null. */
	public static FlurryAgent.Entry lastReport(String name) {
		FlurryAgent.Entry found = null;
		// Scans every entry and keeps overwriting found, so the last matching report wins.
		for (FlurryAgent.Entry e : FlurryAgent.ENTRIES) {
			if (name.equals(e.name)) {
				found = e;
			}
		}
		return found;
	}

	/** The content of the popup window shown last (the app's popovers), or null. */
	public static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A popup that has been dismissed counts as none, even when it is the latest.
		return window != null && window.isShowing() ? window.getContentView() : null;
	}

	/** Clicks the visible view showing the text, or the clickable view holding it; fails when none shows it. */
	public static void clickText(View root, String text) {
		View v = viewWithText(root, text);
		if (v == null) {
			fail("no \"" + text + "\" in " + texts(root));
		}
		// Climbs to the nearest clickable ancestor. It stops at root or at a parent that is not a
		// View, and performClick then runs on that view even if it is not clickable.
		while (!v.isClickable() && v.getParent() instanceof View && v != root) {
			v = (View) v.getParent();
		}
		v.performClick();
		idleFor(100);
	}

	/**
	 * The view with the id (a row's overlay, which takes its taps) in the nearest view holding the
	 * visible text view that shows the text; fails when none shows it.
	 */
	public static View overlay(View root, String text, int id) {
		View row = viewWithText(root, text);
		if (row == null) {
			fail("no \"" + text + "\" in " + texts(root));
		}
		// findViewById also matches the view itself. When no ancestor holds the id, the walk
		// reaches the window's root, whose parent is not a View, and the cast throws.
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(id);
	}

	/** The texts of the visible text views below a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/** The first visible text view below a view that shows the text, or null. */
	public static TextView viewWithText(View view, String text) {
		// A hidden subtree is skipped whole, so a visible child of an INVISIBLE or GONE parent is
		// never found. The search is depth-first in child order, and the first match wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Compared after trim, exactly and with case, so " LEO " matches "LEO" but "Leo" does not.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = viewWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are left out, and entries are trimmed, so texts and viewWithText agree
			// on the same strings.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
