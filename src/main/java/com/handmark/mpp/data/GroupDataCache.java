/*
 * Holds bookmarks, channels and feeds for several kinds of group lists in memory. Each kind has
 * one shared instance in a static field, guarded by a common lock and created lazily. Accessors
 * such as getCatalog build the instance on first use and fill it from that kind's cache file
 * through CacheFileTool. replaceInstance installs a newly built instance and, for most kinds,
 * writes it back on a background thread through SaveRunnable. Bookmarks form a tree rooted at
 * "G000": each bookmark's content lists child ids separated by commas and names its parent, and
 * the lookup, path and color methods walk these links. Serialize and Deserialize must agree on one
 * layout: bookmark count and bookmarks, channel count and channels, feed count and feeds, then the
 * last-update time.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Instances come only from the private constructor, through the static accessors or
 * getTempInstance, and implement ISerializable so CacheFileTool can read and write them.
 */
public class GroupDataCache implements ISerializable {

    private static final String TAG = "GroupDataCache";
    /**
     * One file per persisted kind; SEARCH has none, so its instance is always built empty and
     * never written.
     */
    private final static String FILENAME = "groupcache.dat";
    private final static String FILENAME_MY = "mygroupcache.dat";
    private final static String FILENAME_CAT = "catalogcache.dat";
    private final static String FILENAME_PUB = "publiccache.dat";
    private final static String FILENAME_FEA = "featurecache.dat";

    /**
     * Kind codes stored in mCacheType and mapped to shared fields by the static switches. FINDRSS
     * has no shared field: instanceExists and getInstance(int) treat it as an unknown code, and
     * only addFeed tests for it.
     */
    public final static int MYFAVORITES = 0;
    public final static int MYCREATIONS = 1;
    public final static int CATALOG = 2;
    public final static int PUBLIC = 3;
    public final static int FEATURED = 4;
    public final static int SEARCH = 5;
    public final static int FINDRSS = 6;

    /**
     * One shared instance per kind; creation, replacement and dropping of these fields happen
     * under mLock.
     */
    private static GroupDataCache _SingleInstance = null;
    private static GroupDataCache gMyChannels = null;
    private static GroupDataCache gCatalogCache = null;
    private static GroupDataCache gPublicCache = null;
    private static GroupDataCache gFeatureCache = null;
    private static GroupDataCache gSearchCache = null;
    private static final Object mLock = new Object();


    /**
     * Each map is keyed by the item's own id, so adding an item whose id is already present
     * replaces the old one. Each map is guarded by synchronizing on the map itself, separately
     * from mLock.
     */
    private final HashMap<String, Bookmark> bookmarksMap = new HashMap<String, Bookmark>();
    private final HashMap<String, Channel> channelMap = new HashMap<String, Channel>();
    private final HashMap<String, Feed> feedMap = new HashMap<String, Feed>();

    /**
     * Default freshness window in milliseconds, used by isStale for favorites, catalog, featured
     * and any kind it does not override.
     */
    private long StaleLimit = 1800000; // 30 minutes

    /**
     * Epoch milliseconds of the last refresh; 0 means never, which makes isStale see the whole
     * window as used up.
     */
    private long _lastUpdated = 0;
    private int mCacheType = -1;

    // only create these from inside here
    private GroupDataCache(int cacheType) {
        mCacheType = cacheType;
    }

    public static GroupDataCache getTempInstance(int cacheType) {
        // The new instance is empty, not read from disk and not stored in any shared field until
        // it is passed to replaceInstance.
        return new GroupDataCache(cacheType);
    }

    /**
     * Returns the first color other than -1 found for the channel, or -1. Shared instances that
     * already exist are asked first, in the order catalog, public, favorites, search, so no file
     * is loaded while an answer is in memory. Only if all of them miss are the kinds not yet asked
     * created through their accessors, which loads catalog, public and favorites from disk.
     * Example: if only the public instance exists and knows the channel, the catalog is never
     * created.
     */
    public static int resolveChannelColor(String channelId) {
        int color = -1;
        boolean bCheckedCatalog = false;
        boolean bCheckedPublic = false;
        boolean bCheckedFavorites = false;
        boolean bCheckedSearch = false;

        if (GroupDataCache.instanceExists(CATALOG)) {
            bCheckedCatalog = true;
            color = getCatalog().getChannelColor(channelId);
        }

        if (color == -1) {
            if (GroupDataCache.instanceExists(PUBLIC)) {
                bCheckedPublic = true;
                color = getPublicCatalog().getChannelColor(channelId);
            }
        }

        if (color == -1) {
            if (GroupDataCache.instanceExists(MYFAVORITES)) {
                bCheckedFavorites = true;
                color = getInstance().getChannelColor(channelId);
            }
        }

        if (color == -1) {
            if (GroupDataCache.instanceExists(SEARCH)) {
                bCheckedSearch = true;
                color = getSearchCatalog().getChannelColor(channelId);
            }
        }

        // look in all the others - only check what we havent already looked
        // through
        if (!bCheckedCatalog && color == -1) {
            color = getCatalog().getChannelColor(channelId);
        }
        if (!bCheckedPublic && color == -1) {
            color = getPublicCatalog().getChannelColor(channelId);
        }
        if(!bCheckedFavorites && color == -1)
        {
            color = getInstance().getChannelColor(channelId);
        }
        if (!bCheckedSearch && color == -1) {
            color = getSearchCatalog().getChannelColor(channelId);
        }

        return color;
    }

