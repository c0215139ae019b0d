// Stands in for the content server's readers: it fetches pages, feeds and images (this server's
// own data files directly, other addresses over HTTP), reads RSS/Atom feeds into items, finds a
// page's feeds, cuts a story out of a page and scales images.
package localserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

final class Feeds
{
	static final String TAG = "Feeds";
	private static final long REMOTE_TTL = 5 * 60 * 1000L;

	static class Page
	{
		byte[] mBody;
		String mType = "";
		String mUrl;

		String text()
		{
			return new String(mBody, StandardCharsets.UTF_8);
		}
	}

	static class Item
	{
		String mId;
		String mFeedId = "";
		String mTitle = "";
		String mLink = "";
		String mDescription = "";
		String mAuthor = "";
		long mTime = 0;			// seconds
		boolean mPaid = false;
		final List<String[]> mEnclosures = new ArrayList<String[]>();	// {type, url}
	}

	private final File mDataDir;
	private final String mBaseUrl;
	private final Map<String, Object[]> mRemote = new HashMap<String, Object[]>();

	Feeds(File dataDir, String baseUrl)
	{
		mDataDir = dataDir;
		mBaseUrl = baseUrl;
	}

	// ----------------------------------------------------------------------
	// Fetching

	/**
	 * The file of this server's data folder named by a /data/... path, or null.
	 */
	File dataFile(String path)
	{
		if (!path.startsWith("/data/"))
			return null;
		File f = new File(mDataDir, path.substring("/data/".length())).toPath().normalize().toFile();
		if (!f.toPath().startsWith(mDataDir.toPath()) || !f.isFile())
			return null;
		return f;
	}

