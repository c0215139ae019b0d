/*
 * Saves an editor's changes with apply, which writes to disk asynchronously.
 */
package com.handmark.mpp.data;

import android.content.SharedPreferences;

public class SharedPreferencesGingerbread {
	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}	
}
