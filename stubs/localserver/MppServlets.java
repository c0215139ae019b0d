// Stands in for the servlets of the app's own content server ("MPP"), /mpp/<client>/<servlet>:
// newUser, setUser, getUser, rss, browser, channel, rate, report, findRss, content, image, search,
// pushreg and share. Each answer is computed from the ContentStore and the feeds its channels
// read, in the XML form the app's parsers (MppRSSHandler, CatalogHandler, ChannelSearchHandler and
// the requests' own handlers) read.
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

final class MppServlets
{
	static final String TAG = "MppServlets";
	static final String USER_NOT_FOUND = "User could not be found.";
	static final String BAD_PASSWORD = "Your password is incorrect.";
	static final String SEARCH_CHANNEL = "100";

	static class Answer
	{
		int mStatus = 200;
		String mType = "text/xml; charset=utf-8";
		byte[] mBody = new byte[0];
		boolean mGzip = true;
	}

	private final ContentStore mStore;
	private final Feeds mFeeds;

	MppServlets(ContentStore store, Feeds feeds)
	{
		mStore = store;
		mFeeds = feeds;
	}

	/**
	 * The answer to one servlet request, or null for a servlet this server does not have.
	 */
	Answer handle(String servlet, ContentServer.Params p)
	{
		synchronized (mStore)
		{
			switch (servlet)
			{
			case "newUser":
				return xml(newUser(p));
			case "setUser":
				return xml(setUser(p));
			case "getUser":
				return xml(getUser(p));
			case "rss":
				return xml(rss(p));
			case "browser":
				return xml(browser(p));
			case "channel":
				return xml(channel(p));
			case "rate":
				return xml(rate(p));
			case "report":
				return xml(report(p));
			case "findRss":
				return xml(findRss(p));
			case "content":
				return content(p);
			case "image":
				return image(p);
			case "search":
				return xml(search(p));
			case "pushreg":
				return xml(pushreg(p));
			case "share":
				return xml(share(p));
			default:
				return null;
			}
		}
	}

	// ----------------------------------------------------------------------
	// Users

	private Xml newUser(ContentServer.Params p)
	{
		Xml x = new Xml().open("newUser");
		String unique = p.get("unique");
		if (unique.length() == 0 || !ContentStore.hash(unique).equalsIgnoreCase(p.get("hash")))
			return x.text("error", "The install id does not match its hash.").close("newUser");
		boolean[] dup = new boolean[1];
		ContentStore.User u = mStore.newAnonymousUser(unique, p.get("recreate").equals("1"), p.get("populate").equals("1"), dup);
		x.text("username", u.mName, "dup", dup[0] ? "1" : null);
		x.text("password", u.mPassword);
		return x.close("newUser");
	}

	/**
	 * Three forms: a reminder (send=1), a login (only epw, user in the URL) and an edit that also
	 * turns an anonymous account into a named profile (newuser, newpw, email, bio, icon).
	 */
	private Xml setUser(ContentServer.Params p)
	{
		String name = p.get("user");
		String epw = p.get("epw");
		if (p.get("send").equals("1"))
		{
			ContentStore.User target = p.get("newuser").length() > 0 ? mStore.findUser(p.get("newuser")) : mStore.findUserByEmail(p.get("email"));
			if (target == null || target.isAnonymous())
				return error("profile", USER_NOT_FOUND);
			target.mRemindersSent++;
			ContentStore.User requester = mStore.authenticate(name, epw);
			return requester != null ? profile(requester) : new Xml().empty("profile");
		}
		if (!p.has("email"))
		{
			ContentStore.User u = mStore.authenticate(name, epw);
			if (u == null || u.isAnonymous())
				return error("profile", "Invalid user name or password.");
			return profile(u);
		}
		ContentStore.User u = mStore.findUser(name);
		if (u == null)
			return error("profile", USER_NOT_FOUND);
		if (mStore.authenticate(name, epw) != u)
			return error("profile", BAD_PASSWORD);
		String newName = p.get("newuser");
		if (newName.length() > 0 && !newName.equals(u.mName))
		{
			if (newName.startsWith("-"))
				return error("profile", "A user name cannot start with '-'.");
			ContentStore.User other = mStore.findUser(newName);
			if (other != null && other != u)
				return error("profile", "The user name " + newName + " is already taken.");
			u.mName = newName;
		}
		if (p.get("newpw").length() > 0)
			u.mPassword = p.get("newpw");
		u.mEmail = p.get("email");
		u.mBio = p.get("bio");
		u.mIcon = p.get("icon");
		return profile(u);
	}

