/*
 * Saves a SharedPreferences edit with apply on Gingerbread and later, and with commit on older
 * systems.
 */
package com.handmark.mpp.data;

import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesCompat {
	public static void apply(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			SharedPreferencesGingerbread.apply(editor);
		} else {
			SharedPreferencesFroyo.apply(editor);
		}
	}
}
