// Stands in for the Google hosts the app reaches at fixed https addresses: the OAuth2 (draft10)
// sign-in page and token endpoint of accounts.google.com, as google-api-client 1.4.1-beta and
// com.handmark.google.GoogleOAuthLoginController use them, and Google Reader's API on
// www.google.com, as com.handmark.google.reader uses it:
//   GET  /o/oauth2/auth        the sign-in page: approves for the account of data/google.txt and
//                              sends the browser to redirect_uri?code=CODE (a GAUSR cookie names it)
//   POST /o/oauth2/token       grant_type authorization_code (a code it issued, once, to the same
//                              client and redirect_uri) or refresh_token; answers access and refresh
//                              tokens as JSON
//   GET  /reader/api/0/subscription/list?output=json
//   GET  /reader/atom/user/-/state/com.google/reading-list   xt, ot, c, n; gzip Atom on request
//   GET  /reader/api/0/token   an action token;  POST /reader/api/0/edit-tag   i, s, a|r, T
// Reader calls need a current access_token (401 otherwise). Its items are those of the subscribed
// feeds (read through Feeds from this data folder); it keeps which of them are read.
// The app reaches it through the JVM's proxy setting (TestApp.route, set by the tests and the
// launcher): a CONNECT proxy on 127.0.0.1:18470 tunnels the two hosts to an HTTPS server on
// 127.0.0.1:18471 whose certificate (google.p12) names them; only the tests' JVM trusts it
// (truststore.p12).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Issues OAuth2 codes and tokens for one fixed client, then serves Reader subscriptions, the
 * reading list and read-state edits from local feed files. All of its state lives in memory.
 * Access tokens expire only through expireTokens, and neither the token requests nor the Reader
 * calls are checked the way Google checks them.
 */
public class GoogleServer
{
	static final String TAG = "GoogleServer";

	public static final int PROXY_PORT = 18470;
	public static final int PORT = 18471;
	private static final String[] HOSTS = { "www.google.com:443", "accounts.google.com:443" };

	// the client registered with it: properties.xml's google_clientid, google_secret, google_callback_url
	static final String CLIENT_ID = "local-google-client";
	static final String CLIENT_SECRET = "local-google-secret";
	static final String REDIRECT_URI = "http://localhost/oauth2callback";

	private static final String READ = "user/-/state/com.google/read";
	private static final String ITEM_TAG = "tag:google.com,2005:reader/item/";

	private static GoogleServer sInstance = null;

	private final Feeds mFeeds;
	private String mAccount = "";
	private final List<String[]> mSubscriptions = new ArrayList<String[]>();	// {url, title, labels}
	private final Map<String, String> mCodes = new HashMap<String, String>();	// code -> client|redirect
	private final Map<String, Boolean> mAccessTokens = new HashMap<String, Boolean>();	// token -> expired
	private final Set<String> mRefreshTokens = new HashSet<String>();
	private final Set<String> mActionTokens = new HashSet<String>();
	private final Set<String> mRead = new HashSet<String>();
	private int mSerial = 0;

	private final Serving mServing = new Serving(TAG);