	/**
	 * Fetches a page, feed or image; null when it cannot be had. Addresses of this server's data
	 * folder are read from disk, others over HTTP (remembered for a few minutes).
	 */
	Page fetch(String url)
	{
		if (url == null || url.length() == 0)
			return null;
		String plain = url;
		int hash = plain.indexOf('#');
		if (hash >= 0)
			plain = plain.substring(0, hash);
		if (plain.startsWith(mBaseUrl + "/"))
		{
			File f = dataFile(plain.substring(mBaseUrl.length()));
			if (f == null)
				return null;
			try
			{
				Page p = new Page();
				p.mBody = Files.readAllBytes(f.toPath());
				p.mType = ContentServer.contentType(f.getName());
				p.mUrl = plain;
				return p;
			} catch (IOException e)
			{
				return null;
			}
		}
		synchronized (mRemote)
		{
			Object[] cached = mRemote.get(plain);
			if (cached != null && (Long) cached[0] > System.currentTimeMillis())
				return (Page) cached[1];
		}
		Page p = null;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(plain).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setInstanceFollowRedirects(true);
			if (c.getResponseCode() == 200)
			{
				p = new Page();
				try (InputStream in = c.getInputStream())
				{
					p.mBody = in.readAllBytes();
				}
				p.mType = c.getContentType() != null ? c.getContentType() : "";
				p.mUrl = c.getURL().toString();
			}
		} catch (Exception e)
		{
			p = null;
		}
		synchronized (mRemote)
		{
			mRemote.put(plain, new Object[] { System.currentTimeMillis() + REMOTE_TTL, p });
		}
		return p;
	}

	// ----------------------------------------------------------------------
	// RSS / Atom

	static Document parseXml(byte[] body)
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());	// a page that is no XML fails quietly
			return b.parse(new ByteArrayInputStream(body));
		} catch (Exception e)
		{
			return null;
		}
	}

	static boolean isFeed(Document doc)
	{
		if (doc == null)
			return false;
		String root = doc.getDocumentElement().getLocalName();
		return "rss".equals(root) || "feed".equals(root) || "RDF".equals(root);
	}

	/** The feed's own title. */
	static String feedTitle(Document doc)
	{
		Element root = doc.getDocumentElement();
		Element channel = child(root, "channel");
		return text(child(channel != null ? channel : root, "title"));
	}

	/**
	 * The items of the feed at url, newest first; an empty list when it cannot be read.
	 */
	List<Item> readFeed(String url)
	{
		List<Item> items = new ArrayList<Item>();
		Page p = fetch(url);
		Document doc = p != null ? parseXml(p.mBody) : null;
		if (!isFeed(doc))
			return items;
		Element root = doc.getDocumentElement();
		if ("feed".equals(root.getLocalName()))
		{
			for (Element e : children(root, "entry"))
			{
				Item it = new Item();
				it.mTitle = text(child(e, "title"));
				for (Element l : children(e, "link"))
				{
					String rel = l.getAttribute("rel");
					String href = resolve(url, l.getAttribute("href"));
					if (rel.length() == 0 || rel.equals("alternate"))
						it.mLink = href;
					else if (rel.equals("enclosure"))
						it.mEnclosures.add(new String[] { l.getAttribute("type"), href });
				}
				it.mDescription = text(child(e, "summary"));
				if (it.mDescription.length() == 0)
					it.mDescription = text(child(e, "content"));
				it.mAuthor = text(child(child(e, "author"), "name"));
				Element group = child(e, "group");	// YouTube's feeds keep Media RSS in the entry's media:group
				if (group != null)
				{
					media(url, group, it);
					if (it.mDescription.length() == 0)
						it.mDescription = text(child(group, "description"));
				}
				String date = text(child(e, "updated"));
				if (date.length() == 0)
					date = text(child(e, "published"));
				it.mTime = parseDate(date);
				it.mId = itemId(url, text(child(e, "id")), it);
				items.add(it);
			}
		}
		else
		{
			Element channel = child(root, "channel");
			List<Element> entries = children(channel != null ? channel : root, "item");
			if (entries.isEmpty())
				entries = children(root, "item");	// RSS 1.0 keeps items beside the channel
			for (Element e : entries)
			{
				Item it = new Item();
				it.mTitle = text(child(e, "title"));
				it.mLink = resolve(url, text(child(e, "link")));
				it.mDescription = text(child(e, "description"));
				it.mAuthor = text(child(e, "author"));
				if (it.mAuthor.length() == 0)
					it.mAuthor = text(child(e, "creator"));
				String date = text(child(e, "pubDate"));
				if (date.length() == 0)
					date = text(child(e, "date"));
				it.mTime = parseDate(date);
				for (Element enc : children(e, "enclosure"))
					it.mEnclosures.add(new String[] { enc.getAttribute("type"), resolve(url, enc.getAttribute("url")) });
				media(url, e, it);
				it.mId = itemId(url, text(child(e, "guid")), it);
				items.add(it);
			}
		}
		items.sort((a, b) -> Long.compare(b.mTime, a.mTime));
		return items;
	}

	/** Media RSS pictures and videos of an item (or of an Atom entry's media:group). */
	private static void media(String url, Element e, Item it)
	{
		for (Element m : children(e, "content"))
		{
			if (!m.hasAttribute("url"))
				continue;
			String type = m.getAttribute("type");
			if (type.length() == 0)
				type = m.getAttribute("medium").equals("video") ? "video/" : "image/";
			it.mEnclosures.add(new String[] { type, resolve(url, m.getAttribute("url")) });
		}
		for (Element t : children(e, "thumbnail"))
			it.mEnclosures.add(0, new String[] { "thumb", resolve(url, t.getAttribute("url")) });
	}

	private static String itemId(String feedUrl, String guid, Item it)
	{
		String key = guid.length() > 0 ? guid : (it.mLink.length() > 0 ? it.mLink : it.mTitle);
		return ContentStore.hash(feedUrl + "|" + key).substring(0, 12);
	}

	static long parseDate(String s)
	{
		s = s.trim();
		if (s.length() == 0)
			return 0;
		try
		{
			return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (Exception e)
		{
			// not an RSS date
		}
		try
		{
			return OffsetDateTime.parse(s).toEpochSecond();
		} catch (Exception e)
		{
			return 0;
		}
	}

	// ----------------------------------------------------------------------
	// HTML

	private static final Pattern LINK_TAG = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern P_TAG = Pattern.compile("<p\\b[^>]*>(.*?)</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TITLE_TAG = Pattern.compile("<(title|h1)\\b[^>]*>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BODY_TAG = Pattern.compile("<body\\b[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static String attr(String tag, String name)
	{
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find())
			return "";
		return unescape(m.group(2) != null ? m.group(2) : m.group(3));
	}

	/**
	 * The page's advertised feeds (link rel="alternate" of an RSS or Atom type) as {title, url}.
	 */
	static List<String[]> alternateFeeds(String html, String base)
	{
		List<String[]> feeds = new ArrayList<String[]>();
		Matcher m = LINK_TAG.matcher(html);
		while (m.find())
		{
			String tag = m.group();
			String type = attr(tag, "type").toLowerCase();
			if (attr(tag, "rel").equalsIgnoreCase("alternate") && (type.contains("rss") || type.contains("atom")))
				feeds.add(new String[] { attr(tag, "title"), resolve(base, attr(tag, "href")) });
		}
		return feeds;
	}

	/**
	 * The story part of a page: the element whose id is the url's fragment, else the body.
	 */
	static String story(String html, String url)
	{
		int hash = url.indexOf('#');
		if (hash >= 0)
		{
			String id = url.substring(hash + 1);
			Matcher m = Pattern.compile("<(\\w+)\\b[^>]*\\bid\\s*=\\s*[\"']" + Pattern.quote(id) + "[\"'][^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
			if (m.find())
			{
				int end = html.toLowerCase().indexOf("</" + m.group(1).toLowerCase() + ">", m.end());
				if (end > 0)
					return html.substring(m.start(), end + m.group(1).length() + 3);
			}
		}
		Matcher b = BODY_TAG.matcher(html);
		return b.find() ? b.group(1).trim() : html;
	}

	static String title(String html)
	{
		Matcher m = TITLE_TAG.matcher(html);
		return m.find() ? plainText(m.group(2)) : "";
	}

	static String firstParagraph(String html)
	{
		Matcher m = P_TAG.matcher(html);
		return m.find() ? plainText(m.group(1)) : plainText(html);
	}

	static String firstImage(String html, String base)
	{
		Matcher m = IMG_TAG.matcher(html);
		return m.find() ? resolve(base, attr(m.group(), "src")) : "";
	}

	static String plainText(String html)
	{
		return unescape(html.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
	}

	private static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	static String resolve(String base, String href)
	{
		if (href == null || href.length() == 0)
			return "";
		try
		{
			return URI.create(base).resolve(href.trim()).toString();
		} catch (Exception e)
		{
			return href;
		}
	}

	// ----------------------------------------------------------------------
	// Images

	/**
	 * The image scaled to fit w x h and written as jpeg or png. With sizeCheck an image that
	 * already fits is passed on unchanged. Null when the bytes are no image.
	 */
	static byte[] scaleImage(byte[] src, int w, int h, String format, boolean sizeCheck) throws IOException
	{
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
		if (img == null)
			return null;
		if (w <= 0 || h <= 0)
		{
			w = img.getWidth();
			h = img.getHeight();
		}
		boolean fits = img.getWidth() <= w && img.getHeight() <= h;
		if (sizeCheck && fits)
			return src;
		double scale = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
		int tw = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int th = Math.max(1, (int) Math.round(img.getHeight() * scale));
		boolean png = "png".equals(format);
		BufferedImage out = new BufferedImage(tw, th, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpeg", bos);
		return bos.toByteArray();
	}

	// ----------------------------------------------------------------------
	// DOM helpers (by local name, so prefixed elements such as media:content are found too)

	static Element child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && name.equals(n.getLocalName()))
					list.add((Element) n);
		return list;
	}

	static String text(Element e)
	{
		return e != null ? e.getTextContent().trim() : "";
	}
}
