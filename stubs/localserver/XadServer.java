// Stands in for xAd's local ads service, reached through properties.xml's xad_baseurl
// (http://127.0.0.1:18478), as com.handmark.xad's XadRequest and XadNotification ask it:
//   GET /local?k=<partner>&uid&i=<keyword>&n_ad=<n>&...   up to n of the listings it holds whose
//        keywords hold i, under its attribution (results status 0); status 1 with e_code 401 for a
//        partner it does not serve
//   GET /notify?k&uid&t=<event>[&t=..]&l_id&ts            keeps the events reported on a listing
// Its partner, attribution and listings are those of data/xad.txt.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XadServer
{
	static final String TAG = "XadServer";

	public static final int PORT = 18478;

	private static XadServer sInstance = null;

	private String mPartner = "";
	private String[] mAttribution = { "", "" };	// text, image url
	// id, keywords, name, short description, phone, rating, reviews, url type, display, click
	private final List<String[]> mListings = new ArrayList<String[]>();
	private final List<String> mEvents = new ArrayList<String>();	// "<listing id> <event>"

	private XadServer(File dir) throws IOException
	{
		// The partner, attribution and listings are read once from data/xad.txt when the server
		// starts, so changes to that file take effect only after a restart.
		for (String line : Files.readAllLines(new File(dir, "data/xad.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			if (f[0].equals("partner"))
				mPartner = f[1];
			else if (f[0].equals("attribution"))
				mAttribution = Arrays.copyOfRange(f, 1, 3);
			else if (f[0].equals("listing"))
				mListings.add(Arrays.copyOfRange(f, 1, 11));
		}
	}

	/** Starts the server; does nothing when it runs already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		try
		{
			XadServer s = new XadServer(ContentServer.findDir());
			new Serving(TAG).http(PORT, s::serve);
			sInstance = s;
		} catch (IOException e)
		{
			throw new IllegalStateException("xad server could not start", e);
		}
	}

	/** The events reported so far, each as "<listing id> <event>", in the order they came. */
	public static List<String> events()
	{
		if (sInstance == null)
			throw new IllegalStateException("xad server is not running");
		synchronized (sInstance)
		{
			return new ArrayList<String>(sInstance.mEvents);
		}
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("xad replacement on http://127.0.0.1:" + PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	private synchronized void serve(HttpExchange ex) throws IOException
	{
		ContentServer.Params p = new ContentServer.Params();
		p.parse(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (!path.equals("/local") && !path.equals("/notify"))
		{
			send(ex, 404, "");
			return;
		}
		if (!p.get("k").equals(mPartner))
		{
			sb.append("<results status=\"1\" e_code=\"401\" e_desc=\"unknown partner\"/>");
		}
		else if (path.equals("/notify"))
		{
			// Reported events are kept only in memory, in arrival order, for events() to return,
			// and they are lost when the process ends.
			for (String event : p.all("t"))
				mEvents.add(p.get("l_id") + " " + event);
			sb.append("<results status=\"0\"/>");
		}
		else
		{
			sb.append("<results status=\"0\"><attribution><text>").append(esc(mAttribution[0]))
				.append("</text><image_url>").append(esc(mAttribution[1])).append("</image_url></attribution>");
			int n = p.getInt("n_ad", 1);
			for (String[] l : mListings)
			{
				// A listing matches only when i equals one of its comma-separated keywords
				// exactly, and listings are taken in file order until n_ad of them are sent; with
				// n_ad=2 and three matches, only the first two are returned.
				if (n == 0 || !Arrays.asList(l[1].split(",")).contains(p.get("i")))
					continue;
				n--;
				sb.append("<listing l_id=\"").append(esc(l[0])).append("\" rating=\"").append(esc(l[5]))
					.append("\" r_count=\"").append(esc(l[6])).append("\"><name>").append(esc(l[2]))
					.append("</name><s_desc>").append(esc(l[3])).append("</s_desc><phone>").append(esc(l[4]))
					.append("</phone><url type=\"").append(esc(l[7])).append("\"><display>").append(esc(l[8]))
					.append("</display><click>").append(esc(l[9])).append("</click></url></listing>");
			}
			sb.append("</results>");
		}
		send(ex, 200, sb.toString());
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException
	{
		Serving.send(ex, status, "text/xml", body);
	}
}
