// Stands in for the app's own content server ("MPP", properties mpp-baseurl / mpp-baseurlSecure):
// a small HTTP server on 127.0.0.1:18080 and HTTPS on 127.0.0.1:18443 answering
// /mpp/<client>/<servlet>?... (MppServlets) and serving its data folder under /data/ (the feeds,
// pages, stories and images its channels read). It also stands in for the URL shortener
// (property short_url_host): /short?url=... gives a short URL /s/<code> that redirects to it.
// Start and stop it from Java with start()/stop(), reach its data with getStore(); "main" runs it
// by hand.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentServer
{
	static final String TAG = "ContentServer";

	public static final int PORT = 18080;
	public static final int SECURE_PORT = 18443;
	/** Password of keystore.p12 and truststore.p12 beside this file. */
	public static final String STORE_PASSWORD = "localserver";

	private static ContentServer sInstance = null;
	private static boolean sVerbose = false;

	private final File mDir;
	private final ContentStore mStore;
	private final Feeds mFeeds;
	private final MppServlets mServlets;
	private final Serving mServing = new Serving(TAG);
	private final Map<String, long[]> mFailures = new HashMap<String, long[]>();	// servlet -> {times, status, delay}
	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();
	private final Map<String, Long> mLatency = new HashMap<String, Long>();	// servlet -> millis
	private final String mBase;
	private final Map<String, String> mShortLinks = new HashMap<String, String>();	// short code -> URL

	/** The request's parameters, from the query and the form-encoded body together. */
	static class Params
	{
		final Map<String, List<String>> mValues = new LinkedHashMap<String, List<String>>();

		/** The query's parameters, and a POST's body's. */
		static Params of(HttpExchange ex) throws IOException
		{
			Params p = new Params();
			p.parse(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST"))
			{
				try (InputStream in = ex.getRequestBody())
				{
					p.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			return p;
		}

		void parse(String form)
		{
			if (form == null)
				return;
			for (String pair : form.split("&"))
			{
				if (pair.length() == 0)
					continue;
				int eq = pair.indexOf('=');
				String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
				String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
				mValues.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}

		private static String decode(String s)
		{
			try
			{
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e)
			{
				return s;
			}
		}

		boolean has(String name)
		{
			return mValues.containsKey(name);
		}

		String get(String name)
		{
			List<String> v = mValues.get(name);
			return v != null ? v.get(0) : "";
		}

		List<String> all(String name)
		{
			List<String> v = mValues.get(name);
			return v != null ? v : new ArrayList<String>();
		}

		int getInt(String name, int dflt)
		{
			try
			{
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e)
			{
				return dflt;
			}
		}
	}

	private ContentServer(File dir, int port)
	{
		mDir = dir;
		String base = "http://127.0.0.1:" + port;
		mBase = base;
		mStore = new ContentStore(new File(dir, "data/catalog.xml"), base);
		mFeeds = new Feeds(new File(dir, "data").getAbsoluteFile(), base);
		mServlets = new MppServlets(mStore, mFeeds);
	}

	// ----------------------------------------------------------------------

	/** Starts the server on the ports of properties.xml; does nothing when it runs already. */
	public static synchronized void start()
	{
		start(PORT, SECURE_PORT);
	}

	public static synchronized void start(int port, int securePort)
	{
		if (sInstance != null)
			return;
		ContentServer s = new ContentServer(findDir(), port);
		try
		{
			s.mServing.http(port, s::serve);
			s.mServing.https(securePort, new File(s.mDir, "keystore.p12"), s::serve);
		} catch (Exception e)
		{
			s.mServing.close();
			throw new IllegalStateException("content server could not start", e);
		}
		sInstance = s;
	}

	/** Stops the server; does nothing when it is not running. */
	public static synchronized void stop()
	{
		if (sInstance != null)
		{
			sInstance.mServing.close();
			sInstance = null;
		}
	}

	public static synchronized boolean isRunning()
	{
		return sInstance != null;
	}

	/** The running server's data (users, channels, feeds, paid flags). */
	public static synchronized ContentStore getStore()
	{
		return running().mStore;
	}

	/**
	 * For tests of the requests' retries and failures: the next `times` requests to the servlet
	 * (e.g. "rss") wait delayMillis, then get an empty answer with the HTTP status (200 gives an
	 * empty 200 answer, 204 "no content", 500 a server error...).
	 */
	public static synchronized void failNext(String servlet, int times, int status, long delayMillis)
	{
		ContentServer s = running();
		synchronized (s.mFailures)
		{
			s.mFailures.put(servlet, new long[] { times, status, delayMillis });
		}
	}

	/**
	 * Gives the servlet's answers a network's latency: each is sent delayMillis after its request
	 * arrived (0: at once).
	 */
	public static synchronized void setLatency(String servlet, long delayMillis)
	{
		ContentServer s = running();
		synchronized (s.mFailures)
		{
			s.mLatency.put(servlet, delayMillis);
		}
	}

	/** How many requests the servlet has received since the server started. */
	public static synchronized int getRequestCount(String servlet)
	{
		ContentServer s = running();
		synchronized (s.mFailures)
		{
			Integer n = s.mCounts.get(servlet);
			return n != null ? n : 0;
		}
	}

	private static ContentServer running()
	{
		if (sInstance == null)
			throw new IllegalStateException("content server is not running");
		return sInstance;
	}

	public static void main(String[] args) throws Exception
	{
		sVerbose = true;
		start();
		System.out.println("content server on http://127.0.0.1:" + PORT + "/mpp and https://127.0.0.1:" + SECURE_PORT
			+ "/mpp, data in " + sInstance.mDir + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	// ----------------------------------------------------------------------

	/**
	 * The folder holding data/ and the key stores: the system property localserver.dir, else
	 * stubs/localserver under the working folder or one of its parents.
	 */
	static File findDir()
	{
		String prop = System.getProperty("localserver.dir");
		if (prop != null)
			return new File(prop).getAbsoluteFile();
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile())
		{
			File f = new File(d, "stubs/localserver");
			if (new File(f, "data/catalog.xml").isFile())
				return f;
		}
		throw new IllegalStateException("stubs/localserver not found; set -Dlocalserver.dir");
	}

	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String[] parts = path.split("/");
			if (path.startsWith("/mpp/") && parts.length == 4)
			{
				Params p = Params.of(ex);
				long[] failure = null;
				long latency;
				synchronized (mFailures)
				{
					latency = mLatency.getOrDefault(parts[3], 0L);
					mCounts.merge(parts[3], 1, Integer::sum);
					long[] f = mFailures.get(parts[3]);
					if (f != null && f[0] > 0)
					{
						f[0]--;
						failure = f.clone();
					}
				}
				if (failure != null)
				{
					Thread.sleep(failure[2]);
					log(ex, (int) failure[1], p);
					Serving.send(ex, (int) failure[1], "text/plain", new byte[0]);
					return;
				}
				Thread.sleep(latency);
				MppServlets.Answer a = mServlets.handle(parts[3], p);
				if (a != null)
				{
					log(ex, a.mStatus, p);
					// XML answers go gzip-compressed, as the app's requests always unzip them
					Serving.send(ex, a.mStatus, a.mType, a.mBody, a.mGzip);
					return;
				}
			}
			else if (path.equals("/short") && ex.getRequestMethod().equals("GET"))
			{
				// the URL shortener (property short_url_host): GET /short?url=<long url> answers
				// the short URL, /s/<code>, which redirects to the long one
				Params p = new Params();
				p.parse(ex.getRequestURI().getRawQuery());
				String url = p.get("url");
				if (url.startsWith("http://") || url.startsWith("https://"))
				{
					String code = new java.math.BigInteger(ContentStore.hash(url).substring(0, 10), 16).toString(36);
					synchronized (mShortLinks)
					{
						mShortLinks.put(code, url);
					}
					log(ex, 200, p);
					Serving.send(ex, 200, "text/plain", mBase + "/s/" + code);
					return;
				}
			}
			else if (path.startsWith("/s/"))
			{
				String url;
				synchronized (mShortLinks)
				{
					url = mShortLinks.get(path.substring(3));
				}
				if (url != null)
				{
					log(ex, 302, null);
					ex.getResponseHeaders().set("Location", url);
					Serving.send(ex, 302, "text/plain", new byte[0]);
					return;
				}
			}
			else if (path.startsWith("/data/") && ex.getRequestMethod().equals("GET"))
			{
				File f = mFeeds.dataFile(path);
				if (f != null)
				{
					log(ex, 200, null);
					Serving.send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
					return;
				}
			}
			log(ex, 404, null);
			Serving.send(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e)
		{
			e.printStackTrace();
			Serving.send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static void log(HttpExchange ex, int status, Params p)
	{
		if (sVerbose)
			System.out.println(status + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
				+ (p != null ? " " + p.mValues.keySet() : ""));
	}

	static String contentType(String name)
	{
		String n = name.toLowerCase();
		if (n.endsWith(".html") || n.endsWith(".htm"))
			return "text/html; charset=utf-8";
		if (n.endsWith(".xml"))
			return "application/xml";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}
}