    /**
     * Uses the same two-pass search as resolveChannelColor, but favorites come first, then
     * catalog, public and search. Returns null only when no instance, whether existing or newly
     * loaded, holds the id.
     */
    public static Channel resolveChannel(String channelid) {
        Channel channel = null;
        boolean bCheckedCatalog = false;
        boolean bCheckedPublic = false;
        boolean bCheckedFavorites = false;
        boolean bCheckedSearch = false;
        
        if (GroupDataCache.instanceExists(GroupDataCache.MYFAVORITES)) {
            bCheckedFavorites = true;
            channel = getInstance().getChannelById(channelid);
        }
        if (channel == null) {
            if (GroupDataCache.instanceExists(GroupDataCache.CATALOG)) {
                bCheckedCatalog = true;
                channel = getCatalog().getChannelById(channelid);
            }
        }

        if (channel == null) {
            if (GroupDataCache.instanceExists(GroupDataCache.PUBLIC)) {
                bCheckedPublic = true;
                channel = getPublicCatalog().getChannelById(channelid);
            }
        }

        if (channel == null) {
            if (GroupDataCache.instanceExists(GroupDataCache.SEARCH)) {
                bCheckedSearch = true;
                channel = getSearchCatalog().getChannelById(channelid);
            }
        }

        // look in all the others - only check what we havent already looked
        // through
        if (!bCheckedFavorites && channel == null) {
            channel = GroupDataCache.getInstance().getChannelById(channelid);
        }
        if (!bCheckedCatalog && channel == null) {
            channel = GroupDataCache.getCatalog().getChannelById(channelid);
        }
        if (!bCheckedPublic && channel == null) {
            channel = GroupDataCache.getPublicCatalog().getChannelById(
                    channelid);
        }
        if (!bCheckedSearch && channel == null) {
            channel = GroupDataCache.getSearchCatalog().getChannelById(
                    channelid);
        }
        
        return channel;
    }