	private GoogleServer(File dir) throws IOException
	{
		mFeeds = new Feeds(new File(dir, "data").getAbsoluteFile(), "http://127.0.0.1:" + ContentServer.PORT);
		for (String line : Files.readAllLines(new File(dir, "data/google.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			if (f[0].equals("account"))
				mAccount = f[1];
			else if (f[0].equals("subscription"))
				mSubscriptions.add(new String[] { f[1], f[2], f.length > 3 ? f[3] : "" });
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
			GoogleServer s = new GoogleServer(dir);
			s.mServing.https(PORT, new File(dir, "google.p12"), s::serve);
			s.mServing.tunnel(PROXY_PORT, PORT, HOSTS);
			sInstance = s;
		} catch (Exception e)
		{
			throw new IllegalStateException("google server could not start", e);
		}
	}

	/** For a test: every access token handed out so far expires (refresh tokens stay good). */
	public static synchronized void expireTokens()
	{
		GoogleServer s = running();
		synchronized (s)
		{
			s.mAccessTokens.replaceAll((t, expired) -> true);
		}
	}

	/** The titles of the Reader items marked read. */
	public static synchronized Set<String> readTitles()
	{
		GoogleServer s = running();
		Set<String> titles = new HashSet<String>();
		synchronized (s)
		{
			for (String[] sub : s.mSubscriptions)
				for (Feeds.Item it : s.mFeeds.readFeed(sub[0]))
					if (s.mRead.contains(ITEM_TAG + itemId(it)))
						titles.add(it.mTitle);
		}
		return titles;
	}

	private static GoogleServer running()
	{
		if (sInstance == null)
			throw new IllegalStateException("google server is not running");
		return sInstance;
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("google replacement: https proxy on 127.0.0.1:" + PROXY_PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	// ----------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			ContentServer.Params p = ContentServer.Params.of(ex);
			String path = ex.getRequestURI().getPath();
			synchronized (this)
			{
				if (path.equals("/o/oauth2/auth"))
					authorize(ex, p);
				else if (path.equals("/o/oauth2/token"))
					token(ex, p);
				else if (!path.startsWith("/reader/"))
					Serving.send(ex, 404, "text/plain", "");
				else if (!Boolean.FALSE.equals(mAccessTokens.get(p.get("access_token"))))
					Serving.send(ex, 401, "text/html", "<HTML><BODY>Unauthorized</BODY></HTML>");
				else if (path.equals("/reader/api/0/subscription/list"))
					Serving.send(ex, 200, "application/json", subscriptions());
				else if (path.equals("/reader/atom/user/-/state/com.google/reading-list"))
					readingList(ex, p);
				else if (path.equals("/reader/api/0/token"))
					Serving.send(ex, 200, "text/plain", newToken("action", mActionTokens));
				else if (path.equals("/reader/api/0/edit-tag") && ex.getRequestMethod().equals("POST"))
					editTag(ex, p);
				else
					Serving.send(ex, 404, "text/plain", "");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Serving.send(ex, 500, "text/plain", "");
		}
	}

	/** The sign-in page, approved at once for the account: back to the client's redirect_uri. */
	private void authorize(HttpExchange ex, ContentServer.Params p) throws IOException
	{
		if (!p.get("client_id").equals(CLIENT_ID) || !p.get("redirect_uri").equals(REDIRECT_URI)
			|| !p.get("response_type").equals("code"))
		{
			Serving.send(ex, 400, "text/html", "<html><body>Error: invalid_request</body></html>");
			return;
		}
		String code = newToken("code", null);
		mCodes.put(code, CLIENT_ID + "|" + REDIRECT_URI);
		ex.getResponseHeaders().add("Set-Cookie", "GAUSR=" + mAccount + "; Domain=accounts.google.com; Path=/");
		// Any state parameter is dropped from the redirect, unlike Google's OAuth2 endpoint, which
		// returns state unchanged to redirect_uri.
		ex.getResponseHeaders().set("Location", REDIRECT_URI + "?code=" + code);
		Serving.send(ex, 302, "text/html", "");
	}

	private void token(HttpExchange ex, ContentServer.Params p) throws IOException
	{
		String grant = p.get("grant_type");
		boolean client = p.get("client_id").equals(CLIENT_ID) && p.get("client_secret").equals(CLIENT_SECRET);
		String refresh = null;
		if (client && grant.equals("authorization_code"))
		{
			String issuedTo = mCodes.remove(p.get("code"));
			if (issuedTo != null && issuedTo.equals(CLIENT_ID + "|" + p.get("redirect_uri")))
				refresh = newToken("refresh", mRefreshTokens);
		}
		else if (client && grant.equals("refresh_token") && mRefreshTokens.contains(p.get("refresh_token")))
			refresh = "";
		if (refresh == null)
		{
			Serving.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String access = newToken("access", null);
		// The token never expires by time despite the expires_in of 3600 it reports; it lapses
		// only when expireTokens marks it, unlike Google's access tokens, which stop working once
		// that hour has passed.
		mAccessTokens.put(access, false);
		Serving.send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
			+ (refresh.length() > 0 ? ",\"refresh_token\":\"" + refresh + "\"" : "") + "}");
	}

	private String newToken(String kind, Set<String> into)
	{
		String t = kind + "-" + ContentStore.hash(kind + (++mSerial) + System.nanoTime()).substring(0, 24);
		if (into != null)
			into.add(t);
		return t;
	}

	private String subscriptions()
	{
		StringBuilder sb = new StringBuilder("{\"subscriptions\":[");
		for (String[] sub : mSubscriptions)
		{
			if (sb.charAt(sb.length() - 1) == '}')
				sb.append(',');
			sb.append("{\"id\":").append(json("feed/" + sub[0])).append(",\"title\":").append(json(sub[1])).append(",\"categories\":[");
			String[] labels = sub[2].length() > 0 ? sub[2].split(",") : new String[0];
			for (int i = 0; i < labels.length; i++)
				sb.append(i > 0 ? "," : "").append("{\"id\":").append(json("user/-/label/" + labels[i]))
					.append(",\"label\":").append(json(labels[i])).append('}');
			sb.append("]}");
		}
		return sb.append("]}").toString();
	}

	/**
	 * The subscribed feeds' items, newest first: xt drops read ones, ot those crawled before a
	 * time (seconds), c goes on where an earlier page stopped, n items a page.
	 */
	private void readingList(HttpExchange ex, ContentServer.Params p) throws IOException
	{
		List<Object[]> all = new ArrayList<Object[]>();	// {item, feed url, feed title}
		for (String[] sub : mSubscriptions)
			for (Feeds.Item it : mFeeds.readFeed(sub[0]))
				if (!(p.all("xt").contains(READ) && mRead.contains(ITEM_TAG + itemId(it))) && it.mTime >= p.getInt("ot", 0))
					all.add(new Object[] { it, sub[0], sub[1] });
		all.sort((a, b) -> Long.compare(((Feeds.Item) b[0]).mTime, ((Feeds.Item) a[0]).mTime));
		int from = p.get("c").length() > 0 ? Math.max(0, Integer.parseInt(p.get("c").substring(1), 36)) : 0;
		int to = Math.min(all.size(), from + Math.max(1, p.getInt("n", 20)));

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
		sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gr=\"http://www.google.com/schemas/reader/atom/\">");
		sb.append("<id>tag:google.com,2005:reader/user/-/state/com.google/reading-list</id><title>reading list</title>");
		if (to < all.size())
			sb.append("<gr:continuation>C").append(Integer.toString(to, 36)).append("</gr:continuation>");
		for (Object[] e : all.subList(Math.min(from, to), to))
		{
			Feeds.Item it = (Feeds.Item) e[0];
			String date = Instant.ofEpochSecond(it.mTime).toString();
			StringBuilder html = new StringBuilder();
			for (String[] enc : it.mEnclosures)
				if (enc[0].startsWith("image/"))
					html.append("<img src=\"").append(enc[1]).append("\"/>");
			html.append("<p>").append(it.mDescription).append("</p>");
			// the app reads these two attributes by their plain names
			sb.append("<entry crawl-timestamp-msec=\"").append(it.mTime * 1000).append("\">");
			sb.append("<id gr:original-id=\"").append(esc(it.mId)).append("\">").append(ITEM_TAG).append(itemId(it)).append("</id>");
			sb.append("<title type=\"html\">").append(esc(it.mTitle)).append("</title>");
			sb.append("<published>").append(date).append("</published><updated>").append(date).append("</updated>");
			sb.append("<link rel=\"alternate\" href=\"").append(esc(it.mLink)).append("\" type=\"text/html\"/>");
			sb.append("<summary type=\"html\">").append(esc(html.toString())).append("</summary>");
			sb.append("<author><name>").append(esc(it.mAuthor)).append("</name></author>");
			sb.append("<source stream-id=\"feed/").append(esc((String) e[1])).append("\"><id>tag:google.com,2005:reader/feed/")
				.append(esc((String) e[1])).append("</id><title type=\"html\">").append(esc((String) e[2])).append("</title></source>");
			sb.append("</entry>");
		}
		sb.append("</feed>");
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		Serving.send(ex, 200, "application/atom+xml", sb.toString().getBytes(StandardCharsets.UTF_8),
			accept != null && accept.contains("gzip"));
	}

	/** Adds (a) or removes (r) the read state of the items i, with an action token it handed out. */
	private void editTag(HttpExchange ex, ContentServer.Params p) throws IOException
	{
		if (!mActionTokens.contains(p.get("T")))
		{
			ex.getResponseHeaders().set("X-Reader-Google-Bad-Token", "true");
			Serving.send(ex, 400, "text/plain", "");
			return;
		}
		for (String id : p.all("i"))
		{
			if (p.all("a").contains(READ))
				mRead.add(id);
			if (p.all("r").contains(READ))
				mRead.remove(id);
		}
		Serving.send(ex, 200, "text/plain", "OK");
	}

	/** Reader's item id: 16 hex digits, here from the feed reader's own id of the item. */
	private static String itemId(Feeds.Item it)
	{
		return "0000" + it.mId;
	}

	private static String json(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
