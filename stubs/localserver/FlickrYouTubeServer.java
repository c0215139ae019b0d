// Stands in for Flickr and YouTube, the fixed hosts of the channel creation's searches: Flickr's
// REST API (api.flickr.com/services/rest/: people.findByUsername, people.findByEmail,
// people.getInfo, groups.search, groups.getInfo), its public photo feeds (services/feeds/
// photos_public.gne, groups_pool.gne) and pictures (farm*.static.flickr.com, www.flickr.com's
// default buddy icon); YouTube's GData feeds (gdata.youtube.com/feeds/api/: channel, playlist and
// video searches, a user's profile, playlists, uploads and favorites, a playlist's videos) and
// thumbnails (i.ytimg.com). Reached as an HTTP proxy on 127.0.0.1:18092 (the JVM's proxy setting,
// TestApp.route, set by the tests and the launcher). Every answer is computed from data/flickr-youtube.xml.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Answers, from the data file loaded once at construction, the Flickr REST, feed and picture
 * requests and the YouTube GData feed and thumbnail requests that reach it as a proxy. Every
 * search is a word match over titles and descriptions. Compared with the real services, it ignores
 * several query parameters and picture sizes, and it orders and caps results differently, as noted
 * where each case is handled.
 */
public class FlickrYouTubeServer
{
	static final String TAG = "FlickrYouTubeServer";

	public static final int PORT = 18092;

	private static final String FLICKR_FEEDS = "http://api.flickr.com/services/feeds/";
	private static final String GDATA = "http://gdata.youtube.com/feeds/api/";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final Pattern BUDDY_ICON = Pattern.compile("/(\\w+)/buddyicons/(.+)\\.jpg");
	/**
	 * The optional size suffix is matched but ignored, so every size gets the same stored image,
	 * unlike Flickr, which serves a different size for each suffix.
	 */
	private static final Pattern PHOTO = Pattern.compile("/(\\w+)/(\\d+)_([0-9a-f]+)(_\\w)?\\.jpg");
	private static final Pattern USER_FEED = Pattern.compile("/feeds/api/users/([^/]+)(/(\\w+))?");
	private static final Pattern PLAYLIST_FEED = Pattern.compile("/feeds/api/playlists/([^/]+)");
	private static final Pattern THUMBNAIL = Pattern.compile("/(vi|i)/([^/]+)/\\w+\\.jpg");

	private static FlickrYouTubeServer sInstance = null;

	/** A Flickr person or group: its own photos, or the photos of its pool. */
	static class Account
	{
		String mNsid;
		String mName;
		String mEmail = "";
		String mDescription = "";
		String mIconFarm;
		String mIconServer;
		String mIcon = "";
		final List<Photo> mPhotos = new ArrayList<Photo>();
	}

	static class Photo
	{
		String mId;
		String mSecret;
		String mFarm;
		String mServer;
		String mTitle;
		String mText;
		String mImage;
		Account mOwner;
		long mTime;
		List<String> mTags;

		String url()
		{
			return "http://farm" + mFarm + ".static.flickr.com/" + mServer + "/" + mId + "_" + mSecret + ".jpg";
		}
	}

	static class Video
	{
		String mId;
		String mAuthor;
		String mTitle;
		String mText;
		String mImage;
		long mTime;
	}

	static class Playlist
	{
		String mId;
		String mAuthor;
		String mTitle;
		String mDescription;
		long mUpdated;
		final List<Video> mVideos = new ArrayList<Video>();
	}

	/** A YouTube user: its channel, uploads, favorites and playlists. */
	static class User
	{
		String mName;
		String mTitle;
		String mDescription;
		String mIcon;
		final List<Video> mUploads = new ArrayList<Video>();
		final List<Video> mFavorites = new ArrayList<Video>();
		final List<Playlist> mPlaylists = new ArrayList<Playlist>();
	}

