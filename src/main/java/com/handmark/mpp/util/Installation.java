/*
 * id reads the file once and caches its text in sID; on the first run it writes a fresh random
 * UUID before reading. The method is synchronized, so two threads of this process cannot both
 * create the file.
 */
package com.handmark.mpp.util;

import android.content.Context;

import com.handmark.mpp.debug.Diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation: a random UUID written once to a file in the app's storage, so it
 * lasts until the app is uninstalled or its data is cleared.
 */
public class Installation {

	private static final String TAG = "Installation";
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * null until the first successful read; afterwards every call returns this value without
	 * touching the file.
	 */
	private static String sID = null;

	public static synchronized String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				// Read back even right after writing, so the value returned is always what the
				// file holds.
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				// On I/O failure sID stays null, null is returned, and the next call tries again.
				Diagnostics.e(TAG, e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			// Reads the whole file; a UUID written by this class is 36 ASCII characters.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
