/*
 * Saves an editor's changes with a synchronous commit, ignoring its result.
 */
package com.handmark.mpp.data;

import android.content.SharedPreferences;

public class SharedPreferencesFroyo {
	public static void apply(SharedPreferences.Editor editor) {
		editor.commit();
	}
}
