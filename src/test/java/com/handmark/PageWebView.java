/*
 * loadUrl first lets the base shadow record the URL, then fetches http and https pages on a new
 * thread. The body is reduced to text in lastText, and two onNewPicture calls drawn by draw are
 * posted to the main looper. The listener is taken when loadUrl runs, so setPictureListener has to
 * be called first. A failed fetch ends the thread quietly, with no pictures and the last page's
 * fields unchanged.
 */
package com.handmark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that loads http pages as the platform's does for a picture listener: it fetches the
 * page and reports pictures of its text (Robolectric's WebView loads nothing). Tests that need it
 * name it in @Config(shadows = PageWebView.class).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

	/** The text of the last page fetched, with its URL. */
	public static volatile String lastUrl;
	public static volatile String lastText;

	@RealObject
	private WebView mReal;
	private WebView.PictureListener mPictureListener;

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		mPictureListener = listener;
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		// The "http" prefix also covers https; other schemes get only the base shadow's
		// bookkeeping.
		if (!url.startsWith("http")) {
			return;
		}
		final WebView.PictureListener listener = mPictureListener;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = c.getInputStream()) {
					String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// The greedy (?s) match removes everything from the first <head> to the last
					// </head>. Example: "<head><title>T</title></head><body><p>Hi</p>
					// there</body>" becomes "Hi there": the tags turn into spaces, runs of spaces
					// collapse and the ends are trimmed.
					lastText = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
					lastUrl = url;
				}
			} catch (Exception e) {
				return;
			}
			main.post(() -> {
				if (listener != null) {
					// a page is drawn in steps: a first, empty picture, then its text
					listener.onNewPicture(mReal, draw(""));
					listener.onNewPicture(mReal, draw(lastText));
				}
			});
		}).start();
	}

	private static Picture draw(String text) {
		Picture picture = new Picture();
		// One 20-pixel line per 40 characters, plus a margin. 85 characters give 85/40+1 = 3 lines
		// and 20+60 = 80 pixels, drawn at y = 20, 40 and 60. An empty text still gets 40 pixels
		// and no lines.
		Canvas canvas = picture.beginRecording(320, 20 + 20 * (text.length() / 40 + 1));
		Paint paint = new Paint();
		for (int i = 0; i * 40 < text.length(); i++) {
			canvas.drawText(text.substring(i * 40, Math.min(text.length(), i * 40 + 40)), 4, 20 + 20 * i, paint);
		}
		picture.endRecording();
		return picture;
	}
}