    /**
     * Installs gCache as the shared instance for cacheType under mLock and stamps it as updated
     * now. A null cache is logged and ignored. A kind mismatch is logged, but the cache is still
     * installed under cacheType.
     */
    public static void replaceInstance(int cacheType, GroupDataCache gCache) {
        if (gCache == null) {
            Diagnostics.e(TAG, "replaceInstance, null cache passed in");
        } else {
            if (gCache.getCacheType() != cacheType) {
                Diagnostics
                        .e(TAG,
                                "replaceInstance, gCache.getCacheType() != cacheType");
            }
            
            synchronized (mLock) {
                if (Diagnostics.getInstance().isEnabled(4)) {
                    Diagnostics.d(TAG, "replaceInstance");
                }

                switch (cacheType) {
                    case MYFAVORITES:
                        // Favorites are replaced only by a cache that holds data (see
                        // isAvailable), so an empty cache never displaces the current one. The old
                        // instance is cleared before it is dropped, so any code still holding it
                        // sees empty maps apart from "GSAVED". No file is written here;
                        // SaveToCache does that for favorites.
                        if (gCache.isAvailable()) {
                            if (_SingleInstance != null) {
                                _SingleInstance.Clear();
                            }
                            _SingleInstance = gCache;
                            _SingleInstance._lastUpdated = System
                                    .currentTimeMillis();
                        }
                        break;
                    case MYCREATIONS:
                        gMyChannels = gCache;
                        gMyChannels._lastUpdated = System
                                .currentTimeMillis();
                        // The write runs on its own thread so the caller is not blocked.
                        // InternalSaveToCache skips it if the cache holds no data.
                        new Thread(new SaveRunnable(gMyChannels, FILENAME_MY)).start();
                        break;
                    case CATALOG:
                        gCatalogCache = gCache;
                        gCatalogCache._lastUpdated = System
                                .currentTimeMillis();
                        new Thread(new SaveRunnable(gCatalogCache, FILENAME_CAT)).start();
                        break;
                    case PUBLIC:
                        gPublicCache = gCache;
                        gPublicCache._lastUpdated = System
                                .currentTimeMillis();
                        new Thread(new SaveRunnable(gPublicCache, FILENAME_PUB)).start();
                        break;
                    case FEATURED:
                        gFeatureCache = gCache;
                        gFeatureCache._lastUpdated = System
                                .currentTimeMillis();
                        new Thread(new SaveRunnable(gFeatureCache, FILENAME_FEA)).start();
                        break;
                    // Search results stay in memory only: no timestamp is set and no file is
                    // written.
                    case SEARCH:
                        gSearchCache = gCache;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Reports whether a shared instance already exists, without creating or loading one. Unknown
     * codes, FINDRSS included, are logged and report false.
     */
    public static boolean instanceExists(int cacheType) {
        boolean exists = true;

        switch (cacheType) {
            case MYFAVORITES:
                if (_SingleInstance == null) {
                    exists = false;
                }
                break;
            case MYCREATIONS:
                if (gMyChannels == null) {
                    exists = false;
                }
                break;
            case CATALOG:
                if (gCatalogCache == null) {
                    exists = false;
                }
                break;
            case PUBLIC:
                if (gPublicCache == null) {
                    exists = false;
                }
                break;
            case FEATURED:
                if (gFeatureCache == null) {
                    exists = false;
                }
                break;
            case SEARCH:
                if (gSearchCache == null) {
                    exists = false;
                }
                break;
            default:
                Diagnostics.e(TAG, "bad cache type specified " + cacheType);
                exists = false;
        }
        return exists;
    }

    /**
     * Maps a kind to its accessor, so the instance is created and loaded on demand. Unknown codes
     * are logged and fall back to the favorites instance rather than returning null.
     */
    public static GroupDataCache getInstance(int cacheType) {
        GroupDataCache cache = null;

        switch (cacheType) {
            case MYFAVORITES:
                cache = getInstance();
                break;
            case MYCREATIONS:
                cache = getMyChannels();
                break;
            case CATALOG:
                cache = getCatalog();
                break;
            case PUBLIC:
                cache = getPublicCatalog();
                break;
            case FEATURED:
                cache = getFeaturedCatalog();
                break;
            case SEARCH:
                cache = getSearchCatalog();
                break;
            default:
                Diagnostics.e(TAG, "bad cache type specified " + cacheType);
                cache = getInstance();
        }
        return cache;
    }
    
    /**
     * Drops all cache instances.
     */
    public static void destroyCaches() {
        // Afterwards, the next accessor call builds a fresh instance from the files on disk.
        // References already handed out keep their data.
        synchronized (mLock) {
            _SingleInstance = null;
            gCatalogCache = null;
            gMyChannels = null;
            gPublicCache = null;
            gFeatureCache = null;
            gSearchCache = null;
        }
    }

    /**
     * The first call builds the favorites instance and loads it from its file while holding mLock,
     * so concurrent first callers get the same object.
     */
    public static GroupDataCache getInstance() {
        synchronized (mLock) {
            if (_SingleInstance == null) {
                _SingleInstance = new GroupDataCache(MYFAVORITES);
                _SingleInstance.LoadFromCache(FILENAME);
            }
        }

        return _SingleInstance;
    }
    
    public static GroupDataCache getFeaturedCatalog() {
        synchronized(mLock) {
            if (gFeatureCache == null) {
                gFeatureCache = new GroupDataCache(FEATURED);
                gFeatureCache.LoadFromCache(FILENAME_FEA);
            }
            return gFeatureCache;
        }
    }

    public static GroupDataCache getPublicCatalog() {
        synchronized (mLock) {
            if (gPublicCache == null) {
                gPublicCache = new GroupDataCache(PUBLIC);
                gPublicCache.LoadFromCache(FILENAME_PUB);
            }
            return gPublicCache;
        }
    }

    public static GroupDataCache getSearchCatalog() {
        synchronized (mLock) {
            // The search instance is created empty and is never read from disk.
            if (gSearchCache == null) {
                gSearchCache = new GroupDataCache(SEARCH);
            }
            return gSearchCache;
        }
    }

    public static GroupDataCache getMyChannels() {
        synchronized (mLock) {
            if (gMyChannels == null) {
                gMyChannels = new GroupDataCache(MYCREATIONS);
                gMyChannels.LoadFromCache(FILENAME_MY);
            }

            return gMyChannels;
        }
    }

    public static GroupDataCache getCatalog() {
        synchronized (mLock) {
            if (gCatalogCache == null) {
                gCatalogCache = new GroupDataCache(CATALOG);
                gCatalogCache.LoadFromCache(FILENAME_CAT);
            }
            return gCatalogCache;
        }
    }

    /**
     * A channel the user created answers from its own public flag. Otherwise the result is whether
     * the public instance, if it already exists, lists the channel; if it does not exist this
     * returns false rather than loading it.
     */
    public static boolean isPublicChannel(String channelId) {
        if (GroupDataCache.isCreatedByMe(channelId)) {
            Channel c = getMyChannels().getChannelById(channelId);
            if (c != null) {
                return c.isPublic();
            }
        }

        // The field is read directly, so the public cache is neither created nor loaded by this
        // check.
        if (gPublicCache != null) {
            return gPublicCache.channelIsSubscribed(channelId);
        }
        return false;
    }

    /**
     * If favorites exists and holds the channel, the result compares the channel's author with the
     * current user's name. A channel found there with another author returns false even if
     * my-creations lists it. Otherwise my-creations is asked, and loaded first if needed.
     */
    public static boolean isCreatedByMe(String channelId) {
        if (_SingleInstance != null) {
            Channel c = _SingleInstance.getChannelById(channelId);
            if (c != null) {
                return c.getAuthor().equals(
                        UserCache.getInstance().getCurrentUser().mUser);
            }
        }

        return getMyChannels().channelIsSubscribed(channelId);
    }

    /**
     * Returns true only when the freshness window has run out (under one second left) and the
     * network is connected, so an expired cache is not reported stale while offline. Example: the
     * public window is 900,000 ms; if the last update was 899,500 ms ago, remaining is 500, which
     * rounds to 0, so the cache is stale when online.
     */
    public boolean isStale() {
        boolean isStale = false;

        String CacheStr = "";

        long tempStaleLimit = StaleLimit;

        switch (getCacheType()) {
            case MYFAVORITES:
                CacheStr = "MYFAVORITES";
                break;
            case MYCREATIONS:
                CacheStr = "MYCREATIONS";
                // For my-creations, an anonymous user never sees the cache as stale; a signed-in
                // user gets 60*60*1000*5 = 18,000,000 ms.
                if (!UserCache.getInstance().getCurrentUser().isAnonymous()) {
                    tempStaleLimit = 60 * 60 * 1000 * 5; // 5h
                } else {
                    return isStale;
                }
                break;
            case CATALOG:
                CacheStr = "CATALOG";
                break;
            case PUBLIC:
                CacheStr = "PUBLIC";
                tempStaleLimit = 1000 * 60 * 15; // 15 minutes
                break;
            case FEATURED:
                CacheStr = "FEATURED";
                break;
            default:
                break;
        }

        // A cache with no data counts as never updated, so it is stale as soon as the network is
        // up.
        if (!isAvailable()) {
            _lastUpdated = 0;
        }

        long now = System.currentTimeMillis();
        // A timestamp ahead of the clock is reset to 0, so the cache expires instead of staying
        // fresh for the extra gap.
        if (_lastUpdated > now) {
            Diagnostics
                    .e(TAG,
                            "isStale found item with last update in future, reset");
            _lastUpdated = 0;
        }

        // Remaining goes negative once the window has passed; any value below 1000, negatives
        // included, becomes 0.
        long remaining = (tempStaleLimit - (now - _lastUpdated));
        if (remaining < 1000) {
            remaining = 0;
        }

        if (Diagnostics.getInstance().isEnabled(3)) {
            Diagnostics.i(CacheStr, "staleness check -- remain=" + remaining);
        }

        if (remaining == 0) {
            isStale = Utils.isNetworkConnected();
        }
        return isStale;
    }

    public boolean isFeatured() {
        return mCacheType == FEATURED;
    }

    public boolean isMyProductions() {
        return mCacheType == MYCREATIONS;
    }

    public boolean isMyLineup() {
        return mCacheType == MYFAVORITES;
    }

    public boolean isPublic() {
        return mCacheType == PUBLIC;
    }

    public boolean isSearch() {
        return mCacheType == SEARCH;
    }

    public int getCacheType() {
        return mCacheType;
    }

    /**
     * Returns the bookmarks named in the parent's comma-separated content, in content order,
     * skipping ids not in this cache; the list is empty when the parent id is unknown. The saved
     * folder "GSAVED" has its title reset to the localized label. It is left out when the
     * saved-items bookmark exists and holds zero items.
     */
    public ArrayList<Bookmark> getChildBookmarks(String bookmarkId) {
        ArrayList<Bookmark> blist = new ArrayList<Bookmark>();

        Bookmark bmark = getBookmarkById(bookmarkId);
        if (bmark != null) {
            String[] content = bmark.getContent().split(",");
            int count = content.length;
            for (int i = 0; i < count; ++i) {
                String bid = content[i];
                Bookmark bookmark = null;
                if (bookmarksMap.containsKey(bid)) {
                    bookmark = bookmarksMap.get(bid);
                }

                if (bookmark != null) {
                    boolean bAddToList = true;
                    if (bid.equals("GSAVED")) {
                        BookmarkItem savedBookmark = ItemsDataCache
                                .getInstance().getBookmarkForSaved();
                        if (savedBookmark != null) {
                            if (savedBookmark.getItemsCount() == 0) {
                                bAddToList = false;
                            }
                        }
                        bookmark.setTitle(Configuration.getApplicationContext()
                                .getString(R.string.saved));
                    }

                    if (bAddToList) {
                        blist.add(bookmark);
                    }
                }
            }
        }

        return blist;
    }

    /**
     * "G000" is the root of the bookmark tree; this returns null if the cache lacks it.
     */
    public Bookmark getRootBookmark() {
        return getBookmarkById("G000");
    }

    /**
     * Creates the search folder when it is absent and applies its color on every call.
     * createSearchFolder does not add "GSEARCH" to the root's content, so getChildBookmarks on the
     * root does not list it.
     */
    public Bookmark getSearchBookmark() {
        Bookmark bookmark = getBookmarkById("GSEARCH");
        if (bookmark == null) {
            bookmark = createSearchFolder();
        }
        bookmark.parseColor("cf3428");
        return bookmark;
    }

    public Bookmark getSavedBookmark() {
        Bookmark bookmark = getBookmarkById("GSAVED");
        if (bookmark == null) {
            bookmark = createSavedFolder();
        }
        bookmark.parseColor("929292");
        return bookmark;
    }

    /**
     * Adds the "GSAVED" bookmark and the "FSAVED" channel, each pointing at the other by id, and
     * appends "GSAVED" to the root's content when a root exists. An existing entry with either id
     * is replaced.
     */
    public Bookmark createSavedFolder() {
        String savedLabel = Configuration.getApplicationContext().getString(
                R.string.saved);
        Bookmark sBookmark = new Bookmark("GSAVED", savedLabel, "");
        sBookmark.setAttributes("[saved]");
        sBookmark.setParentId("G000");
        sBookmark.setChannelId("FSAVED");
        sBookmark.parseColor("929292");

        addBookmark(sBookmark);

        Bookmark root = getRootBookmark();
        if (root != null) {
            root.addElement("GSAVED");
        }

        Channel savedChannel = new Channel();
        savedChannel.setAttributes("[saved]");
        savedChannel.setId("FSAVED");
        savedChannel.setBookmarkId("GSAVED");
        savedChannel.setDisplayIndex(9998);
        savedChannel.setTitle(savedLabel);
        savedChannel.setDescription("This is the Saved Channel");
        savedChannel.parseColor("929292");

        addChannel(savedChannel);

        return sBookmark;
    }

    /**
     * Adds a "GSEARCH" bookmark under "G000" paired with channel id "100"; an existing channel
     * "100" in this cache is replaced.
     */
    public Bookmark createSearchFolder() {
        String searchLabel = Configuration.getApplicationContext().getString(
                R.string.search);
        Bookmark sBookmark = new Bookmark("GSEARCH", searchLabel,
                "");
        sBookmark.setAttributes("[search]");
        sBookmark.setParentId("G000");
        sBookmark.setChannelId("100");
        sBookmark.parseColor("cf3428");

        addBookmark(sBookmark);

        Channel searchChannel = new Channel();
        searchChannel.setAttributes("[search]");
        searchChannel.setId("100");
        searchChannel.setBookmarkId("GSEARCH");
        searchChannel.setDisplayIndex(0);
        searchChannel.setTitle(searchLabel);
        searchChannel.parseColor("cf3428");

        addChannel(searchChannel);

        return sBookmark;
    }

    /**
     * Takes a bracketed list such as "[a,b]", strips the first and last characters and splits on
     * commas. Attributes are tried in list order, and the first bookmark found with the current
     * attribute is returned. Among several matches, HashMap order decides which wins. An input
     * shorter than two characters makes substring throw.
     */
    public Bookmark getBookmarkWithAttribute(String attributes) {
        synchronized (bookmarksMap) {
            String[] arr = attributes.substring(1, attributes.length() - 1)
                    .split(",");

            for (String attr : arr) {
                Set<String> set = bookmarksMap.keySet();
                Iterator<String> itr = set.iterator();
                while (itr.hasNext()) {
                    Bookmark bookmark = bookmarksMap.get(itr.next());
                    if (bookmark.containsAttribute(attr)) {
                        return bookmark;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Walks "/"-separated titles down from the root, matching each against child titles
     * case-insensitively. Returns the final bookmark's id, or "" when a step finds no match, the
     * root is missing or path is null. Example: "News/Sports" finds the root's child titled
     * "news", then that folder's child "SPORTS". "/" splits to no elements and returns the root's
     * id.
     */
    public String getBookmarkIdFromPath(String path) {
        if (path != null) {
            String[] path_elements = path.split("/");

            Bookmark bookmark = getRootBookmark();
            if (bookmark != null) {
                for (String folder : path_elements) {
                    ArrayList<Bookmark> children = getChildBookmarks(bookmark
                            .getId());
                    bookmark = null;

                    for (Bookmark child : children) {
                        if ((child != null)
                                && (child.getTitle()
                                        .compareToIgnoreCase(folder) == 0)) {
                            bookmark = child;
                            break;
                        }
                    }

                    if (bookmark == null) {
                        return "";
                    }
                }
            }

            if (bookmark != null) {
                return bookmark.getId();
            }
        }

        return "";
    }

    /**
     * Uses the same bracketed-list matching as getBookmarkWithAttribute, over channels.
     */
    public Channel getChannelWithAttribute(String attributes) {
        synchronized (channelMap) {
            String[] arr = attributes.substring(1, attributes.length() - 1)
                    .split(",");

            for (String attr : arr) {
                Set<String> set = channelMap.keySet();
                Iterator<String> itr = set.iterator();
                while (itr.hasNext()) {
                    Channel channel = channelMap.get(itr.next());
                    if (channel.containsAttribute(attr)) {
                        return channel;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Follows parent ids upward and returns the last bookmark visited before "G000" is reached,
     * i.e. the top-level folder under the root. Example: C under B under G000 visits C, then B,
     * then stops and returns B. Returns null when the start id is "G000" or unknown. If a parent
     * id is missing from the map, it logs and returns the last bookmark found.
     */
    public Bookmark getTopParentBookmark(String bookmarkId) {
        synchronized (bookmarksMap) {
            Bookmark bookmark = null;
            while (!bookmarkId.equals("G000")) {
                if (bookmarksMap.containsKey(bookmarkId)) {
                    bookmark = bookmarksMap.get(bookmarkId);
                    bookmarkId = bookmark.getParentId();
                } else {
                    Diagnostics.e(TAG, "getTopParentBookmark error case");
                    break;
                }
            }

            return bookmark;
        }
    }

    public boolean isAvailable() {
        // One bookmark alone does not count, which matches what clearBookmarks leaves when the
        // saved folder survives.
        return ((bookmarksMap.size() > 1) || (channelMap.size() > 0));
    }

    /**
     * Decides by the first child only. Returns false when the bookmark is null or its first child
     * has an empty channel id. Returns true when that child has a channel id or the first element
     * is not a known bookmark.
     */
    public boolean isChannelContainer(Bookmark bookmark) {
        boolean bContainsChannel = true;
        if (bookmark == null) {
            bContainsChannel = false;
        } else {
            Bookmark child = getBookmarkById(
                    bookmark.getFirstElement());
            if (child != null) {
                if (child.getChannelId().length() == 0) {
                    bContainsChannel = false;
                }
            }
        }

        return bContainsChannel;
    }

    /**
     * The color comes from the top-level folder above the bookmark, not from the bookmark itself;
     * -1 when that folder cannot be found.
     */
    public int getChannelColor(Bookmark bookmark) {
        int c = -1;

        if (bookmark != null) {
            Bookmark top = getTopParentBookmark(bookmark.getId());
            if (top != null) {
                c = top.getColor();
            }
        }

        return c;
    }

    public int getChannelColor(Channel channel) {
        int c = -1;

        if (channel != null) {
            Bookmark top = getTopParentBookmark(channel.getBookmarkId());
            if (top != null) {
                c = top.getColor();
            }
        }

        return c;
    }

    /**
     * The channel's own color wins. If it is -1, the color of its top-level folder is used.
     * Returns -1 when the channel is not in this cache.
     */
    public int getChannelColor(String channelid) {
        int c = -1;

        Channel channel = getChannelById(channelid);

        if (channel != null) {
            c = channel.getColor();
            if (c == -1) {
                c = getChannelColor(channel);
            }
        }

        return c;
    }

    public void addBookmark(Bookmark bookmark) {
        synchronized (bookmarksMap) {
            bookmarksMap.put(bookmark.getId(), bookmark);
        }
    }

    public boolean removeBookmark(String id) {
        synchronized (bookmarksMap) {
            return bookmarksMap.remove(id) != null;
        }
    }

    /**
     * A feed with a non-empty id always goes to the global FeedCache, and only the my-creations
     * instance also keeps it here. A feed without an id is stored here. In a FINDRSS instance its
     * key is "RSS" plus the current map size, e.g. "RSS0", then "RSS1". In other instances its key
     * is the null or empty id itself, so each such feed replaces the previous one.
     */
    public void addFeed(Feed feed) {
        synchronized (feedMap) {
            String id = feed.getId();
            if ((id != null) && (id.length()) > 0)
            {
                // If this is the logged in users myfeed, then need to add to
                // group cache as well
                if( mCacheType == MYCREATIONS)
                {
                    feedMap.put(id, feed);
                }
             
                FeedCache.getInstance().addFeed(feed);
            } 
            else 
            {
                if( mCacheType == FINDRSS)
                {
                    id = "RSS" + feedMap.size();
                }
                feedMap.put(id, feed);
            }
        }

    }

    public void addChannel(Channel channel) {
        synchronized (channelMap) {
            channelMap.put(channel.getId(), channel);
        }
    }

    public boolean removeChannel(String id) {
        synchronized (channelMap) {
            return channelMap.remove(id) != null;
        }
    }

    public boolean channelIsSubscribed(String channelId) {
        synchronized (channelMap) {
            return channelMap.containsKey(channelId);
        }
    }

    public Bookmark getBookmarkById(String id) {
        Bookmark bookmark = null;
        synchronized (bookmarksMap) {
            // A null or empty id returns null without touching the map.
            if ((id != null) && (id.length()) > 0
                    && bookmarksMap.containsKey(id)) {
                bookmark = bookmarksMap.get(id);
            }
            return bookmark;
        }
    }

    public Channel getChannelById(String id) {
        Channel channel = null;
        synchronized (channelMap) {
            if ((id != null) && (id.length()) > 0 && channelMap.containsKey(id)) {
                channel = channelMap.get(id);
            }

            return channel;
        }
    }

    public Feed getFeedById(String id) {
        Feed feed = null;
        synchronized (feedMap) {
            if ((id != null) && (id.length()) > 0 && feedMap.containsKey(id)) {
                feed = feedMap.get(id);
            }
            return feed;
        }
    }

    public void Clear() {
        // clearBookmarks keeps "GSAVED", so Clear does not remove the saved folder.
        clearBookmarks();
        clearChannels();
        clearFeeds();
    }

    public void clearBookmarks() {
        synchronized (bookmarksMap) {
            // The saved folder is read before the clear and put back afterwards; the nested lock
            // taken by getBookmarkById is reentrant on the same map.
            Bookmark savedGroup = getBookmarkById("GSAVED");

            bookmarksMap.clear();
            if (savedGroup != null) {
                bookmarksMap.put("GSAVED", savedGroup);
            }
        }
    }

    public void clearFeeds() {
        synchronized (feedMap) {
            feedMap.clear();
        }
    }

    public void clearChannels() {
        synchronized (channelMap) {
            channelMap.clear();
        }
    }

    // ************************************************************
    // Utilities
    // ************************************************************
    public ArrayList<Channel> getChannelList() {
        // Returns a new list in HashMap order; later map changes do not affect the list, but the
        // Channel objects themselves are shared.
        synchronized (channelMap) {
            ArrayList<Channel> channels = new ArrayList<Channel>();
            Set<String> set = channelMap.keySet();
            Iterator<String> itr = set.iterator();
            while (itr.hasNext()) {
                channels.add(channelMap.get(itr.next()));
            }
            return channels;
        }
    }

    public ArrayList<String> getFeedAllIds() {
        // Returns a separate list of the feed keys in HashMap order, null or empty keys included.
        synchronized (feedMap) {
            ArrayList<String> idarray = new ArrayList<String>();
            Set<String> set = feedMap.keySet();
            Iterator<String> itr = set.iterator();
            while (itr.hasNext()) {
                idarray.add(itr.next());
            }
            return idarray;
        }
    }

    // ************************************************************
    // Cache system code
    // ************************************************************

    protected void LoadFromCache(String filename) {
        long start = 0;
        long end = 0;

        // Load time is measured only when diagnostics level 4 is on, and is logged at error level.
        if (Diagnostics.getInstance().isEnabled(4)) {
            start = System.currentTimeMillis();
        }

        // Passes this instance to CacheFileTool to be filled from the named file.
        CacheFileTool tool = new CacheFileTool(filename, Configuration
                .getApplicationContext(), false);
        tool.Load(this);

        if (Diagnostics.getInstance().isEnabled(4)) {
            end = System.currentTimeMillis() - start;
            Diagnostics.e(TAG, "finished in " + end + "ms");
        }

    }

    /**
     * Persists only the favorites instance, on its own thread, and only if it exists; the other
     * persisted kinds are written by replaceInstance.
     */
    public static void SaveToCache() {
        if (_SingleInstance != null) {
            new Thread(new SaveRunnable(_SingleInstance, FILENAME)).start();
        }
    }
    
    /**
     * Saves FeedCache first in every case. This instance is written only when it holds data, so an
     * empty cache never overwrites its file; false is returned when the write is skipped.
     */
    protected boolean InternalSaveToCache(String filename)
    {
        FeedCache.SaveToCache();
        boolean bRet = false;
        
        if(isAvailable())
        {
            Diagnostics.d(TAG, "InternalSaveToCache()");
            long start = 0;
            long end = 0;
            if (Diagnostics.getInstance().isEnabled(4)) {
                start = System.currentTimeMillis();
            }
            
            CacheFileTool tool = new CacheFileTool(filename, Configuration
                    .getApplicationContext(), false);
    
            bRet = tool.Save(this);
            
            if (Diagnostics.getInstance().isEnabled(4)) {
                end = System.currentTimeMillis() - start;
                Diagnostics.e(TAG, "finished in " + end + "ms");
            }
        }
        
        return bRet;
        
    }
    
    /**
     * Carries an instance and a file name to a background thread; the boolean result of the save
     * is discarded.
     */
    static class SaveRunnable implements Runnable
    {
        private GroupDataCache instance;
        private String filename;

        public SaveRunnable(GroupDataCache instance, String filename) {
            this.instance = instance;
            this.filename = filename;
        }

        public void run() {
            instance.InternalSaveToCache(filename);
        }

    }

    /**
     * Protected hooks that Deserialize calls for each item, so a subclass can override them to
     * supply its own Bookmark or Channel type.
     */
    protected Bookmark onCreateBookmark() {
        return new Bookmark();
    }

    protected Channel onCreateChannel() {
        return new Channel();
    }

    /**
     * Reads the layout Serialize writes. Each map is cleared before its section is read, and items
     * that share an id collapse into one. Returns true, or throws IOException if the stream is
     * short or bad. Unlike Serialize, it does not take the map locks.
     */
    public boolean Deserialize(DataInputStream reader, int version)
            throws IOException {
        bookmarksMap.clear();
        int count = reader.readInt();
        int index = 0;
        while (index < count) {
            Bookmark item = onCreateBookmark();
            item.Deserialize(reader, version);
            bookmarksMap.put(item.getId(), item);
            index++;
        }

        if (Diagnostics.getInstance().isEnabled(4)) {
            Diagnostics.d(TAG, "Bookmarks count=" + bookmarksMap.size());
        }

        channelMap.clear();
        count = reader.readInt();
        index = 0;
        while (index < count) {
            Channel item = onCreateChannel();
            item.Deserialize(reader, version);
            channelMap.put(item.getId(), item);
            index++;
        }

        if (Diagnostics.getInstance().isEnabled(4)) {
            Diagnostics.d(TAG, "Channels count=" + channelMap.size());
        }

        feedMap.clear();
        count = reader.readInt();
        index = 0;
        while (index < count) {
            Feed item = new Feed();
            item.Deserialize(reader, version);

            // Every feed is still read even when it is dropped; otherwise the following readLong
            // would land inside feed data.
            if (mCacheType == MYCREATIONS) {
                feedMap.put(item.getId(), item);
            }

            index++;
        }

        if (Diagnostics.getInstance().isEnabled(4)) {
            Diagnostics.d(TAG, "Feeds count=" + feedMap.size());
        }

        _lastUpdated = reader.readLong();
        if (version < 220) {
            // files older than version 220 count as never updated
            _lastUpdated = 0;
        }

        return true;
    }

    /**
     * Writes each section under its own map's lock, taken one at a time, then the timestamp; the
     * order must match Deserialize. Because the locks are not held together, the three sections
     * are not one consistent snapshot.
     */
    public boolean Serialize(DataOutputStream writer) throws IOException {
        synchronized (bookmarksMap) {
            Set<String> set = bookmarksMap.keySet();
            Iterator<String> itr = set.iterator();
            // The count comes from keySet size while the lock is held, so it equals the number of
            // items written after it.
            writer.writeInt(set.size());
            while (itr.hasNext()) {
                bookmarksMap.get(itr.next()).Serialize(writer);
            }
        }
        synchronized (channelMap) {
            Set<String> set = channelMap.keySet();
            Iterator<String> itr = set.iterator();
            writer.writeInt(set.size());
            while (itr.hasNext()) {
                channelMap.get(itr.next()).Serialize(writer);
            }
        }

        synchronized (feedMap) {
            Set<String> set = feedMap.keySet();
            Iterator<String> itr = set.iterator();
            writer.writeInt(set.size());
            while (itr.hasNext()) {
                feedMap.get(itr.next()).Serialize(writer);
            }
        }

        writer.writeLong(_lastUpdated);

        return true;
    }

}
