// Stands in for the data behind Twitter's API as the app's twitter4j client reaches it: accounts
// with their passwords (for the xAuth sign-in) and the access tokens handed out, who follows whom,
// lists, and the tweets, replies and retweets posted. Seeded from data/twitter/twitter.xml; tests
// reach it through TwitterServer.getStore(). Every answer is computed from what it holds.
package localserver;

import java.io.File;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TwitterStore
{
	static final String TAG = "TwitterStore";

	static class Account
	{
		final long mId;
		final String mScreenName;
		String mName;
		String mPassword;
		String mDescription = "";
		final Set<Long> mFollowing = new LinkedHashSet<Long>();

		Account(long id, String screenName, String name, String password)
		{
			mId = id;
			mScreenName = screenName;
			mName = name;
			mPassword = password;
		}
	}

	static class Tweet
	{
		final long mId;
		final Account mUser;
		final String mText;
		final long mTime;
		Tweet mInReplyTo = null;
		Tweet mRetweetOf = null;

		Tweet(long id, Account user, String text, long time)
		{
			mId = id;
			mUser = user;
			mText = text;
			mTime = time;
		}
	}

	static class UserList
	{
		long mId;
		Account mOwner;
		String mSlug;
		String mName;
		String mDescription = "";
		final List<Account> mMembers = new ArrayList<Account>();
	}

	/** Answers the server turns into an HTTP error: 401, 403 or 404 with a message. */
	static class Failure extends RuntimeException
	{
		final int mStatus;

		Failure(int status, String message)
		{
			super(message);
			mStatus = status;
		}
	}

	final Map<Long, Account> mAccounts = new LinkedHashMap<Long, Account>();
	final Map<Long, Tweet> mTweets = new LinkedHashMap<Long, Tweet>();		// oldest first
	final List<UserList> mLists = new ArrayList<UserList>();
	private final Map<String, Account> mTokens = new LinkedHashMap<String, Account>();
	private long mNextTweet;
	private long mNextAccount;
	private final SecureRandom mRandom = new SecureRandom();
	private final File mSeed;

	TwitterStore(File seed)
	{
		mSeed = seed;
		reset();
	}

	// ----------------------------------------------------------------------
	// For tests and the launcher

	/** Drops everything posted, signed in or added and reloads data/twitter/twitter.xml. */
	public synchronized void reset()
	{
		mAccounts.clear();
		mTweets.clear();
		mLists.clear();
		mTokens.clear();
		mNextTweet = 250000000000000001L;
		mNextAccount = 2000;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			load(f.newDocumentBuilder().parse(mSeed).getDocumentElement());
		} catch (Exception e)
		{
			throw new IllegalStateException("cannot read " + mSeed, e);
		}
	}

	/** Adds an account that can sign in with the password; returns its id. */
	public synchronized long addAccount(String screenName, String name, String password)
	{
		if (find(screenName) != null)
			throw new IllegalArgumentException("taken: " + screenName);
		Account a = new Account(mNextAccount++, screenName, name, password);
		mAccounts.put(a.mId, a);
		return a.mId;
	}

	public synchronized void follow(String who, String whom)
	{
		require(who).mFollowing.add(require(whom).mId);
	}

	public synchronized boolean isFollowing(String who, String whom)
	{
		return require(who).mFollowing.contains(require(whom).mId);
	}

	public synchronized long getId(String screenName)
	{
		return require(screenName).mId;
	}

	/** Posts a tweet now, as the account; returns its id. */
	public synchronized long post(String screenName, String text)
	{
		return add(require(screenName), text, System.currentTimeMillis()).mId;
	}

	/** The texts of the account's tweets and retweets, newest first. */
	public synchronized List<String> getTexts(String screenName)
	{
		Account a = require(screenName);
		List<String> texts = new ArrayList<String>();
		for (Tweet t : newestFirst())
			if (t.mUser == a)
				texts.add(t.mText);
		return texts;
	}

	/** The id of the newest tweet whose text holds the words, or -1. */
	public synchronized long findTweet(String words)
	{
		for (Tweet t : newestFirst())
			if (t.mText.contains(words))
				return t.mId;
		return -1;
	}

	/** The screen names of the accounts that retweeted the tweet. */
	public synchronized List<String> getRetweeters(long id)
	{
		List<String> names = new ArrayList<String>();
		for (Tweet t : retweets(tweet(id)))
			names.add(t.mUser.mScreenName);
		return names;
	}

	/** The texts of the tweets that answer the tweet, oldest first. */
	public synchronized List<String> getReplyTexts(long id)
	{
		List<String> texts = new ArrayList<String>();
		for (Tweet t : conversation(tweet(id)))
			texts.add(t.mText);
		return texts;
	}

	// ----------------------------------------------------------------------
	// The API's answers (TwitterServer turns them into JSON)

	/** xAuth: the account whose name and password match gets a new token and secret. */
	synchronized String[] signIn(String screenName, String password)
	{
		Account a = find(screenName);
		if (a == null || !a.mPassword.equals(password))
			throw new Failure(401, "Invalid user name or password");
		String token = a.mId + "-" + random(24);
		mTokens.put(token, a);
		return new String[] { token, random(32), String.valueOf(a.mId), a.mScreenName };
	}

	/** The account an access token was given to; 401 for a token never handed out. */
	synchronized Account signedIn(String token)
	{
		Account a = token != null ? mTokens.get(token) : null;
		if (a == null)
			throw new Failure(401, "Could not authenticate you.");
		return a;
	}

	/**
	 * The account's and its followings' tweets, newest first: since_id (exclusive) and max_id
	 * (inclusive) bound the ids, then page (from 1) of count tweets.
	 */
	synchronized List<Tweet> homeTimeline(Account me, long sinceId, long maxId, int page, int count)
	{
		List<Tweet> all = new ArrayList<Tweet>();
		for (Tweet t : newestFirst())
		{
			if ((t.mUser == me || me.mFollowing.contains(t.mUser.mId)) && t.mId > sinceId && (maxId <= 0 || t.mId <= maxId))
				all.add(t);
		}
		return page(all, page, count);
	}

	synchronized Tweet tweet(long id)
	{
		Tweet t = mTweets.get(id);
		if (t == null)
			throw new Failure(404, "No status found with that ID.");
		return t;
	}

	/** A status update; an answer (in_reply_to_status_id) to a tweet that is gone is a plain tweet. */
	synchronized Tweet update(Account me, String text, long inReplyTo)
	{
		if (text.trim().length() == 0)
			throw new Failure(403, "Missing status.");
		if (text.codePointCount(0, text.length()) > 140)
			throw new Failure(403, "Status is over 140 characters.");
		Tweet t = add(me, text, System.currentTimeMillis());
		t.mInReplyTo = mTweets.get(inReplyTo);
		return t;
	}

	/** A retweet of the original of the tweet, once per account. */
	synchronized Tweet retweet(Account me, long id)
	{
		Tweet original = tweet(id);
		if (original.mRetweetOf != null)
			original = original.mRetweetOf;
		if (original.mUser == me || myRetweet(me, original) != null)
			throw new Failure(403, "sharing is not permissible for this status (Share validations failed)");
		Tweet t = add(me, "RT @" + original.mUser.mScreenName + ": " + original.mText, System.currentTimeMillis());
		t.mRetweetOf = original;
		return t;
	}

	/** Deletes one of the account's own tweets (a retweet undoes it). */
	synchronized Tweet destroy(Account me, long id)
	{
		Tweet t = tweet(id);
		if (t.mUser != me)
			throw new Failure(403, "You may not delete another user's status.");
		mTweets.remove(id);
		return t;
	}

	/** The retweets of the tweet's original, newest first. */
	synchronized List<Tweet> retweets(Tweet t)
	{
		Tweet original = t.mRetweetOf != null ? t.mRetweetOf : t;
		List<Tweet> found = new ArrayList<Tweet>();
		for (Tweet r : newestFirst())
			if (r.mRetweetOf == original)
				found.add(r);
		return found;
	}

	/** The account's retweet of the tweet's original, or null. */
	synchronized Tweet myRetweet(Account me, Tweet t)
	{
		if (me == null)
			return null;
		for (Tweet r : retweets(t))
			if (r.mUser == me)
				return r;
		return null;
	}

	/** The answers to the tweet and the answers to those, oldest first. */
	synchronized List<Tweet> conversation(Tweet t)
	{
		List<Tweet> found = new ArrayList<Tweet>();
		Set<Tweet> inThread = new LinkedHashSet<Tweet>();
		inThread.add(t);
		for (Tweet r : mTweets.values())
		{
			if (r.mInReplyTo != null && inThread.contains(r.mInReplyTo))
			{
				inThread.add(r);
				found.add(r);
			}
		}
		return found;
	}

	/** The account's tweets and retweets, newest first (a user timeline). */
	synchronized List<Tweet> userTimeline(Account a)
	{
		List<Tweet> found = new ArrayList<Tweet>();
		for (Tweet t : newestFirst())
			if (t.mUser == a)
				found.add(t);
		return found;
	}

	/** The tweets of a list's members, newest first; the owner's list is named by its name or slug. */
	synchronized List<Tweet> listTimeline(Account owner, String name)
	{
		List<Tweet> found = new ArrayList<Tweet>();
		for (UserList l : lists(owner))
		{
			if (l.mName.equalsIgnoreCase(name) || l.mSlug.equalsIgnoreCase(name))
			{
				for (Tweet t : newestFirst())
					if (l.mMembers.contains(t.mUser))
						found.add(t);
			}
		}
		return found;
	}

	/** The tweets holding each word of the query (any case), newest first; retweets left out. */
	synchronized List<Tweet> search(String query)
	{
		String[] words = query.trim().toLowerCase(Locale.US).split("\\s+");
		List<Tweet> found = new ArrayList<Tweet>();
		if (query.trim().length() == 0)
			return found;
		for (Tweet t : newestFirst())
		{
			boolean all = t.mRetweetOf == null;
			for (String w : words)
				all = all && t.mText.toLowerCase(Locale.US).contains(w);
			if (all)
				found.add(t);
		}
		return found;
	}

	synchronized Account user(String screenName)
	{
		Account a = find(screenName);
		if (a == null)
			throw new Failure(404, "Not found");
		return a;
	}

	synchronized Account user(long id)
	{
		Account a = mAccounts.get(id);
		if (a == null)
			throw new Failure(404, "Not found");
		return a;
	}

	synchronized Account createFriendship(Account me, long id)
	{
		Account whom = user(id);
		if (whom == me)
			throw new Failure(403, "You can't follow yourself.");
		me.mFollowing.add(whom.mId);
		return whom;
	}

	/** Accounts whose screen name or name holds the query (any case), page (from 1) of count. */
	synchronized List<Account> searchUsers(String query, int page, int count)
	{
		String q = query.trim().toLowerCase(Locale.US);
		List<Account> found = new ArrayList<Account>();
		if (q.length() > 0)
		{
			for (Account a : mAccounts.values())
				if (a.mScreenName.toLowerCase(Locale.US).contains(q) || a.mName.toLowerCase(Locale.US).contains(q))
					found.add(a);
		}
		return page(found, page, count);
	}

	/** The account's lists. */
	synchronized List<UserList> lists(Account owner)
	{
		List<UserList> found = new ArrayList<UserList>();
		for (UserList l : mLists)
			if (l.mOwner == owner)
				found.add(l);
		return found;
	}

	/** The account's newest tweet, or null. */
	synchronized Tweet latest(Account a)
	{
		for (Tweet t : newestFirst())
			if (t.mUser == a)
				return t;
		return null;
	}

	synchronized int tweetCount(Account a)
	{
		int n = 0;
		for (Tweet t : mTweets.values())
			if (t.mUser == a)
				n++;
		return n;
	}

	synchronized int followerCount(Account a)
	{
		int n = 0;
		for (Account other : mAccounts.values())
			if (other.mFollowing.contains(a.mId))
				n++;
		return n;
	}

	// ----------------------------------------------------------------------

	private Tweet add(Account user, String text, long time)
	{
		Tweet t = new Tweet(mNextTweet++, user, text, time);
		mTweets.put(t.mId, t);
		return t;
	}

	private List<Tweet> newestFirst()
	{
		List<Tweet> list = new ArrayList<Tweet>(mTweets.values());
		list.sort((a, b) -> Long.compare(b.mId, a.mId));
		return list;
	}

	private static <T> List<T> page(List<T> all, int page, int count)
	{
		int from = Math.max(0, (Math.max(page, 1) - 1) * count);
		int to = Math.min(all.size(), from + count);
		return from < to ? new ArrayList<T>(all.subList(from, to)) : new ArrayList<T>();
	}

	private Account find(String screenName)
	{
		for (Account a : mAccounts.values())
			if (a.mScreenName.equalsIgnoreCase(screenName))
				return a;
		return null;
	}

	private Account require(String screenName)
	{
		Account a = find(screenName);
		if (a == null)
			throw new IllegalArgumentException("no account " + screenName);
		return a;
	}

	private String random(int length)
	{
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		return sb.toString();
	}

	private void load(Element root)
	{
		List<Tweet> inFile = new ArrayList<Tweet>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			switch (e.getTagName())
			{
				case "account":
				{
					Account a = new Account(Long.parseLong(e.getAttribute("id")), e.getAttribute("screen_name"),
						e.getAttribute("name"), e.getAttribute("password"));
					a.mDescription = e.getAttribute("description");
					mAccounts.put(a.mId, a);
					mNextAccount = Math.max(mNextAccount, a.mId + 1);
					break;
				}
				case "follow":
					follow(e.getAttribute("who"), e.getAttribute("whom"));
					break;
				case "list":
				{
					UserList l = new UserList();
					l.mId = 3000 + mLists.size();
					l.mOwner = require(e.getAttribute("owner"));
					l.mSlug = e.getAttribute("slug");
					l.mName = e.getAttribute("name");
					l.mDescription = e.getAttribute("description");
					for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling())
						if (m instanceof Element)
							l.mMembers.add(require(((Element) m).getAttribute("screen_name")));
					mLists.add(l);
					break;
				}
				case "tweet":
				{
					Tweet t = add(require(e.getAttribute("user")), e.getTextContent().trim(),
						Instant.parse(e.getAttribute("time")).toEpochMilli());
					if (e.hasAttribute("reply"))
						t.mInReplyTo = inFile.get(Integer.parseInt(e.getAttribute("reply")) - 1);
					inFile.add(t);
					break;
				}
				default:
					break;
			}
		}
	}
}