	private final File mImages;
	private final Set<String> mFlickrKeys = new HashSet<String>();
	private String mDefaultIcon = "";
	private final Map<String, Account> mPeople = new LinkedHashMap<String, Account>();
	private final Map<String, Account> mGroups = new LinkedHashMap<String, Account>();
	private final Map<String, Photo> mPhotos = new LinkedHashMap<String, Photo>();
	private final Map<String, Video> mVideos = new LinkedHashMap<String, Video>();
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Playlist> mPlaylists = new LinkedHashMap<String, Playlist>();
	private final Serving mServing = new Serving(TAG);

	private FlickrYouTubeServer(File dataDir) throws Exception
	{
		mImages = new File(dataDir, "images");
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(new File(dataDir, "flickr-youtube.xml")).getDocumentElement();
		Element flickr = Feeds.child(root, "flickr");
		for (Element e : Feeds.children(flickr, "key"))
			mFlickrKeys.add(Feeds.text(e));
		mDefaultIcon = Feeds.text(Feeds.child(flickr, "defaulticon"));
		for (Element e : Feeds.children(flickr, "person"))
		{
			Account a = account(e, e.getAttribute("username"));
			a.mEmail = e.getAttribute("email");
			mPeople.put(a.mNsid, a);
			for (Element pe : Feeds.children(e, "photo"))
			{
				Photo p = new Photo();
				p.mId = pe.getAttribute("id");
				p.mSecret = pe.getAttribute("secret");
				p.mFarm = pe.getAttribute("farm");
				p.mServer = pe.getAttribute("server");
				p.mTitle = pe.getAttribute("title");
				p.mText = Feeds.text(pe);
				p.mImage = pe.getAttribute("image");
				p.mTime = time(pe.getAttribute("taken"));
				p.mTags = Arrays.asList(pe.getAttribute("tags").split(" "));
				p.mOwner = a;
				a.mPhotos.add(p);
				mPhotos.put(p.mId, p);
			}
		}
		for (Element e : Feeds.children(flickr, "group"))
		{
			Account g = account(e, e.getAttribute("name"));
			g.mDescription = e.getAttribute("description");
			mGroups.put(g.mNsid, g);
			for (Element pe : Feeds.children(e, "pool"))
				g.mPhotos.add(mPhotos.get(pe.getAttribute("photo")));
		}

		Element youtube = Feeds.child(root, "youtube");
		for (Element e : Feeds.children(youtube, "video"))
		{
			Video v = new Video();
			v.mId = e.getAttribute("id");
			v.mAuthor = e.getAttribute("author");
			v.mTitle = e.getAttribute("title");
			v.mText = Feeds.text(e);
			v.mImage = e.getAttribute("image");
			v.mTime = time(e.getAttribute("published"));
			mVideos.put(v.mId, v);
		}
		for (Element e : Feeds.children(youtube, "user"))
		{
			User u = new User();
			u.mName = e.getAttribute("name");
			u.mTitle = e.getAttribute("title");
			u.mDescription = e.getAttribute("description");
			u.mIcon = e.getAttribute("icon");
			for (Element ve : Feeds.children(e, "upload"))
				u.mUploads.add(mVideos.get(ve.getAttribute("video")));
			for (Element ve : Feeds.children(e, "favorite"))
				u.mFavorites.add(mVideos.get(ve.getAttribute("video")));
			for (Element pe : Feeds.children(e, "playlist"))
			{
				Playlist pl = new Playlist();
				pl.mId = pe.getAttribute("id");
				pl.mAuthor = u.mName;
				pl.mTitle = pe.getAttribute("title");
				pl.mDescription = pe.getAttribute("description");
				pl.mUpdated = time(pe.getAttribute("updated"));
				for (Element ve : Feeds.children(pe, "entry"))
					pl.mVideos.add(mVideos.get(ve.getAttribute("video")));
				u.mPlaylists.add(pl);
				mPlaylists.put(pl.mId, pl);
			}
			mUsers.put(u.mName, u);
		}
	}

