// Stands in for Instapaper's simple API at its fixed https host, as com.handmark.instapaper uses it:
//   GET /api/authenticate  username, password               200, or 403 for a wrong name or password
//   GET /api/add           username, password, url[, title, selection]
//                          201 (the url kept for the account), 400 without a url, 403 as above
// Its accounts are those of data/instapaper.txt; the answer's body is its status code. The app
// reaches it through the JVM's proxy setting (TestApp.route, set by the tests and the launcher): a
// CONNECT proxy on 127.0.0.1:18476 tunnels www.instapaper.com to an HTTPS server on 127.0.0.1:18477
// whose certificate (instapaper.p12) names the host; only the tests' JVM trusts it (truststore.p12).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstapaperServer
{
	static final String TAG = "InstapaperServer";

	public static final int PROXY_PORT = 18476;
	public static final int PORT = 18477;
	public static final String HOST = "www.instapaper.com";

	private static InstapaperServer sInstance = null;

	private final Map<String, String> mPasswords = new HashMap<String, String>();	// account -> password
	private final Map<String, List<String>> mUrls = new HashMap<String, List<String>>();	// account -> urls sent

	private final Serving mServing = new Serving(TAG);

	private InstapaperServer(File dir) throws IOException
	{
		for (String line : Files.readAllLines(new File(dir, "data/instapaper.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			if (f[0].equals("account"))
				mPasswords.put(f[1], f.length > 2 ? f[2] : "");
		}
	}

	/** Starts the server and its proxy; does nothing when they run already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		try
		{
			File dir = ContentServer.findDir();
			InstapaperServer s = new InstapaperServer(dir);
			s.mServing.https(PORT, new File(dir, "instapaper.p12"), s::serve);
			s.mServing.tunnel(PROXY_PORT, PORT, HOST + ":443");
			sInstance = s;
		} catch (Exception e)
		{
			throw new IllegalStateException("instapaper server could not start", e);
		}
	}

	/** The urls sent to an account, in the order they came. */
	public static List<String> urls(String account)
	{
		if (sInstance == null)
			throw new IllegalStateException("instapaper server is not running");
		synchronized (sInstance)
		{
			return new ArrayList<String>(sInstance.mUrls.getOrDefault(account, new ArrayList<String>()));
		}
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("instapaper replacement: https proxy on 127.0.0.1:" + PROXY_PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	// ----------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException
	{
		ContentServer.Params p = new ContentServer.Params();
		// Parameters are read only from the query string, so fields sent in a POST body are
		// ignored here, whereas Instapaper's simple API accepts them from a POST body as well.
		p.parse(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		int status;
		synchronized (this)
		{
			String account = p.get("username");
			// The password must match exactly, so an account stored without one accepts only an
			// empty or absent password; Instapaper instead lets an account that has no password
			// sign in with any password or none.
			boolean known = mPasswords.containsKey(account) && mPasswords.get(account).equals(p.get("password"));
			if (!path.equals("/api/authenticate") && !path.equals("/api/add"))
				status = 404;
			else if (!known)
				status = 403;
			else if (path.equals("/api/authenticate"))
				status = 200;
			else if (p.get("url").length() == 0)
				status = 400;
			else
			{
				mUrls.computeIfAbsent(account, a -> new ArrayList<String>()).add(p.get("url"));
				status = 201;
			}
		}
		Serving.send(ex, status, "text/plain", String.valueOf(status));
	}
}
