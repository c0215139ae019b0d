// Stands in for Facebook's Graph API (https://graph.facebook.com/): a small HTTP server on
// 127.0.0.1:18090 answering only the calls the app and its stand-in Facebook SDK make, in the JSON
// the Graph API answers with, from the data of GraphStore (seeded from data/graph.txt):
//   POST oauth/access_token (grant_type=password, username, password) -> access_token, expires_in
//   GET  restserver.php?method=auth.expireSession       (the old REST call that ends a session)
//   GET  me, {id}[?fields=..], me/home[?since&until&limit], me/friends, me/groups
//   POST me/feed (a story), {post}/likes, {post}/comments (message)
//   GET  {post}/likes|comments[?offset&limit], {post}/likes?method=delete, {comment}?method=delete
//   GET  {id}/picture (the user's picture; the app asks for it at the fixed host through the
//        JVM's HTTP proxy settings, which TestApp points here)
// Every call but the sign-in and pictures needs a valid access_token. Start and stop it with
// start()/stop(), reach its data with getStore(); "main" runs it by hand.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphServer
{
	static final String TAG = "GraphServer";

	public static final int PORT = 18090;
	/** The Graph API's fixed host, reached through the proxy settings. */
	public static final String HOST = "graph.facebook.com";

	private static final String SENT = new String("sent");

	private static GraphServer sInstance = null;
	private static boolean sVerbose = false;

	private final File mDir;
	private final GraphStore mStore;
	private final Serving mServing = new Serving(TAG);

	private GraphServer(File dir) throws IOException
	{
		mDir = dir;
		mStore = new GraphStore(new File(dir, "data/graph.txt"));
	}

	/** Starts the server; does nothing when it runs already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		try
		{
			GraphServer s = new GraphServer(ContentServer.findDir());
			s.mServing.http(PORT, s::serve);
			sInstance = s;
		} catch (IOException e)
		{
			throw new IllegalStateException("graph server could not start", e);
		}
	}

	public static synchronized void stop()
	{
		if (sInstance != null)
		{
			sInstance.mServing.close();
			sInstance = null;
		}
	}

	/** The base URL of the Graph calls, for the stand-in SDK's setting facebook.graph.url. */
	public static String baseUrl()
	{
		return "http://127.0.0.1:" + PORT + "/";
	}

	public static synchronized GraphStore getStore()
	{
		if (sInstance == null)
			throw new IllegalStateException("graph server is not running");
		return sInstance.mStore;
	}

	public static void main(String[] args) throws Exception
	{
		sVerbose = true;
		start();
		System.out.println("graph server on " + baseUrl() + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			ContentServer.Params p = ContentServer.Params.of(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (!host.equals(HOST) && !host.equals("127.0.0.1:" + PORT))
			{
				// as a proxy: the only other host it reaches is none
				send(ex, 502, "");
				return;
			}
			String path = ex.getRequestURI().getPath().substring(1);
			String method = p.has("method") ? p.get("method").toUpperCase() : ex.getRequestMethod();
			if (sVerbose)
				System.out.println(method + " " + path + " " + p.mValues.keySet());
			String[] parts = path.split("/");

			if (path.equals("oauth/access_token"))
			{
				String token = p.get("grant_type").equals("password") ? mStore.signIn(p.get("username"), p.get("password")) : null;
				if (token == null)
					error(ex, "Invalid username or password.", "OAuthException", 101);
				else
					send(ex, 200, new GraphStore.Json().field("access_token", token).raw("expires_in", "0").end());
				return;
			}
			if (parts.length == 2 && parts[1].equals("picture"))
			{
				String file = mStore.picture(parts[0]);
				if (file == null)
				{
					error(ex, "Unsupported get request.", "GraphMethodException", 100);
					return;
				}
				Serving.send(ex, 200, ContentServer.contentType(file), Files.readAllBytes(new File(mDir, "data/images/" + file).toPath()));
				return;
			}
			if (path.equals("restserver.php") && p.get("method").equals("auth.expireSession"))
			{
				send(ex, 200, String.valueOf(mStore.expire(p.get("access_token"))));
				return;
			}

			GraphStore.User me = mStore.userFor(p.get("access_token"));
			if (me == null)
			{
				error(ex, "Invalid OAuth access token.", "OAuthException", 190);
				return;
			}
			String id = parts[0].equals("me") ? me.mId : parts[0];
			String edge = parts.length == 2 ? parts[1] : "";
			String base = "http://" + host + "/";
			String answer = null;
			if (parts.length == 1 && method.equals("GET"))
			{
				answer = mStore.user(id, p.get("fields"));
			}
			else if (parts.length == 1 && method.equals("DELETE"))
			{
				answer = mStore.deleteComment(me, id) ? "true" : null;
			}
			else if (parts[0].equals("me") && edge.equals("home") && method.equals("GET"))
			{
				answer = mStore.home(me, GraphStore.parseParamTime(p.get("since"), 0),
					GraphStore.parseParamTime(p.get("until"), Long.MAX_VALUE), p.getInt("limit", 25));
			}
			else if (parts[0].equals("me") && edge.equals("feed") && method.equals("POST"))
			{
				Map<String, String> fields = new LinkedHashMap<String, String>();
				for (String key : GraphStore.FIELDS)
					fields.put(key, p.get(key));
				String postId = mStore.publish(me, fields);
				if (postId == null)
				{
					error(ex, "(#100) Missing message or attachment", "GraphMethodException", 100);
					return;
				}
				answer = new GraphStore.Json().field("id", postId).end();
			}
			else if (parts[0].equals("me") && (edge.equals("friends") || edge.equals("groups")) && method.equals("GET"))
			{
				answer = edge.equals("friends") ? mStore.friends(me) : mStore.groups(me);
			}
			else if ((edge.equals("likes") || edge.equals("comments")) && mStore.hasPost(id))
			{
				answer = edge(ex, p, me, id, edge, method, base);
				if (answer == SENT)
					return;
			}
			if (answer == null)
				error(ex, "Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
			else
				send(ex, 200, answer);
		} catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "");
		}
	}

	/**
	 * A post's likes or comments: list them, add one, or (likes) take the user's back. Null for a
	 * call the Graph API doesn't have; SENT when an error was answered already.
	 */
	private String edge(HttpExchange ex, ContentServer.Params p, GraphStore.User me, String postId, String edge,
		String method, String base) throws IOException
	{
		if (method.equals("POST") && edge.equals("likes"))
		{
			mStore.like(me, postId);
			return "true";
		}
		if (method.equals("DELETE") && edge.equals("likes"))
		{
			mStore.unlike(me, postId);
			return "true";
		}
		if (method.equals("POST"))
		{
			String commentId = mStore.comment(me, postId, p.get("message"));
			if (commentId == null)
			{
				error(ex, "(#100) A comment may not be empty", "GraphMethodException", 100);
				return SENT;
			}
			return new GraphStore.Json().field("id", commentId).end();
		}
		if (!method.equals("GET"))
			return null;
		int limit = p.getInt("limit", 25);
		int offset = p.getInt("offset", 0);
		String[] page = edge.equals("likes") ? mStore.likePage(postId, offset, limit) : mStore.commentPage(postId, offset, limit);
		GraphStore.Json paging = new GraphStore.Json();
		if (page[1] != null)
			paging.field("previous", base + postId + "/" + edge + "?" + page[1] + "&access_token=" + p.get("access_token"));
		return new GraphStore.Json().raw("data", page[0]).raw("paging", paging.end()).end();
	}

	private static void error(HttpExchange ex, String message, String type, int code) throws IOException
	{
		send(ex, 400, new GraphStore.Json().raw("error", new GraphStore.Json().field("message", message)
			.field("type", type).raw("code", String.valueOf(code)).end()).end());
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException
	{
		Serving.send(ex, status, "application/json; charset=utf-8", body);
	}
}