	private static Account account(Element e, String name)
	{
		Account a = new Account();
		a.mNsid = e.getAttribute("nsid");
		a.mName = name;
		a.mIconFarm = e.getAttribute("iconfarm");
		a.mIconServer = e.getAttribute("iconserver");
		a.mIcon = e.getAttribute("icon");
		return a;
	}

	private static long time(String iso)
	{
		return OffsetDateTime.parse(iso).toEpochSecond();
	}

	private static String iso(long seconds)
	{
		return Instant.ofEpochSecond(seconds).toString();
	}

	// ----------------------------------------------------------------------

	/** Starts the server; does nothing when it runs already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		try
		{
			FlickrYouTubeServer s = new FlickrYouTubeServer(new File(ContentServer.findDir(), "data"));
			s.mServing.http(PORT, s::serve);
			sInstance = s;
		} catch (Exception e)
		{
			throw new IllegalStateException("Flickr and YouTube replacement could not start", e);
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

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Flickr and YouTube (an HTTP proxy for their hosts) on 127.0.0.1:" + PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	/**
	 * The public feed that holds the items of a user channel's Flickr or YouTube source (its link
	 * and first term, as channel creation sends them), or "" for a source of another kind.
	 */
	static String feedUrl(String key, String term)
	{
		String t = URLEncoder.encode(term, StandardCharsets.UTF_8);
		switch (key)
		{
		case "flickr.user.images":
			return FLICKR_FEEDS + "photos_public.gne?id=" + t;
		case "flickr.group.images":
			return FLICKR_FEEDS + "groups_pool.gne?id=" + t;
		case "flickr.public.images":
			return FLICKR_FEEDS + "photos_public.gne?tags=" + t;
		case "youtube.user.upload":
			return GDATA + "users/" + t + "/uploads";
		case "youtube.user.favorite":
			return GDATA + "users/" + t + "/favorites";
		case "youtube.playlist":
			return GDATA + "playlists/" + t;
		case "youtube.keyword.search":
			return GDATA + "videos?q=" + t;
		default:
			return "";
		}
	}

	// ----------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException
	{
		try
		{
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = uri.getPath();
			ContentServer.Params p = ContentServer.Params.of(ex);
			MppServlets.Answer a = null;
			if (host.equals("api.flickr.com"))
				a = path.startsWith("/services/feeds/") ? flickrFeed(path, p) : path.startsWith("/services/rest") ? flickrRest(p) : null;
			else if (host.endsWith(".static.flickr.com") || host.equals("www.flickr.com"))
				a = flickrPicture(host, path);
			else if (host.equals("gdata.youtube.com"))
				a = youtube(path, p);
			else if (host.equals("i.ytimg.com"))
				a = thumbnail(path);
			if (a == null)
				a = plain(404, "Not found");
			// Flickr zips for every client that accepts it; GData only when the User-Agent also says "gzip"
			String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
			String agent = ex.getRequestHeaders().getFirst("User-Agent");
			a.mGzip = a.mType.startsWith("text/") && enc != null && enc.contains("gzip")
				&& (!host.equals("gdata.youtube.com") || (agent != null && agent.contains("gzip")));
			send(ex, a);
		} catch (Exception e)
		{
			e.printStackTrace();
			send(ex, plain(500, "Server error"));
		}
	}

	private static void send(HttpExchange ex, MppServlets.Answer a) throws IOException
	{
		Serving.send(ex, a.mStatus, a.mType, a.mBody, a.mGzip);
	}

	private static MppServlets.Answer answer(int status, String type, byte[] body)
	{
		MppServlets.Answer a = new MppServlets.Answer();
		a.mStatus = status;
		a.mType = type;
		a.mBody = body;
		return a;
	}

