/*
 * Runs one blocking HTTP lookup on whatever thread calls run, so it belongs on a background
 * thread; a set listener then hears once, with the short URL or with a failure. Nothing is fetched
 * when no host is configured.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the short link host (property short_url_host) for a short form of a URL:
 * GET <short_url_host>?url=<encoded url>; a 200 answer's body is the short URL. The result goes to
 * the listener, on the thread that runs this.
 */
public class ShortenUrl implements Runnable
{
	private static final String TAG = "ShortenUrl";
	/**
	 * Connect and read timeouts in milliseconds, so a stalled host gives up after 20 seconds at
	 * each stage.
	 */
	private static final int TIMEOUT = 20000;

	public interface ShortenUrlListener
	{
		public void onUrlReady(String shortUrl);

		public void onUrlFailed();
	}

	private String mUrl;
	private ShortenUrlListener mListener = null;

	public ShortenUrl(String url)
	{
		mUrl = url;
	}

	public void setUrlListener(ShortenUrlListener listener)
	{
		mListener = listener;
	}

	public void run()
	{
		String shortUrl = null;
		String host = Configuration.getShortUrlHost();
		// An empty host skips the request and leaves shortUrl null, so the listener hears
		// onUrlFailed.
		if (host.length() > 0)
		{
			HttpURLConnection connection = null;
			try
			{
				// The long URL is percent-encoded so its own ? and & characters stay inside the
				// url parameter.
				URL request = new URL(host + "?url=" + URLEncoder.encode(mUrl, "UTF-8"));
				connection = (HttpURLConnection) request.openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setUseCaches(false);
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						body.write(buffer, 0, count);
					}
					in.close();
					// Trimmed so a trailing newline in the body does not end up in the short URL.
					shortUrl = body.toString("UTF-8").trim();
				}
				else
				{
					Diagnostics.w(TAG, "response code " + connection.getResponseCode());
				}
			}
			catch (IOException e)
			{
				Diagnostics.w(TAG, e);
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
		}

		// A non-200 status, an I/O error and an empty body all end here as failure; without a
		// listener the result is dropped.
		if (mListener != null)
		{
			if (shortUrl != null && shortUrl.length() > 0)
				mListener.onUrlReady(shortUrl);
			else
				mListener.onUrlFailed();
		}
	}
}
