/*
 * Stateless helpers apart from the cached display density; the parsers never throw, returning 0 or
 * the shared MinimumDate, so callers test for those values. Date text is read with fixed US-locale
 * patterns, while output follows the device's resources and 12/24 hour setting. SaveStory keeps
 * the saved-items folder and the story's channel in step and then notifies through ItemsDataCache.
 */
package com.handmark.mpp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: lenient parsing (0 or MinimumDate on bad input), date and age formatting,
 * density conversion, resources by name, network state and saving stories.
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * The "never" date. Parsing returns this very instance when a date cannot be read.
	 */
	public static final Date MinimumDate = new Date(0);
	public static final Date MaximumDate = new Date(Long.MAX_VALUE);

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd" };
	private static final String[] DATETIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss" };
	/**
	 * Tried in order and the first that parses wins, so the zoned forms come first: parse(String)
	 * ignores trailing text, and the zoneless T form placed earlier would read
	 * "2012-03-25T16:05:00Z" as local time with the Z dropped.
	 */
	private static final String[] TIMESTAMP_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSX",
		"yyyy-MM-dd'T'HH:mm:ssX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss",
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd" };

	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January.
	 */
	private static final int[] MONTHS = { R.string.january, R.string.february, R.string.march,
		R.string.april, R.string.may, R.string.june, R.string.july, R.string.august,
		R.string.september, R.string.october, R.string.november, R.string.december };
	// Indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first).
	private static final int[] WEEKDAYS = { R.string.sunday, R.string.monday, R.string.tuesday,
		R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

	/**
	 * 0 means not yet read; the first getDIP call fills it from the application context.
	 */
	private static float mDensity = 0;

	private Utils() {
	}

	////////////////////////////////////////
	// Parsing
	////////////////////////////////////////

	public static int ParseInteger(String value) {
		try {
			// Null, blank, non-numeric and out-of-range text all throw and come back as 0, so 0
			// cannot be told apart from a real zero; " 42 " gives 42.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long ParseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float ParseFloat(String value) {
		try {
			// Float.parseFloat also accepts forms such as "1e3" (1000) and "NaN", which come back
			// as such rather than 0.
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A calendar date such as "2012-03-25", local time.
	 */
	public static Date ParseDate(String value) {
		return parse(value, DATE_FORMATS);
	}

	/**
	 * A date with time of day such as "2012-03-25 16:05:00", local time.
	 */
	public static Date ParseDateTime(String value) {
		return parse(value, DATETIME_FORMATS);
	}

	/**
	 * ISO 8601 ("2012-03-25T16:05:00Z", "...+0000", "...+01:00", with or without millis) or
	 * RFC 822 ("Sun, 25 Mar 2012 16:05:00 GMT"). Without a zone the time is local.
	 */
	public static Date ParseTimestamp(String value) {
		return parse(value, TIMESTAMP_FORMATS);
	}

	private static Date parse(String value, String[] formats) {
		// A null value goes straight to MinimumDate without a warning.
		if (value != null) {
			String text = value.trim();
			for (String format : formats) {
				try {
					// A fresh formatter per attempt, since SimpleDateFormat keeps state and is not
					// thread-safe; Locale.US keeps English names such as "Sun" and "Mar" parseable
					// on any device.
					SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
					// Non-lenient, so out-of-range fields such as month 13 fail instead of rolling
					// over.
					sdf.setLenient(false);
					return sdf.parse(text);
				} catch (ParseException e) {
					// try the next form
				} catch (IllegalArgumentException e) {
					// try the next form
				}
			}
			Diagnostics.w(TAG, "unable to parse date " + value);
		}
		return MinimumDate;
	}

	public static boolean isToday(Date date) {
		// Both calendars use the device's default time zone, so "today" is the local calendar day;
		// year and day-of-year together keep the same day of different years apart.
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}

	////////////////////////////////////////
	// Formatting
	////////////////////////////////////////

	/**
	 * "Monday, March 26, 2012", or "March 26, 2012" without the day of the week.
	 */
	public static String formatDateLong(Context ctx, Date date, boolean showDayOfWeek) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuilder sb = new StringBuilder();
		if (showDayOfWeek) {
			// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 gives the WEEKDAYS index.
			sb.append(ctx.getString(WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1])).append(", ");
		}
		// The order month, day, year is fixed whatever the locale; only the names come from
		// resources.
		sb.append(ctx.getString(MONTHS[cal.get(Calendar.MONTH)])).append(' ');
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(", ");
		sb.append(cal.get(Calendar.YEAR));
		return sb.toString();
	}

	/**
	 * The numeric date in the device's short form, e.g. "3/26/2012".
	 */
	public static String formatDateShort(Context ctx, Date date) {
		return DateFormat.getDateFormat(ctx).format(date);
	}

	public static String formatTime(Context ctx, Date date) {
		return formatTime(ctx, date, false);
	}

	/**
	 * The time of day in the device's 12/24 hour setting, e.g. "4:05 pm" or "16:05", with seconds
	 * when asked for.
	 */
	public static String formatTime(Context ctx, Date date, boolean showSeconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuilder sb = new StringBuilder();
		boolean h24 = DateFormat.is24HourFormat(ctx);
		if (h24) {
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
		} else {
			// HOUR is 0 for both noon and midnight and is shown as 12: 00:05 gives "12:05" with
			// the am string, 12:30 gives "12:30" with pm.
			int hour = cal.get(Calendar.HOUR);
			sb.append(hour == 0 ? 12 : hour);
		}
		sb.append(':').append(twoDigits(cal.get(Calendar.MINUTE)));
		if (showSeconds) {
			sb.append(':').append(twoDigits(cal.get(Calendar.SECOND)));
		}
		if (!h24) {
			sb.append(' ').append(ctx.getString(cal.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R.string.pm));
		}
		return sb.toString();
	}

	private static String twoDigits(int value) {
		// Pads 0 to 9 with a leading zero, so 5 gives "05"; 10 and up, and negatives, are
		// unchanged.
		return (value < 10 ? "0" : "") + value;
	}

	/**
	 * The age of a time as "1 minute ago", "5 minutes ago", "2 hours ago", "3 days ago",
	 * "4 weeks ago". The *_fmt strings take the count as their one argument.
	 */
	public static String formatTimeSince(Context ctx, long now, long then) {
		// now minus then is the age in milliseconds; a then in the future gives a negative age,
		// which lands in the minute bucket with the singular string.
		return formatAge(ctx, now - then, R.string.minuteago, R.string.minuteago_fmt, R.string.hourago,
				R.string.hourago_fmt, R.string.dayago, R.string.dayago_fmt, R.string.weekago, R.string.weekago_fmt);
	}

	/**
	 * As formatTimeSince in the short forms; under a minute it gives seconds, e.g. "40s".
	 */
	public static String formatTimeSinceAbbreviated(Context ctx, long now, long then) {
		long diff = now - then;
		// Ages under a minute, negative ones included, are shown in whole seconds clamped at 0:
		// 40500 ms gives "40" followed by the second_abbrev string.
		if (diff < MINUTE) {
			return Math.max(0, diff / 1000) + ctx.getString(R.string.second_abbrev);
		}
		return formatAge(ctx, diff, R.string.minuteabv, R.string.minuteabv_fmt, R.string.hourabv,
				R.string.hourabv_fmt, R.string.dayabv, R.string.dayabv_fmt, R.string.weekabv, R.string.weekabv_fmt);
	}

	private static String formatAge(Context ctx, long diff, int minute, int minutes, int hour, int hours,
			int day, int days, int week, int weeks) {
		// The bucket is the first limit the age is under, counted in whole units by truncating
		// division: 90 minutes is under DAY, so 5400000 / 3600000 gives 1 and the singular hour
		// string; 10 days gives 1 week.
		if (diff < HOUR) {
			return count(ctx, diff / MINUTE, minute, minutes);
		} else if (diff < DAY) {
			return count(ctx, diff / HOUR, hour, hours);
		} else if (diff < WEEK) {
			return count(ctx, diff / DAY, day, days);
		}
		return count(ctx, diff / WEEK, week, weeks);
	}

	private static String count(Context ctx, long n, int one, int many) {
		// Counts of 0 and 1 both use the singular string, so 45 seconds in formatTimeSince reads
		// as the one-minute text.
		if (n <= 1) {
			return ctx.getString(one);
		}
		// The plural string is a format taking the count as its argument, e.g. 5 for five minutes.
		return ctx.getString(many, n);
	}

	////////////////////////////////////////
	// Display and resources
	////////////////////////////////////////

	/**
	 * Density independent pixels to pixels of this display, rounded.
	 */
	public static int getDIP(int dip) {
		return getDIP((double) dip);
	}

	public static int getDIP(double dip) {
		if (mDensity == 0) {
			mDensity = Configuration.getApplicationContext().getResources().getDisplayMetrics().density;
		}
		// Adding 0.5 before the cast rounds positive values to nearest: 3 dp at density 1.5 is
		// 4.5, plus 0.5 gives 5 px; 10 dp at 1.5 gives 15.
		return (int) (dip * mDensity + 0.5);
	}

	/**
	 * A drawable resource by its name, null when there is none.
	 */
	public static Drawable getDrawable(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		if (id == 0) {
			Diagnostics.w(TAG, "no drawable " + name);
			return null;
		}
		return ctx.getResources().getDrawable(id);
	}

	/**
	 * A string resource by its name, "" when there is none.
	 */
	public static String getStringResource(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		if (id == 0) {
			Diagnostics.w(TAG, "no string " + name);
			return "";
		}
		return ctx.getString(id);
	}

	/**
	 * A Runnable to post to a UI thread handler; it shows the "network unavailable" toast.
	 */
	public static Runnable getNetworkUnavailableToast(final Context ctx) {
		// Nothing is shown until the Runnable runs; a Toast must be made on a thread with a
		// Looper, hence posting it to a handler.
		return new Runnable() {
			public void run() {
				Toast.makeText(ctx, R.string.networkunavailable, Toast.LENGTH_LONG).show();
			}
		};
	}

	public static Bitmap decodePurgeableByteArray(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Marks the bitmap purgeable and its input shareable so the system may free its pixels and
		// decode them again from data; decodeByteArray returns null if data is not a decodable
		// image.
		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static void tryMemoryRecovery() {
		GatewayApp.tryMemoryRecovery();
	}

	////////////////////////////////////////
	// Network and server parameters
	////////////////////////////////////////

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) Configuration.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null with no default network, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The device's current offset from UTC in minutes, e.g. "-300" for US Eastern standard time.
	 */
	public static String getTimezoneOffset() {
		// getOffset includes daylight saving at this moment and is in ms; dividing by 60000 gives
		// minutes, e.g. -18000000 becomes -300 and +5:30 (19800000) becomes 330.
		return Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}

	/**
	 * One-way hash (SHA-1 of the UTF-8 bytes, lower case hex) of a value the server must not see
	 * in clear text. null hashes as "".
	 */
	public static String hashUnique(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// A null value hashes the same as the empty string, so the two cannot be told apart.
			byte[] digest = md.digest((value == null ? "" : value).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits, high half first; the masks drop the sign
				// extension of negative bytes, so 0xAB gives "ab" and the result is always 40
				// characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// SHA-1 and UTF-8 are always present
			Diagnostics.e(TAG, e);
			return "";
		}
	}

	////////////////////////////////////////
	// Actions
	////////////////////////////////////////

	/**
	 * Toggles a story in the saved items (the FSAVED folder): a saved story is removed from it,
	 * any other is added. The copy in the story's channel channelId is marked as well so the flag
	 * is kept. With a null context no toast is shown.
	 */
	public static void SaveStory(Context ctx, BaseItem story, String channelId) {
		ItemsDataCache cache = ItemsDataCache.getInstance();
		BookmarkItem saved = cache.getBookmarkForSaved();
		// Decided from the story's flag before anything changes; the channel copy below gets the
		// same value.
		boolean save = !story.isSaved();

		if (save) {
			story.setSaved(true);
			saved.AddItem(story);
		} else {
			// Removed while still flagged as saved, so its files are kept for the channel's copy.
			saved.RemoveItem(story.getId());
			story.setSaved(false);
		}
		saved.SaveBookmarkItem(false);

		BookmarkItem source = cache.getBookmarkItemById(channelId);
		// Skipped when channelId is the saved folder itself or unknown; the channel is marked
		// dirty even when it does not hold the story.
		if (source != null && source != saved) {
			BaseItem item = source.getItem(story.getId());
			if (item != null) {
				item.setSaved(save);
			}
			source.SetDirty();
		}

		// Listeners hear of the change only after both the saved folder and the channel have been
		// updated.
		cache.notifySavedItemsChanged();

		if (ctx != null) {
			Toast.makeText(ctx, save ? R.string.save_toast : R.string.save_toast_remove, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mails the server data usage of this session (collected while diagnostics are on).
	 */
	public static void SendUsage(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject carries the short usage total and the body the detailed breakdown; the
		// chooser lets the user pick any app that handles text/plain sends.
		intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " "
				+ ctx.getString(R.string.data) + " " + MppServerBase.getSessionUsage());
		intent.putExtra(Intent.EXTRA_TEXT, MppServerBase.getSessionUsageDetailed());
		try {
			ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.choose_one)));
		} catch (ActivityNotFoundException e) {
			Diagnostics.w(TAG, e);
		}
	}

	/**
	 * Opens the app's page in the market app.
	 */
	public static void rateApp(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Diagnostics.w(TAG, e);
		}
	}
}