	private Xml profile(ContentStore.User u)
	{
		return new Xml().open("profile")
			.text("user", u.mName)
			.text("password", u.mPassword)
			.text("email", u.mEmail)
			.text("bio", u.mBio)
			.text("icon", u.mIcon)
			.close("profile");
	}

	private Xml getUser(ContentServer.Params p)
	{
		ContentStore.User u = mStore.findUser(p.get("u"));
		if (u == null)
			return error("users", USER_NOT_FOUND);
		return new Xml().text("user", u.mBio, "name", u.mName, "icon", u.mIcon);
	}

	// ----------------------------------------------------------------------
	// Favourites and items (rss)

	private Xml rss(ContentServer.Params p)
	{
		ContentStore.User u = mStore.findUser(p.get("user"));
		if (u == null)
			return error("freenews", USER_NOT_FOUND);
		if (mStore.authenticate(p.get("user"), p.get("epw")) != u)
			return error("freenews", BAD_PASSWORD);

		Map<String, String> tokens = new HashMap<String, String>();
		for (String pair : p.get("tokens").split(";"))
		{
			int comma = pair.indexOf(',');
			if (comma > 0)
				tokens.put(pair.substring(0, comma), pair.substring(comma + 1));
		}
		int maxItems = p.getInt("maxitems", 50);

		String remain = p.get("remain");
		if (remain.length() > 0)
		{
			ContentStore.Channel c = mStore.mChannels.get(remain);
			if (c == null || !mStore.isVisible(c, u))
				return error("freenews", "Channel not found.");
			Xml x = new Xml().open("freenews");
			authorization(x, u, p);
			rssChannel(x, c, u, false, tokens.get(c.mId), false, maxItems);
			return x.close("freenews");
		}

		if (p.get("chanadd").length() > 0)
		{
			ContentStore.Channel c = mStore.mChannels.get(p.get("chanadd"));
			if (c == null || !mStore.isVisible(c, u))
				return error("freenews", "Channel not found.");
			if (!u.mLineup.contains(c.mId))
				u.mLineup.add(c.mId);
		}
		if (p.get("chandelete").length() > 0)
			u.mLineup.remove(p.get("chandelete"));

		List<ContentStore.Channel> lineup = new ArrayList<ContentStore.Channel>();
		for (String id : new ArrayList<String>(u.mLineup))
		{
			ContentStore.Channel c = mStore.mChannels.get(id);
			if (c != null && mStore.isVisible(c, u))
				lineup.add(c);
			else
				u.mLineup.remove(id);	// deleted, or made private by its creator
		}

		// The root token versions the line-up's tree; a client holding it gets no new tree.
		Xml structure = new Xml();
		rssTree(structure, lineup, u, null, true, maxItems);
		String rootToken = ContentStore.hash(structure.toString()).substring(0, 16);
		boolean noItems = p.get("noitems").equals("1");

		Xml x = new Xml().open("freenews", "token", rootToken);
		authorization(x, u, p);
		if (!rootToken.equals(tokens.get("-1")))
		{
			rssTree(x, lineup, u, tokens, noItems, maxItems);
		}
		else if (!noItems)
		{
			for (ContentStore.Channel c : lineup)
				rssChannel(x, c, u, false, tokens.get(c.mId), false, maxItems);
		}
		return x.close("freenews");
	}

