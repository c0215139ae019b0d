/*
 * Stand-in for com.facebook.android.Util of the old Facebook Android SDK: openUrl makes a real
 * HTTP request (HttpURLConnection). GET sends the parameters in the query, any other method as a
 * form-encoded body. The body is returned as text, also for an error status, so that a Graph
 * error ({"error": ...}) reaches the caller.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class Util {

	private Util() {
	}

	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		String query = encodeUrl(params);
		if (method.equals("GET") && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (!method.equals("GET")) {
				// This stub sends the given method itself with a form-encoded body, whereas the
				// SDK's Util posts multipart/form-data with POST and puts the method into a
				// "method" parameter.
				conn.setRequestMethod(method);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : read(in);
		}
		finally {
			conn.disconnect();
		}
	}

	static String encodeUrl(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getString(key), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
