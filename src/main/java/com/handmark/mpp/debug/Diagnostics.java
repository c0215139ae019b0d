/*
 * Every static log call fetches the singleton, which reads its switch and level from AppSettings
 * once on first use, and checks isEnabled(level) before handing the message to android.util.Log.
 * setEnabled and setLogLevel change the live values; the level is always saved back, the switch
 * only when asked.
 */
package com.handmark.mpp.debug;

import android.util.Log;

import com.handmark.mpp.data.AppSettings;

/**
 * Logging facade over android.util.Log. Nothing is written while diagnostics are disabled.
 * Levels run from 1 (errors only) up to 6 (everything, incl. session data statistics): a message
 * of level n is written when n is at most the current log level. e/w/i/d/v have levels 1..5.
 * The switch and the level are kept in AppSettings.
 */
public class Diagnostics
{
	/**
	 * e, w, i, d and v use these; callers may also pass a raw number such as 4 to isEnabled to
	 * test before building an expensive message.
	 */
	private static final int LEVEL_ERROR = 1;
	private static final int LEVEL_WARN = 2;
	private static final int LEVEL_INFO = 3;
	private static final int LEVEL_DEBUG = 4;
	private static final int LEVEL_VERBOSE = 5;

	private static Diagnostics mInstance = null;

	private boolean mEnabled = false;
	/**
	 * Until the settings are read this allows errors only, and mEnabled being false blocks even
	 * those.
	 */
	private int mLogLevel = LEVEL_ERROR;

	private Diagnostics()
	{
	}

	public static synchronized Diagnostics getInstance()
	{
		if (mInstance == null)
		{
			// Assigned before the settings are read, so logging done while they load finds this
			// instance (still disabled) instead of creating another one.
			mInstance = new Diagnostics();
			mInstance.mLogLevel = AppSettings.getInstance().getDiagnosticsLoglevel();
			mInstance.mEnabled = AppSettings.getInstance().getDiagnosticsEnabled();
		}
		return mInstance;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public boolean isEnabled(int level)
	{
		// Example: with the level at 3, i (3) and w (2) are written but d (4) and v (5) are not;
		// while disabled nothing is.
		return mEnabled && level <= mLogLevel;
	}

	public void setEnabled(boolean on, boolean persist)
	{
		mEnabled = on;
		// Without persist the change is not stored, so a new process starts again from the stored
		// switch.
		if (persist)
		{
			AppSettings.getInstance().setDiagnosticsEnabled(on);
		}
	}

	public void setLogLevel(int level)
	{
		// Always saved; the value is not range-checked, so 0 or less silences every level and 5 or
		// more lets every method through.
		mLogLevel = level;
		AppSettings.getInstance().setDiagnosticsLoglevel(level);
	}

	public static void e(String tag, String msg)
	{
		if (getInstance().isEnabled(LEVEL_ERROR))
			Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable t)
	{
		if (getInstance().isEnabled(LEVEL_ERROR))
			Log.e(tag, String.valueOf(t), t);
	}

	public static void w(String tag, String msg)
	{
		if (getInstance().isEnabled(LEVEL_WARN))
			Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable t)
	{
		if (getInstance().isEnabled(LEVEL_WARN))
			Log.w(tag, String.valueOf(t), t);
	}

	public static void i(String tag, String msg)
	{
		if (getInstance().isEnabled(LEVEL_INFO))
			Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, Throwable t)
	{
		if (getInstance().isEnabled(LEVEL_INFO))
			Log.i(tag, String.valueOf(t), t);
	}

	public static void d(String tag, String msg)
	{
		if (getInstance().isEnabled(LEVEL_DEBUG))
			Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, Throwable t)
	{
		if (getInstance().isEnabled(LEVEL_DEBUG))
			Log.d(tag, String.valueOf(t), t);
	}

	public static void v(String tag, String msg)
	{
		if (getInstance().isEnabled(LEVEL_VERBOSE))
			Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, Throwable t)
	{
		if (getInstance().isEnabled(LEVEL_VERBOSE))
			Log.v(tag, String.valueOf(t), t);
	}
}