	/**
	 * A paid user gets an authorization token (the app's auth whitelist); a client still sending
	 * a token for a user that is no longer paid is told so. Unpaid users get nothing.
	 */
	private void authorization(Xml x, ContentStore.User u, ContentServer.Params p)
	{
		if (u.mPaid)
		{
			x.open("authorization").text("token", mStore.authToken(u)).close("authorization");
		}
		else if (p.get("auth_t").length() > 0)
		{
			x.open("authorization").text("error", "Your subscription is not active.", "auth", "1").close("authorization");
		}
	}

	private void rssTree(final Xml x, Collection<ContentStore.Channel> channels, final ContentStore.User u,
		final Map<String, String> tokens, final boolean noItems, final int maxItems)
	{
		x.open("bookmarks");
		tree(x, channels, false, new ChannelWriter()
		{
			public void write(ContentStore.Channel c)
			{
				rssChannel(x, c, u, true, tokens != null ? tokens.get(c.mId) : null, noItems, maxItems);
			}
		});
		x.close("bookmarks");
	}

	/**
	 * A channel in the rss form. Items are sent (with the channel's token) only when the client's
	 * token for the channel differs from the current one.
	 */
	private void rssChannel(Xml x, ContentStore.Channel c, ContentStore.User u, boolean meta, String clientToken,
		boolean noItems, int maxItems)
	{
		List<Feeds.Item> items = noItems ? null : items(c, u);
		String token = items != null ? token(items) : null;
		boolean send = token != null && !token.equals(clientToken);
		x.open("channel", "id", c.mId, "token", send ? token : null, "display", c.mId,
			"rcount", String.valueOf(c.mRatings.size()), "rating", rating(c), "tier1", c.mFeatured ? "1" : "0");
		if (meta)
		{
			x.text("title", c.mTitle);
			x.text("description", c.mDescription);
			x.text("author", mStore.authorOf(c));
			behavior(x, c.mBehaviors);
		}
		for (ContentStore.Feed f : c.mFeeds)
		{
			x.open("feed", "id", f.mId);
			behavior(x, f.mBehaviors);
			x.close("feed");
		}
		if (send)
			itemList(x, items, maxItems, true);
		x.close("channel");
	}

	private void itemList(Xml x, List<Feeds.Item> items, int maxItems, boolean withFeed)
	{
		StringBuilder articles = new StringBuilder();
		int count = 0;
		for (Feeds.Item it : items)
		{
			if (count++ >= maxItems)
				break;
			x.open("item", "id", it.mId, "paid", it.mPaid ? "1" : null, "feed", withFeed ? it.mFeedId : null,
				"t", it.mTime > 0 ? String.valueOf(it.mTime) : null);
			x.text("title", it.mTitle, "h", ContentStore.hash(it.mTitle).substring(0, 12));
			x.text("link", it.mLink);
			x.text("description", it.mDescription);
			if (it.mAuthor.length() > 0)
				x.text("author", it.mAuthor);
			for (String[] enc : it.mEnclosures)
				x.empty("enclosure", "t", enc[0], "u", enc[1]);
			x.close("item");
			if (articles.length() > 0)
				articles.append(',');
			articles.append(it.mId);
		}
		x.text("articles", articles.toString());
	}

	/**
	 * A channel's items: its RSS/Atom feeds read now, for keyword sources ("search") the items of
	 * the other visible channels that mention the keyword, for Flickr and YouTube sources the
	 * services' public feeds, for Twitter sources the tweets the Twitter replacement finds; with
	 * the items published to each feed. Newest first.
	 */
	private List<Feeds.Item> items(ContentStore.Channel c, ContentStore.User u)
	{
		Map<String, Feeds.Item> items = new LinkedHashMap<String, Feeds.Item>();
		for (ContentStore.Feed f : c.mFeeds)
		{
			List<Feeds.Item> found;
			if (f.mUrl.length() > 0)
				found = mFeeds.readFeed(f.mUrl);
			else if (f.mKey.equals("search"))
				found = matching(f.mParam1, u, c);
			else if (f.mKey.startsWith("twitter."))
				found = TwitterServer.sourceItems(f.mKey, f.mParam1, f.mParam2);
			else
				found = mFeeds.readFeed(FlickrYouTubeServer.feedUrl(f.mKey, f.mParam1));	// Flickr's and YouTube's public feeds; none for other services
			found.addAll(mStore.published(f));
			for (Feeds.Item it : found)
			{
				if (items.containsKey(it.mId))
					continue;
				it.mFeedId = f.mId;
				it.mPaid = it.mPaid || c.mPaid;
				items.put(it.mId, it);
			}
		}
		List<Feeds.Item> list = new ArrayList<Feeds.Item>(items.values());
		list.sort((a, b) -> Long.compare(b.mTime, a.mTime));
		return list;
	}

