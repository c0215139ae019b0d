// Stands in for the data behind the app's own content server ("MPP"): its users, the channel
// catalog (folders, featured, public and users' own channels), each user's favourites line-up,
// ratings, reports, push registrations and shares. Seeded from data/catalog.xml; tests reach it
// through ContentServer.getStore().
package localserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentStore
{
	static final String TAG = "ContentStore";

	static class User
	{
		final int mId;
		String mName;
		String mPassword;
		String mEmail = "";
		String mBio = "";
		String mIcon = "";
		String mInstallId = "";
		boolean mPaid = false;
		String mAuthToken = "";
		int mRemindersSent = 0;
		final List<String> mLineup = new ArrayList<String>();
		final Set<String> mPushPins = new LinkedHashSet<String>();

		User(int id, String name, String password)
		{
			mId = id;
			mName = name;
			mPassword = password;
		}

		boolean isAnonymous()
		{
			return mName.startsWith("-");
		}
	}

	static class Folder
	{
		String mId;
		String mTitle;
		String mPath;
		String mParentPath;
		String mBehaviors = "";
		String mColor = "";
	}

	static class Feed
	{
		String mId;
		String mTitle = "";
		String mUrl = "";			// a feed address for RSS/Atom sources
		String mKey = "";			// the source kind for the others ("search", "twitter.user", ...)
		String mParam1 = "";
		String mParam2 = "";
		String mIcon = "";
		String mBehaviors = "";
		final List<Feeds.Item> mPublished = new ArrayList<Feeds.Item>();	// items published here (publishItem)
	}

	static class Channel
	{
		String mId;
		String mTitle = "";
		String mDescription = "";
		String mPath = "";
		String mAuthor = "";		// catalog channels: the publisher's name
		int mOwner = 0;				// user channels: the creator's id
		boolean mPublic = false;
		boolean mFeatured = false;
		boolean mDefault = false;
		boolean mPaid = false;
		String mBehaviors = "";
		final List<Feed> mFeeds = new ArrayList<Feed>();
		final Map<Integer, Integer> mRatings = new LinkedHashMap<Integer, Integer>();
		final List<String> mReports = new ArrayList<String>();

		boolean isUserChannel()
		{
			return mOwner != 0;
		}
	}

	final Map<String, Folder> mFolders = new LinkedHashMap<String, Folder>();	// by lower-case path
	final Map<String, Channel> mChannels = new LinkedHashMap<String, Channel>();
	final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	final List<String> mShares = new ArrayList<String>();
	private int mNextId = 1;
	private int mNextUser = 100001;
	private final SecureRandom mRandom = new SecureRandom();
	private final File mCatalogFile;
	private final String mBaseUrl;

	ContentStore(File catalogFile, String baseUrl)
	{
		mCatalogFile = catalogFile;
		mBaseUrl = baseUrl;
		reset();
	}

	// ----------------------------------------------------------------------
	// For tests and the launcher

	/**
	 * Drops every user and user channel and reloads the catalog from data/catalog.xml.
	 */
	public synchronized void reset()
	{
		mFolders.clear();
		mChannels.clear();
		mUsers.clear();
		mShares.clear();
		mNextId = 1;
		mNextUser = 100001;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(mCatalogFile).getDocumentElement();
			loadFolders(root, "");
		} catch (Exception e)
		{
			throw new IllegalStateException("cannot read " + mCatalogFile, e);
		}
	}

	/**
	 * Adds a registered user. Returns false when the name is taken.
	 */
	public synchronized boolean addUser(String name, String password, String email)
	{
		if (findUser(name) != null)
			return false;
		User u = new User(mNextUser++, name, password);
		u.mEmail = email != null ? email : "";
		mUsers.put(u.mId, u);
		return true;
	}

	/** Sets what a user's profile tells others: the bio and the picture's address. */
	public synchronized void setProfile(String userName, String bio, String icon)
	{
		User u = requireUser(userName);
		u.mBio = bio;
		u.mIcon = absolute(icon);
	}

	/**
	 * Sets a user's paid/subscriber state; every user starts unpaid.
	 */
	public synchronized void setPaid(String userName, boolean paid)
	{
		User u = requireUser(userName);
		u.mPaid = paid;
		if (!paid)
			u.mAuthToken = "";
	}

	public synchronized boolean isPaid(String userName)
	{
		return requireUser(userName).mPaid;
	}

	/**
	 * Adds a channel under the folder path (created if unknown). A null owner makes it a catalog
	 * channel (no author), otherwise it belongs to that user. Returns the new channel's id.
	 */
	public synchronized String addChannel(String path, String title, String description, String ownerName, boolean isPublic)
	{
		Channel c = new Channel();
		c.mId = String.valueOf(mNextId++);
		c.mTitle = title;
		c.mDescription = description != null ? description : "";
		c.mPath = path != null ? path : "";
		ensureFolder(c.mPath);
		if (ownerName != null)
		{
			c.mOwner = requireUser(ownerName).mId;
			c.mPublic = isPublic;
		}
		mChannels.put(c.mId, c);
		return c.mId;
	}

	/**
	 * Adds an RSS/Atom feed to a channel. A url starting with "/" is a file of this server's data
	 * folder, e.g. "/data/feeds/world.xml". Returns the feed's id within the channel.
	 */
	public synchronized String addFeed(String channelId, String title, String url)
	{
		Channel c = mChannels.get(channelId);
		if (c == null)
			throw new IllegalArgumentException("no channel " + channelId);
		Feed f = new Feed();
		f.mId = String.valueOf(c.mFeeds.size() + 1);
		f.mTitle = title;
		f.mUrl = absolute(url);
		f.mBehaviors = "fs_direct";
		c.mFeeds.add(f);
		return f.mId;
	}

	/**
	 * Publishes a new item, dated now, in the channel's first feed: from the next request on the
	 * channel's items include it. Returns the item's id.
	 */
	public synchronized String publishItem(String channelId, String title, String description)
	{
		Channel c = mChannels.get(channelId);
		if (c == null || c.mFeeds.isEmpty())
			throw new IllegalArgumentException("no feed in channel " + channelId);
		Feeds.Item it = new Feeds.Item();
		it.mTitle = title;
		it.mDescription = description != null ? description : "";
		it.mTime = System.currentTimeMillis() / 1000;
		it.mId = hash(channelId + "|" + title + "|" + it.mTime).substring(0, 12);
		c.mFeeds.get(0).mPublished.add(it);
		return it.mId;
	}

	/** A user's rating of a channel, 1 to 5 stars. */
	public synchronized void rate(String userName, String channelId, int stars)
	{
		mChannels.get(channelId).mRatings.put(requireUser(userName).mId, stars);
	}

	public synchronized void setFeatured(String channelId, boolean featured)
	{
		mChannels.get(channelId).mFeatured = featured;
	}

	public synchronized void addToLineup(String userName, String channelId)
	{
		User u = requireUser(userName);
		if (!u.mLineup.contains(channelId))
			u.mLineup.add(channelId);
	}

	public synchronized List<String> getLineup(String userName)
	{
		return new ArrayList<String>(requireUser(userName).mLineup);
	}

	public synchronized List<String> getUserNames()
	{
		List<String> names = new ArrayList<String>();
		for (User u : mUsers.values())
			names.add(u.mName);
		return names;
	}

	public synchronized String getPassword(String userName)
	{
		return requireUser(userName).mPassword;
	}

	public synchronized String getEmail(String userName)
	{
		return requireUser(userName).mEmail;
	}

	public synchronized int getRemindersSent(String userName)
	{
		return requireUser(userName).mRemindersSent;
	}

	public synchronized List<String> getReports(String channelId)
	{
		return new ArrayList<String>(mChannels.get(channelId).mReports);
	}

	/** Average of the users' ratings, 0 when unrated. */
	public synchronized float getRating(String channelId)
	{
		return average(mChannels.get(channelId));
	}

	public synchronized boolean isPublic(String channelId)
	{
		return mChannels.get(channelId).mPublic;
	}

	public synchronized boolean hasChannel(String channelId)
	{
		return mChannels.containsKey(channelId);
	}

	public synchronized List<String> getChannelIds(String ownerName)
	{
		int owner = ownerName != null ? requireUser(ownerName).mId : 0;
		List<String> ids = new ArrayList<String>();
		for (Channel c : mChannels.values())
			if (c.mOwner == owner)
				ids.add(c.mId);
		return ids;
	}

	public synchronized String getChannelTitle(String channelId)
	{
		return mChannels.get(channelId).mTitle;
	}

	public synchronized Set<String> getPushPins(String userName)
	{
		return new LinkedHashSet<String>(requireUser(userName).mPushPins);
	}

	/** The names of the users who sent a share request, in order. */
	public synchronized List<String> getShares()
	{
		return new ArrayList<String>(mShares);
	}

	// ----------------------------------------------------------------------
	// Users

	synchronized User findUser(String name)
	{
		if (name == null || name.length() == 0)
			return null;
		for (User u : mUsers.values())
			if (u.mName.equalsIgnoreCase(name))
				return u;
		return null;
	}

	synchronized User findUserByEmail(String email)
	{
		if (email == null || email.length() == 0)
			return null;
		for (User u : mUsers.values())
			if (!u.isAnonymous() && u.mEmail.equalsIgnoreCase(email))
				return u;
		return null;
	}

	synchronized User getUser(int id)
	{
		return mUsers.get(id);
	}

	/**
	 * The user named in a request, when its epw (the client's hash of the password) matches.
	 */
	synchronized User authenticate(String name, String epw)
	{
		User u = findUser(name);
		if (u != null && hash(u.mPassword).equalsIgnoreCase(epw))
			return u;
		return null;
	}

	/**
	 * An anonymous account for an install. Without recreate an install gets back its earlier
	 * anonymous account (dup), otherwise a new one is made; populate fills the line-up with the
	 * catalog's default channels.
	 */
	synchronized User newAnonymousUser(String installId, boolean recreate, boolean populate, boolean[] dup)
	{
		if (!recreate && installId.length() > 0)
		{
			for (User u : mUsers.values())
			{
				if (u.isAnonymous() && u.mInstallId.equals(installId))
				{
					dup[0] = true;
					return u;
				}
			}
		}
		int id = mNextUser++;
		User u = new User(id, "-" + id, randomString(10));
		u.mInstallId = installId;
		if (populate)
		{
			for (Channel c : mChannels.values())
				if (c.mDefault)
					u.mLineup.add(c.mId);
		}
		mUsers.put(u.mId, u);
		return u;
	}

	synchronized String authToken(User u)
	{
		if (u.mAuthToken.length() == 0)
			u.mAuthToken = randomString(24);
		return u.mAuthToken;
	}

	// ----------------------------------------------------------------------
	// Channels

	/**
	 * Whether the user may see and subscribe to the channel: catalog channels, public user
	 * channels and the user's own.
	 */
	synchronized boolean isVisible(Channel c, User u)
	{
		return !c.isUserChannel() || c.mPublic || (u != null && c.mOwner == u.mId);
	}

	synchronized String authorOf(Channel c)
	{
		if (c.isUserChannel())
		{
			User owner = mUsers.get(c.mOwner);
			return owner != null ? owner.mName : "";
		}
		return c.mAuthor;
	}

	synchronized int subscribers(Channel c)
	{
		int count = 0;
		for (User u : mUsers.values())
			if (u.mLineup.contains(c.mId))
				count++;
		return count;
	}

	synchronized Channel newUserChannel(User owner)
	{
		Channel c = new Channel();
		c.mId = String.valueOf(mNextId++);
		c.mOwner = owner.mId;
		mChannels.put(c.mId, c);
		return c;
	}

	synchronized void deleteChannel(Channel c)
	{
		mChannels.remove(c.mId);
		for (User u : mUsers.values())
			u.mLineup.remove(c.mId);
	}

	/**
	 * Reads a source in the form the app sends it: text, behaviours, link, term1[, term2][, image],
	 * separated by carriage returns. A link that is an address makes an RSS/Atom source, anything
	 * else names the source kind.
	 */
	Feed parseSource(String source, int index)
	{
		String[] f = source.split("\r", -1);
		Feed feed = new Feed();
		feed.mId = String.valueOf(index);
		feed.mTitle = f[0];
		feed.mBehaviors = f.length > 1 ? f[1] : "";
		String link = f.length > 2 ? f[2] : "";
		if (link.startsWith("http://") || link.startsWith("https://") || link.startsWith("/"))
			feed.mUrl = absolute(link);
		else
			feed.mKey = link;
		if (f.length > 3)
			feed.mParam1 = f[3];
		if (f.length == 5)
		{
			if (f[4].startsWith("http://") || f[4].startsWith("https://"))
				feed.mIcon = f[4];
			else
				feed.mParam2 = f[4];
		}
		else if (f.length > 5)
		{
			feed.mParam2 = f[4];
			feed.mIcon = f[5];
		}
		return feed;
	}

	/** Copies of the items published to the feed: their readers set the feed and the paid flag. */
	synchronized List<Feeds.Item> published(Feed f)
	{
		List<Feeds.Item> items = new ArrayList<Feeds.Item>();
		for (Feeds.Item p : f.mPublished)
		{
			Feeds.Item it = new Feeds.Item();
			it.mId = p.mId;
			it.mTitle = p.mTitle;
			it.mDescription = p.mDescription;
			it.mTime = p.mTime;
			items.add(it);
		}
		return items;
	}

	synchronized Folder ensureFolder(String path)
	{
		if (path == null || path.length() == 0)
			return null;
		Folder folder = mFolders.get(path.toLowerCase());
		if (folder == null)
		{
			int slash = path.lastIndexOf('/');
			String parent = slash > 0 ? path.substring(0, slash) : "";
			Folder up = ensureFolder(parent);
			folder = new Folder();
			// a colour, as the catalog's folders have: the parent's, or a dark one of its own (white titles stay readable)
			folder.mColor = up != null ? up.mColor : String.format("%06x", path.toLowerCase().hashCode() & 0x6f6f6f);
			folder.mId = String.valueOf(mNextId++);
			folder.mTitle = path.substring(slash + 1);
			folder.mPath = path;
			folder.mParentPath = parent;
			mFolders.put(path.toLowerCase(), folder);
		}
		return folder;
	}

	static float average(Channel c)
	{
		if (c.mRatings.isEmpty())
			return 0f;
		int sum = 0;
		for (int r : c.mRatings.values())
			sum += r;
		return (float) sum / c.mRatings.size();
	}

	String absolute(String url)
	{
		return url.startsWith("/") ? mBaseUrl + url : url;
	}

	// ----------------------------------------------------------------------

	private void loadFolders(Element parent, String parentPath)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("folder"))
			{
				Folder folder = new Folder();
				folder.mId = e.getAttribute("id");
				folder.mTitle = e.getAttribute("title");
				folder.mPath = parentPath.length() > 0 ? parentPath + "/" + folder.mTitle : folder.mTitle;
				folder.mParentPath = parentPath;
				folder.mBehaviors = e.getAttribute("behaviors");
				folder.mColor = e.getAttribute("color");
				mFolders.put(folder.mPath.toLowerCase(), folder);
				bumpId(folder.mId);
				loadFolders(e, folder.mPath);
			}
			else if (e.getTagName().equals("channel"))
			{
				Channel c = new Channel();
				c.mId = e.getAttribute("id");
				c.mTitle = e.getAttribute("title");
				c.mAuthor = e.getAttribute("author");
				c.mPath = parentPath;
				c.mFeatured = e.getAttribute("featured").equals("1");
				c.mDefault = e.getAttribute("default").equals("1");
				c.mPaid = e.getAttribute("paid").equals("1");
				c.mBehaviors = e.getAttribute("behaviors");
				bumpId(c.mId);
				for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling())
				{
					if (!(m instanceof Element))
						continue;
					Element child = (Element) m;
					if (child.getTagName().equals("description"))
					{
						c.mDescription = child.getTextContent().trim();
					}
					else if (child.getTagName().equals("feed"))
					{
						Feed f = new Feed();
						f.mId = String.valueOf(c.mFeeds.size() + 1);
						f.mTitle = child.getAttribute("title");
						f.mUrl = child.hasAttribute("url") ? absolute(child.getAttribute("url")) : "";
						f.mKey = child.getAttribute("key");
						f.mParam1 = child.getAttribute("param1");
						f.mBehaviors = child.getAttribute("behaviors");
						c.mFeeds.add(f);
					}
				}
				mChannels.put(c.mId, c);
			}
		}
	}

	private void bumpId(String id)
	{
		try
		{
			mNextId = Math.max(mNextId, Integer.parseInt(id) + 1);
		} catch (NumberFormatException e)
		{
			// ids in the catalog file are numbers
		}
	}

	private User requireUser(String name)
	{
		User u = findUser(name);
		if (u == null)
			throw new IllegalArgumentException("no user " + name);
		return u;
	}

	private String randomString(int length)
	{
		String chars = "abcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * The one-way hash the client sends for passwords (epw) and install ids: SHA-1 of the UTF-8
	 * string, as lower-case hex.
	 */
	static String hash(String value)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] d = md.digest((value != null ? value : "").getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