	private static MppServlets.Answer plain(int status, String text)
	{
		return answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static MppServlets.Answer xml(MppServlets.Xml x)
	{
		return answer(200, "text/xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8));
	}

	private MppServlets.Answer image(String name)
	{
		File f = new File(mImages, name);
		try
		{
			return name.length() > 0 && f.isFile() ? answer(200, ContentServer.contentType(name), Files.readAllBytes(f.toPath())) : null;
		} catch (IOException e)
		{
			return null;
		}
	}

	/** True when every word of the query is in one of the texts (case-insensitive); never for an empty query. */
	private static boolean matches(String query, String... texts)
	{
		String q = query.trim().toLowerCase(Locale.ROOT);
		if (q.length() == 0)
			return false;
		String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
		for (String word : q.split("\\s+"))
			if (!all.contains(word))
				return false;
		return true;
	}

	// ----------------------------------------------------------------------
	// Flickr

	private MppServlets.Answer flickrRest(ContentServer.Params p)
	{
		MppServlets.Xml x = new MppServlets.Xml();
		String method = p.get("method");
		if (!mFlickrKeys.contains(p.get("api_key")))
			return flickrError(100, "Invalid API Key (Key not found)");
		switch (method)
		{
		case "flickr.people.findByUsername":
		case "flickr.people.findByEmail":
		{
			Account found = null;
			for (Account a : mPeople.values())
				if (method.endsWith("Username") ? a.mName.equalsIgnoreCase(p.get("username")) : a.mEmail.equalsIgnoreCase(p.get("find_email")))
					found = a;
			if (found == null)
				return flickrError(1, "User not found");
			return xml(x.open("rsp", "stat", "ok").open("user", "id", found.mNsid, "nsid", found.mNsid)
				.text("username", found.mName).close("user").close("rsp"));
		}
		case "flickr.people.getInfo":
		{
			Account a = mPeople.get(p.get("user_id"));
			if (a == null)
				return flickrError(1, "User not found");
			return xml(x.open("rsp", "stat", "ok")
				.open("person", "id", a.mNsid, "nsid", a.mNsid, "ispro", "0", "iconserver", a.mIconServer, "iconfarm", a.mIconFarm)
				.text("username", a.mName)
				.text("photosurl", "http://www.flickr.com/photos/" + a.mNsid + "/")
				.text("profileurl", "http://www.flickr.com/people/" + a.mNsid + "/")
				.open("photos").text("count", String.valueOf(a.mPhotos.size())).close("photos")
				.close("person").close("rsp"));
		}
		case "flickr.groups.search":
		{
			List<Account> found = new ArrayList<Account>();
			for (Account g : mGroups.values())
				if (matches(p.get("text"), g.mName, g.mDescription))
					found.add(g);
			int perPage = Math.max(1, Math.min(500, p.getInt("per_page", 100)));
			int page = Math.max(1, p.getInt("page", 1));
			x.open("rsp", "stat", "ok").open("groups", "page", String.valueOf(page),
				"pages", String.valueOf((found.size() + perPage - 1) / perPage), "perpage", String.valueOf(perPage), "total", String.valueOf(found.size()));
			for (Account g : page(found, (page - 1) * perPage, perPage))
				x.empty("group", "nsid", g.mNsid, "name", g.mName, "eighteenplus", "0");
			return xml(x.close("groups").close("rsp"));
		}
		case "flickr.groups.getInfo":
		{
			Account g = mGroups.get(p.get("group_id"));
			if (g == null)
				return flickrError(1, "Group not found");
			return xml(x.open("rsp", "stat", "ok")
				.open("group", "id", g.mNsid, "nsid", g.mNsid, "iconserver", g.mIconServer, "iconfarm", g.mIconFarm)
				.text("name", g.mName).text("description", g.mDescription).text("pool_count", String.valueOf(g.mPhotos.size()))
				.close("group").close("rsp"));
		}
		default:
			return flickrError(112, "Method \"" + method + "\" not found");
		}
	}

	private static MppServlets.Answer flickrError(int code, String message)
	{
		return xml(new MppServlets.Xml().open("rsp", "stat", "fail").empty("err", "code", String.valueOf(code), "msg", message).close("rsp"));
	}

	/** A person's photos (id), the photos tagged with every tag of a list (tags), or a group's pool (id), as Atom. */
	private MppServlets.Answer flickrFeed(String path, ContentServer.Params p)
	{
		// The format parameter is ignored and the answer is always Atom, unlike Flickr's feeds,
		// which can also answer in other formats such as RSS or JSON when format asks for them.
		List<Photo> photos = new ArrayList<Photo>();
		String title;
		if (path.equals("/services/feeds/groups_pool.gne"))
		{
			Account g = mGroups.get(p.get("id"));
			title = (g != null ? g.mName : "") + " Pool";
			if (g != null)
				photos.addAll(g.mPhotos);
		}
		else if (path.equals("/services/feeds/photos_public.gne") && p.has("id"))
		{
			Account a = mPeople.get(p.get("id"));
			title = "Uploads from " + (a != null ? a.mName : "");
			if (a != null)
				photos.addAll(a.mPhotos);
		}
		else if (path.equals("/services/feeds/photos_public.gne"))
		{
			// The tagmode parameter is ignored, so a photo must always carry every listed tag,
			// unlike Flickr, where tagmode=any also accepts a photo that carries just one of them.
			List<String> tags = new ArrayList<String>();
			for (String t : p.get("tags").split(","))
				tags.add(t.replaceAll("\\s+", "").toLowerCase(Locale.ROOT));
			title = "Recent Uploads tagged " + p.get("tags");
			for (Photo ph : mPhotos.values())
				if (ph.mTags.containsAll(tags))
					photos.add(ph);
		}
		else
			return null;
		photos.sort((a, b) -> Long.compare(b.mTime, a.mTime));

		MppServlets.Xml x = new MppServlets.Xml().open("feed", "xmlns", ATOM).text("title", title)
			.text("id", "tag:flickr.com,2005:" + path + "?" + p.get("id") + p.get("tags"))
			.text("updated", iso(photos.isEmpty() ? 0 : photos.get(0).mTime));
		for (Photo ph : photos)
		{
			x.open("entry").text("title", ph.mTitle)
				.empty("link", "rel", "alternate", "type", "text/html", "href", "http://www.flickr.com/photos/" + ph.mOwner.mNsid + "/" + ph.mId + "/")
				.text("id", "tag:flickr.com,2005:/photo/" + ph.mId)
				.text("published", iso(ph.mTime)).text("updated", iso(ph.mTime))
				.text("content", "<p>" + MppServlets.Xml.escape(ph.mText) + "</p>", "type", "html")
				.open("author").text("name", ph.mOwner.mName).text("uri", "http://www.flickr.com/people/" + ph.mOwner.mNsid + "/").close("author")
				.empty("link", "rel", "enclosure", "type", "image/jpeg", "href", ph.url());
			for (String tag : ph.mTags)
				x.empty("category", "term", tag, "scheme", "http://www.flickr.com/photos/tags/");
			x.close("entry");
		}
		return xml(x.close("feed"));
	}

	/** Buddy icons (farm, server, nsid), photos (farm, server, id, secret) and the default buddy icon. */
	private MppServlets.Answer flickrPicture(String host, String path)
	{
		if (host.equals("www.flickr.com"))
			return path.equals("/images/buddyicon.jpg") ? image(mDefaultIcon) : null;
		String farm = host.substring("farm".length(), host.indexOf('.'));
		Matcher m = BUDDY_ICON.matcher(path);
		if (m.matches())
		{
			Account a = mPeople.containsKey(m.group(2)) ? mPeople.get(m.group(2)) : mGroups.get(m.group(2));
			return a != null && a.mIconFarm.equals(farm) && a.mIconServer.equals(m.group(1)) ? image(a.mIcon) : null;
		}
		m = PHOTO.matcher(path);
		if (m.matches())
		{
			Photo ph = mPhotos.get(m.group(2));
			return ph != null && ph.mFarm.equals(farm) && ph.mServer.equals(m.group(1)) && ph.mSecret.equals(m.group(3)) ? image(ph.mImage) : null;
		}
		return null;
	}

	// ----------------------------------------------------------------------
	// YouTube

	private MppServlets.Answer youtube(String path, ContentServer.Params p)
	{
		int start = Math.max(1, p.getInt("start-index", 1));
		// Only the lower bound is enforced, so max-results may exceed 50, unlike GData, which
		// rejects values above 50.
		int max = Math.max(1, p.getInt("max-results", 25));
		String q = p.get("q");
		if (path.equals("/feeds/api/channels"))
		{
			List<User> found = new ArrayList<User>();
			for (User u : mUsers.values())
				if (matches(q, u.mName, u.mTitle, u.mDescription))
					found.add(u);
			MppServlets.Xml x = feed("channels", "Channels matching: " + q, found.size(), start, max);
			for (User u : page(found, start - 1, max))
			{
				x.open("entry").text("id", "tag:youtube.com,2008:channel:" + u.mName)
					.text("updated", iso(newest(u.mUploads))).text("title", u.mTitle).text("summary", u.mDescription)
					.empty("link", "rel", "alternate", "type", "text/html", "href", "http://www.youtube.com/user/" + u.mName);
				author(x, u.mName);
				x.empty("gd:feedLink", "rel", "http://gdata.youtube.com/schemas/2007#channel.content",
					"href", GDATA + "users/" + u.mName + "/uploads?v=2", "countHint", String.valueOf(u.mUploads.size()));
				x.close("entry");
			}
			return xml(x.close("feed"));
		}
		if (path.equals("/feeds/api/playlists/snippets"))
		{
			List<Playlist> found = new ArrayList<Playlist>();
			for (Playlist pl : mPlaylists.values())
				if (matches(q, pl.mTitle, pl.mDescription))
					found.add(pl);
			return playlists("playlists:snippets", "Playlists matching: " + q, found, start, max);
		}
		if (path.equals("/feeds/api/videos"))
		{
			List<Video> found = new ArrayList<Video>();
			for (Video v : mVideos.values())
				if (matches(q, v.mTitle, v.mText))
					found.add(v);
			// Video search results are always newest first and the orderby parameter is ignored,
			// unlike GData, whose video search orders by relevance unless orderby asks otherwise.
			found.sort((a, b) -> Long.compare(b.mTime, a.mTime));
			return videos("videos", "Videos matching: " + q, found, start, max);
		}
		Matcher m = USER_FEED.matcher(path);
		if (m.matches())
		{
			User u = mUsers.get(m.group(1));
			if (u == null)
				return plain(404, "User not found");
			if (m.group(3) == null)
			{
				MppServlets.Xml x = new MppServlets.Xml().open("entry", "xmlns", ATOM, "xmlns:media", "http://search.yahoo.com/mrss/",
					"xmlns:yt", "http://gdata.youtube.com/schemas/2007")
					.text("id", "tag:youtube.com,2008:user:" + u.mName).text("updated", iso(newest(u.mUploads)))
					.text("title", u.mTitle).text("summary", u.mDescription);
				author(x, u.mName);
				return xml(x.empty("media:thumbnail", "url", "http://i.ytimg.com/i/" + u.mName + "/1.jpg")
					.text("yt:username", u.mName).close("entry"));
			}
			switch (m.group(3))
			{
			case "playlists":
				List<Playlist> lists = new ArrayList<Playlist>(u.mPlaylists);
				lists.sort((a, b) -> Long.compare(b.mUpdated, a.mUpdated));
				return playlists("user:" + u.mName + ":playlists", "Playlists of " + u.mName, lists, start, max);
			case "uploads":
				List<Video> uploads = new ArrayList<Video>(u.mUploads);
				uploads.sort((a, b) -> Long.compare(b.mTime, a.mTime));
				return videos("user:" + u.mName + ":uploads", "Uploads by " + u.mName, uploads, start, max);
			case "favorites":
				return videos("user:" + u.mName + ":favorites", "Favorites of " + u.mName, u.mFavorites, start, max);
			default:
				return null;
			}
		}
		m = PLAYLIST_FEED.matcher(path);
		if (m.matches())
		{
			Playlist pl = mPlaylists.get(m.group(1));
			return pl != null ? videos("playlist:" + pl.mId, pl.mTitle, pl.mVideos, start, max) : plain(404, "Playlist not found");
		}
		return null;
	}

	private static MppServlets.Xml feed(String id, String title, int total, int start, int max)
	{
		return new MppServlets.Xml().open("feed", "xmlns", ATOM, "xmlns:openSearch", "http://a9.com/-/spec/opensearch/1.1/",
			"xmlns:media", "http://search.yahoo.com/mrss/", "xmlns:yt", "http://gdata.youtube.com/schemas/2007",
			"xmlns:gd", "http://schemas.google.com/g/2005")
			.text("id", "tag:youtube.com,2008:" + id).text("title", title)
			.text("openSearch:totalResults", String.valueOf(total))
			.text("openSearch:startIndex", String.valueOf(start))
			.text("openSearch:itemsPerPage", String.valueOf(max));
	}

	private static void author(MppServlets.Xml x, String name)
	{
		x.open("author").text("name", name).text("uri", GDATA + "users/" + name).close("author");
	}

	private MppServlets.Answer playlists(String id, String title, List<Playlist> lists, int start, int max)
	{
		MppServlets.Xml x = feed(id, title, lists.size(), start, max);
		for (Playlist pl : page(lists, start - 1, max))
		{
			x.open("entry").text("id", "tag:youtube.com,2008:user:" + pl.mAuthor + ":playlist:" + pl.mId)
				.text("updated", iso(pl.mUpdated)).text("title", pl.mTitle).text("summary", pl.mDescription)
				.empty("content", "type", "application/atom+xml;type=feed", "src", GDATA + "playlists/" + pl.mId)
				.empty("link", "rel", "alternate", "type", "text/html", "href", "http://www.youtube.com/view_play_list?p=" + pl.mId);
			author(x, pl.mAuthor);
			x.text("yt:countHint", String.valueOf(pl.mVideos.size())).text("yt:playlistId", pl.mId).close("entry");
		}
		return xml(x.close("feed"));
	}

	private MppServlets.Answer videos(String id, String title, List<Video> videos, int start, int max)
	{
		MppServlets.Xml x = feed(id, title, videos.size(), start, max);
		for (Video v : page(videos, start - 1, max))
		{
			x.open("entry").text("id", "tag:youtube.com,2008:video:" + v.mId)
				.text("published", iso(v.mTime)).text("updated", iso(v.mTime)).text("title", v.mTitle)
				.empty("content", "type", "application/x-shockwave-flash", "src", "http://www.youtube.com/v/" + v.mId + "?version=3")
				.empty("link", "rel", "alternate", "type", "text/html", "href", "http://www.youtube.com/watch?v=" + v.mId);
			author(x, v.mAuthor);
			x.open("media:group").text("media:description", v.mText, "type", "plain")
				.empty("media:thumbnail", "url", "http://i.ytimg.com/vi/" + v.mId + "/default.jpg", "height", "90", "width", "120")
				.text("yt:videoid", v.mId).close("media:group").close("entry");
		}
		return xml(x.close("feed"));
	}

	/** A video's thumbnail (/vi/ID/...) or a user's picture (/i/NAME/...). */
	private MppServlets.Answer thumbnail(String path)
	{
		Matcher m = THUMBNAIL.matcher(path);
		if (!m.matches())
			return null;
		if (m.group(1).equals("vi"))
			return mVideos.containsKey(m.group(2)) ? image(mVideos.get(m.group(2)).mImage) : null;
		return mUsers.containsKey(m.group(2)) ? image(mUsers.get(m.group(2)).mIcon) : null;
	}

	private static long newest(List<Video> videos)
	{
		long t = 0;
		for (Video v : videos)
			t = Math.max(t, v.mTime);
		return t;
	}

	private static <T> List<T> page(List<T> list, int from, int count)
	{
		from = Math.min(from, list.size());
		return list.subList(from, Math.min(list.size(), from + count));
	}
}