	/** Items of the visible channels' feeds, and those published to them, whose title or text holds the key. */
	private List<Feeds.Item> matching(String key, ContentStore.User u, ContentStore.Channel except)
	{
		List<Feeds.Item> found = new ArrayList<Feeds.Item>();
		if (key.trim().length() == 0)
			return found;
		Pattern words = wordsStarting(key);
		for (ContentStore.Channel c : mStore.mChannels.values())
		{
			if (c == except || !mStore.isVisible(c, u))
				continue;
			for (ContentStore.Feed f : c.mFeeds)
			{
				List<Feeds.Item> items = f.mUrl.length() > 0 ? mFeeds.readFeed(f.mUrl) : new ArrayList<Feeds.Item>();
				items.addAll(mStore.published(f));
				for (Feeds.Item it : items)
				{
					if (words.matcher(it.mTitle).find() || words.matcher(Feeds.plainText(it.mDescription)).find())
					{
						it.mPaid = c.mPaid;
						found.add(it);
					}
				}
			}
		}
		return found;
	}

	/** Matches text holding the key at the start of a word, case-insensitively ("rain" finds "rainy", not "trains"). */
	private static Pattern wordsStarting(String key)
	{
		return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(key.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static String token(List<Feeds.Item> items)
	{
		StringBuilder sb = new StringBuilder();
		for (Feeds.Item it : items)
			sb.append(it.mId).append(':').append(it.mTitle).append(':').append(it.mTime).append(';');
		return ContentStore.hash(sb.toString()).substring(0, 16);
	}

	// ----------------------------------------------------------------------
	// Catalogs (browser, channel, search)

	interface ChannelWriter
	{
		void write(ContentStore.Channel c);
	}

	/**
	 * The channels as a bookmark tree: a bookmark per folder of their paths (all folders for the
	 * full catalog), each channel in a bookmark of its own id. Bookmark ids are the folder and
	 * channel ids, so the app's "G"-less bookmark id of a channel is the channel id.
	 */
	private void tree(Xml x, Collection<ContentStore.Channel> channels, boolean allFolders, ChannelWriter w)
	{
		Map<String, List<ContentStore.Channel>> byPath = new HashMap<String, List<ContentStore.Channel>>();
		List<String> used = new ArrayList<String>();
		for (ContentStore.Channel c : channels)
		{
			String path = mStore.mFolders.containsKey(c.mPath.toLowerCase()) ? c.mPath.toLowerCase() : "";
			byPath.computeIfAbsent(path, k -> new ArrayList<ContentStore.Channel>()).add(c);
			for (String s = path; s.length() > 0; s = s.contains("/") ? s.substring(0, s.lastIndexOf('/')) : "")
				used.add(s);
		}
		writeLevel(x, "", byPath, used, allFolders, w);
	}

	private void writeLevel(Xml x, String path, Map<String, List<ContentStore.Channel>> byPath, List<String> used,
		boolean allFolders, ChannelWriter w)
	{
		for (ContentStore.Folder f : mStore.mFolders.values())
		{
			if (!f.mParentPath.equalsIgnoreCase(path) || !(allFolders || used.contains(f.mPath.toLowerCase())))
				continue;
			x.open("bookmark", "id", f.mId);
			x.text("title", f.mTitle);
			String behaviors = f.mBehaviors;
			if (f.mColor.length() > 0)
				behaviors = behaviors.length() > 0 ? behaviors + ",clr" + f.mColor : "clr" + f.mColor;
			behavior(x, behaviors);
			writeLevel(x, f.mPath.toLowerCase(), byPath, used, allFolders, w);
			x.close("bookmark");
		}
		List<ContentStore.Channel> here = byPath.get(path.toLowerCase());
		if (here != null)
		{
			for (ContentStore.Channel c : here)
			{
				x.open("bookmark", "id", c.mId);
				w.write(c);
				x.close("bookmark");
			}
		}
	}

	/** A channel in the catalog form, with its sources. */
	private void catalogChannel(Xml x, ContentStore.Channel c)
	{
		int subscribers = mStore.subscribers(c);
		if (c.isUserChannel())
			subscribers = c.mPublic ? Math.max(1, subscribers) : 0;
		x.open("channel", "id", c.mId, "display", c.mId, "public", String.valueOf(subscribers),
			"rcount", String.valueOf(c.mRatings.size()), "rating", rating(c), "tier1", c.mFeatured ? "1" : "0");
		x.text("title", c.mTitle);
		x.text("description", c.mDescription);
		x.text("author", mStore.authorOf(c));
		behavior(x, c.mBehaviors);
		for (ContentStore.Feed f : c.mFeeds)
		{
			x.open("feed", "id", f.mId, "key", nonEmpty(f.mKey), "param1", nonEmpty(f.mParam1), "param2", nonEmpty(f.mParam2));
			x.text("title", f.mTitle);
			if (f.mUrl.length() > 0)
				x.text("link", f.mUrl);
			if (f.mIcon.length() > 0)
				x.text("icon", f.mIcon);
			behavior(x, f.mBehaviors);
			x.close("feed");
		}
		x.close("channel");
	}

	private Xml catalog(Collection<ContentStore.Channel> channels, boolean allFolders)
	{
		final Xml x = new Xml().open("catalog");
		tree(x, channels, allFolders, new ChannelWriter()
		{
			public void write(ContentStore.Channel c)
			{
				catalogChannel(x, c);
			}
		});
		return x.close("catalog");
	}

	/** The catalog (folders and the publishers' channels), featured=1 its featured channels, public=1 the users' public channels. */
	private Xml browser(ContentServer.Params p)
	{
		boolean featured = p.get("featured").equals("1");
		boolean pub = p.get("public").equals("1");
		List<ContentStore.Channel> list = new ArrayList<ContentStore.Channel>();
		for (ContentStore.Channel c : mStore.mChannels.values())
		{
			boolean forAll = !c.isUserChannel() || c.mPublic;
			if (featured ? (forAll && c.mFeatured) : pub ? (c.isUserChannel() && c.mPublic) : !c.isUserChannel())
				list.add(c);
		}
		return catalog(list, !featured && !pub);
	}

	/**
	 * The user's own channels: view (no fields), create (title, no id), edit (id and title), share
	 * (id and public) and delete (id, delete=1). Every form answers with the user's channels.
	 */
	private Xml channel(ContentServer.Params p)
	{
		ContentStore.User u = mStore.findUser(p.get("user"));
		if (u == null)
			return error("catalog", USER_NOT_FOUND);
		if (mStore.authenticate(p.get("user"), p.get("epw")) != u)
			return error("catalog", BAD_PASSWORD);
		if (u.isAnonymous() && p.has("title"))
			return error("catalog", "Please create a profile before creating channels.");

		String id = p.get("id");
		ContentStore.Channel c = null;
		if (id.length() > 0)
		{
			c = mStore.mChannels.get(id);
			if (c == null || c.mOwner != u.mId)
				return error("catalog", "You can only change your own channels.");
		}
		if (c != null && p.get("delete").equals("1"))
		{
			mStore.deleteChannel(c);
		}
		else if (p.has("title"))
		{
			String title = p.get("title").trim();
			if (title.length() == 0)
				return error("catalog", "Please give the channel a name.");
			if (c == null)
				c = mStore.newUserChannel(u);
			c.mTitle = title;
			c.mDescription = p.get("desc");
			c.mPath = p.get("path");
			mStore.ensureFolder(c.mPath);
			List<String> flags = p.all("public");
			if (!flags.isEmpty())
				c.mPublic = flags.get(flags.size() - 1).equals("1");
			c.mFeeds.clear();
			for (String source : p.all("url"))
				c.mFeeds.add(mStore.parseSource(source, c.mFeeds.size() + 1));
		}
		else if (c != null && p.has("public"))
		{
			c.mPublic = p.get("public").equals("1");
		}
		List<ContentStore.Channel> mine = new ArrayList<ContentStore.Channel>();
		for (ContentStore.Channel ch : mStore.mChannels.values())
			if (ch.mOwner == u.mId)
				mine.add(ch);
		return catalog(mine, false);
	}

	private Xml search(ContentServer.Params p)
	{
		ContentStore.User u = mStore.authenticate(p.get("user"), p.get("epw"));
		String key = p.get("key").trim();
		if (p.get("channels").equals("1"))
		{
			List<ContentStore.Channel> found = new ArrayList<ContentStore.Channel>();
			if (key.length() > 0)
			{
				Pattern words = wordsStarting(key);
				for (ContentStore.Channel c : mStore.mChannels.values())
				{
					if (mStore.isVisible(c, u) && (words.matcher(c.mTitle).find() || words.matcher(c.mDescription).find()
						|| words.matcher(mStore.authorOf(c)).find()))
						found.add(c);
				}
			}
			found.sort((a, b) -> Float.compare(ContentStore.average(b), ContentStore.average(a)));
			int max = p.getInt("max", 100);
			if (found.size() > max)
				found = found.subList(0, max);
			final Xml x = new Xml().open("search");
			tree(x, found, false, new ChannelWriter()
			{
				public void write(ContentStore.Channel c)
				{
					catalogChannel(x, c);
				}
			});
			x.open("order");
			for (ContentStore.Channel c : found)
				x.empty("bookmark", "id", c.mId);
			return x.close("order").close("search");
		}

		Map<String, Feeds.Item> items = new LinkedHashMap<String, Feeds.Item>();
		for (Feeds.Item it : matching(key, u, null))
			items.putIfAbsent(it.mId, it);
		List<Feeds.Item> list = new ArrayList<Feeds.Item>(items.values());
		list.sort((a, b) -> Long.compare(b.mTime, a.mTime));
		String channelId = p.get("f").length() > 0 ? p.get("f") : SEARCH_CHANNEL;
		Xml x = new Xml().open("search");
		x.open("channel", "id", channelId, "token", token(list));
		itemList(x, list, p.getInt("maxitems", 50), false);
		return x.close("channel").close("search");
	}

	// ----------------------------------------------------------------------
	// Ratings, reports, push, shares

	private Xml rate(ContentServer.Params p)
	{
		ContentStore.User u = mStore.authenticate(p.get("user"), p.get("epw"));
		if (u == null)
			return error("rate", USER_NOT_FOUND);
		ContentStore.Channel c = mStore.mChannels.get(p.get("id"));
		if (c == null || !mStore.isVisible(c, u))
			return error("rate", "Channel not found.");
		int stars = p.getInt("rating", 0);
		if (stars >= 1 && stars <= 5)
			c.mRatings.put(u.mId, stars);
		else
			c.mRatings.remove(u.mId);
		return new Xml().open("rate").empty("rating", "id", c.mId, "rating", rating(c), "count", String.valueOf(c.mRatings.size())).close("rate");
	}

	private Xml report(ContentServer.Params p)
	{
		ContentStore.User u = mStore.authenticate(p.get("user"), p.get("epw"));
		if (u == null)
			return error("report", USER_NOT_FOUND);
		ContentStore.Channel c = mStore.mChannels.get(p.get("id"));
		if (c == null)
			return error("report", "Channel not found.");
		c.mReports.add(p.get("reason") + ": " + p.get("comment"));
		return new Xml().open("report").text("message", "The channel has been reported.").close("report");
	}

	private Xml pushreg(ContentServer.Params p)
	{
		ContentStore.User u = mStore.authenticate(p.get("user"), p.get("epw"));
		if (u == null)
			return error("pushreg", USER_NOT_FOUND);
		String pin = p.get("pin");
		if (pin.length() == 0)
			return error("pushreg", "No device pin was given.");
		String message;
		if (p.get("action").equals("delete"))
		{
			u.mPushPins.remove(pin);
			message = "Alerts are off for this device.";
		}
		else
		{
			u.mPushPins.add(pin);
			message = "Alerts are on for this device.";
		}
		return new Xml().open("pushreg").text("message", message).close("pushreg");
	}

	/** MppShare sends only the common parameters (no epw), so the user is the one the URL names. */
	private Xml share(ContentServer.Params p)
	{
		ContentStore.User u = mStore.findUser(p.get("user"));
		if (u == null)
			return error("share", USER_NOT_FOUND);
		mStore.mShares.add(u.mName);
		return new Xml().open("share").text("message", "Shared.").close("share");
	}

	// ----------------------------------------------------------------------
	// Pages: findRss, content, image

	/**
	 * Feeds for what the user typed: the feed itself, the feeds a page advertises (link
	 * rel="alternate"), or else the known feeds whose title or address holds the words.
	 */
	private Xml findRss(ContentServer.Params p)
	{
		String term = p.get("host").trim();
		List<String[]> found = new ArrayList<String[]>();
		boolean addressLike = term.length() > 0 && !term.contains(" ") && (term.contains("://") || term.contains(".") || term.contains(":"));
		if (addressLike)
		{
			String url = term.contains("://") ? term : "http://" + term;
			Feeds.Page page = mFeeds.fetch(url);
			if (page != null)
			{
				Document doc = Feeds.parseXml(page.mBody);
				if (Feeds.isFeed(doc))
				{
					found.add(new String[] { Feeds.feedTitle(doc), page.mUrl });
				}
				else
				{
					for (String[] alt : Feeds.alternateFeeds(page.text(), page.mUrl))
					{
						if (alt[0].length() == 0)
						{
							Feeds.Page feed = mFeeds.fetch(alt[1]);
							Document fd = feed != null ? Feeds.parseXml(feed.mBody) : null;
							alt[0] = Feeds.isFeed(fd) ? Feeds.feedTitle(fd) : alt[1];
						}
						found.add(alt);
					}
				}
			}
		}
		if (found.isEmpty() && term.length() > 0)
		{
			String k = term.toLowerCase(Locale.US);
			List<String> seen = new ArrayList<String>();
			for (ContentStore.Channel c : mStore.mChannels.values())
			{
				if (!mStore.isVisible(c, null))
					continue;
				for (ContentStore.Feed f : c.mFeeds)
				{
					if (f.mUrl.length() > 0 && !seen.contains(f.mUrl) && (f.mTitle.toLowerCase(Locale.US).contains(k)
						|| c.mTitle.toLowerCase(Locale.US).contains(k) || f.mUrl.toLowerCase(Locale.US).contains(k)))
					{
						seen.add(f.mUrl);
						found.add(new String[] { f.mTitle, f.mUrl });
					}
				}
			}
		}
		// No feed ids: the app numbers the found feeds itself (GroupDataCache.addFeed, FINDRSS).
		Xml x = new Xml().open("feeds");
		for (String[] f : found)
		{
			x.open("feed");
			x.text("title", f[0]);
			x.text("link", f[1]);
			x.close("feed");
		}
		return x.close("feeds");
	}

	/**
	 * With storydata=1 the summary of a linked page (title, link, first paragraph, first image);
	 * otherwise the story's HTML, or FULL_STORY_ERROR when the page cannot be had.
	 */
	private Answer content(ContentServer.Params p)
	{
		String url = p.get("url");
		Feeds.Page page = mFeeds.fetch(url);
		if (p.get("storydata").equals("1"))
		{
			if (page == null)
				return xml(error("content", "The linked page could not be read."));
			String html = page.text();
			int hash = url.indexOf('#');
			String link = hash >= 0 ? page.mUrl + url.substring(hash) : page.mUrl;
			String story = Feeds.story(html, link);
			String title = Feeds.title(story);
			Xml x = new Xml().open("content");
			x.text("title", title.length() > 0 ? title : Feeds.title(html));
			x.text("link", link);
			x.text("description", Feeds.firstParagraph(story));
			String image = Feeds.firstImage(story, page.mUrl);
			if (image.length() > 0)
				x.empty("enclosure", "u", image);
			return xml(x.close("content"));
		}
		Answer a = new Answer();
		a.mType = "text/html; charset=utf-8";
		String body = page != null ? Feeds.story(page.text(), url) : "FULL_STORY_ERROR";
		a.mBody = body.getBytes(StandardCharsets.UTF_8);
		return a;
	}

	/** The image at url scaled to fit w x h, as jpeg or png (if=); 404 when it cannot be had. */
	private Answer image(ContentServer.Params p)
	{
		Answer a = new Answer();
		a.mGzip = false;
		Feeds.Page page = mFeeds.fetch(p.get("url"));
		byte[] image = null;
		String format = p.get("if").equals("png") ? "png" : "jpeg";
		try
		{
			if (page != null)
				image = Feeds.scaleImage(page.mBody, p.getInt("w", 0), p.getInt("h", 0), format, p.get("schk").equals("1"));
		} catch (Exception e)
		{
			image = null;
		}
		if (image == null)
		{
			a.mStatus = 404;
			a.mType = "text/plain";
			return a;
		}
		a.mType = page.mBody == image ? page.mType : "image/" + format;
		a.mBody = image;
		return a;
	}

	// ----------------------------------------------------------------------

	private static String rating(ContentStore.Channel c)
	{
		return String.format(Locale.US, "%.1f", ContentStore.average(c));
	}

	private static String nonEmpty(String s)
	{
		return s != null && s.length() > 0 ? s : null;
	}

	/** A behavior element: each listed behaviour as an attribute of value 1. */
	private static void behavior(Xml x, String behaviors)
	{
		if (behaviors == null || behaviors.trim().length() == 0)
			return;
		List<String> attrs = new ArrayList<String>();
		for (String b : behaviors.split(","))
		{
			b = b.trim();
			if (b.length() > 0 && !attrs.contains(b))
			{
				attrs.add(b);
				attrs.add("1");
			}
		}
		x.empty("behavior", attrs.toArray(new String[0]));
	}

	private static Xml error(String root, String message)
	{
		return new Xml().open(root).text("error", message).close(root);
	}

	private static Answer xml(Xml x)
	{
		Answer a = new Answer();
		a.mBody = x.toString().getBytes(StandardCharsets.UTF_8);
		return a;
	}

	/** A small XML writer; attributes come as name/value pairs, null values are left out. */
	static final class Xml
	{
		private final StringBuilder mSb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		Xml open(String name, String... attrs)
		{
			start(name, attrs);
			mSb.append('>');
			return this;
		}

		Xml empty(String name, String... attrs)
		{
			start(name, attrs);
			mSb.append("/>");
			return this;
		}

		Xml text(String name, String value, String... attrs)
		{
			start(name, attrs);
			mSb.append('>').append(escape(value != null ? value : "")).append("</").append(name).append('>');
			return this;
		}

		Xml close(String name)
		{
			mSb.append("</").append(name).append('>');
			return this;
		}

		private void start(String name, String[] attrs)
		{
			mSb.append('<').append(name);
			for (int i = 0; i + 1 < attrs.length; i += 2)
			{
				if (attrs[i + 1] != null)
					mSb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
			}
		}

		static String escape(String s)
		{
			StringBuilder sb = new StringBuilder();
			for (char ch : s.toCharArray())
			{
				switch (ch)
				{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					if (ch < 0x20 && ch != '\n' && ch != '\r' && ch != '\t')
						break;
					sb.append(ch);
				}
			}
			return sb.toString();
		}

		@Override
		public String toString()
		{
			return mSb.toString();
		}
	}
}
