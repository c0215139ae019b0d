/*
 * Backs a ListView channel guide with a mixed row list of Bookmark, Channel and ListActionItem
 * objects, drawn from a GroupDataCache that the constructor picks or receives.
 * updateAvailableItems fills the list from one cache and folder, resolves each channel's color and
 * display index, and sorts the bookmarks; only then does it append action rows, so they stay at
 * the end. setSearchResults builds the list from a search cache instead. getView chooses a row
 * layout by item type, reusing a recycled view only when its id marks the same layout, and wires
 * click listeners that open channel info, open channel creation behind a login prompt, or clear
 * the recently viewed history. mItems is locked by synchronizing on itself, and mCache and
 * mBookmarkId, set by the last fill, are read later by the comparator, getView and the listeners.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.ActivityControllerCallback;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.GatewayProfile;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelGuideAdapter extends BaseAdapter {

    /**
     * Holds Bookmark, Channel and ListActionItem rows in display order, and doubles as the lock
     * that the adapter's list operations synchronize on.
     */
    protected ArrayList<Object> 	mItems;
    /**
     * Id given to the back row built by addReturnItem; getView checks it to add the back-arrow
     * image.
     */
    public  static final String 	RETURN  					= "RETURN";
    /**
     * Ids that mark the two ListActionItem rows; getView compares them to pick the row's text and
     * click handler.
     */
    private static final String  	ACTION_CREATE_CH 			= "ActionCreateCh";
    private static final String  	ACTION_CLEAR_HISTORY 		= "ActionClearHist";
    /**
     * Needed by the info button listener; setActivityCallback sets it together with
     * mSubscribeEnabled.
     */
    private ActivityControllerCallback mActivityCallback 		= null;
    protected View.OnClickListener  mOnClickListener 			= null;
    protected GroupDataCache 		mCache 						= null;
    /**
     * Folder whose rows are listed; "G000" is treated as the top level by updateAvailableItems and
     * showChannelCreate.
     */
    protected String 				mBookmarkId 				= "";
    /**
     * When true, getView colors rows from the bookmark or the global channel color; when false,
     * only channel containers in mCache get a color.
     */
    protected boolean 				mSubscribeEnabled 			= false;
    /**
     * Horizontal padding applied to every row view at the end of getView.
     */
    protected int 					mLeftPadding 				= 0;
    protected int 					mRightPadding 				= 0;
    /**
     * Set only for the favorites cache; it lets saved channels into the top-level list, where they
     * are shown in gray.
     */
    protected boolean 				mIncludeSaved 				= false;
    /**
     * These device flags are read once, when the adapter is built, so a later configuration change
     * is not seen by an existing adapter.
     */
    protected boolean				mIsLargeDevice 				= Configuration.isLargeLayout();
    protected boolean				mIsXLargeDevice 			= Configuration.isXLargeLayout();
    protected boolean				mIsPortrait 				= Configuration.isPortrait();
    protected boolean				mIsMediumPhone 				= Configuration.isMediumPhone();
    protected boolean				mIsMediumDensity 			= Configuration.isMediumDensity();
    protected boolean 				mIsXHighDensity 			= Configuration.isXHighDensity();
    protected boolean 				mIsTabletDevice 			= mIsLargeDevice || mIsXLargeDevice;
    /**
     * When true, child-folder listings drop bookmarks whose channel is public.
     */
    protected boolean 				mPrivateOnly 				= false;
    /**
     * Drawable name for the back arrow on the RETURN row, resolved when the row is drawn through
     * Utils.getDrawable.
     */
    protected static final String	gateway_ic_back				= "btn_backarrow_active";
    /**
     * Gate for addCreateChannelItem and addClearHistoryItem; only the cache-and-bookmark
     * constructor sets it, so adapters from the other constructors never show action rows.
     */
    protected boolean 				mAllowListActionItems 		= false;
  
    /**
     * Starts empty with no cache; the fields keep their defaults until a fill method runs.
     */
    ChannelGuideAdapter() {
        mItems = new ArrayList<Object>();
    }

    /**
     * The only constructor that enables action rows; it fills at once, so a create-channel row may
     * be appended from the start.
     */
    public ChannelGuideAdapter(GroupDataCache cache, String bookmarkid) {
        mItems = new ArrayList<Object>();
        mAllowListActionItems = true;
        updateAvailableItems(cache, bookmarkid);
    }

    /**
     * Single-row adapter holding one channel resolved by id; if the id does not resolve, the list
     * stays empty. mCache stays null either way.
     */
    public ChannelGuideAdapter(String channelid) {
        mItems = new ArrayList<Object>();
        Channel ch = GroupDataCache.resolveChannel(channelid);
        if (ch != null) {
            mItems.add(ch);
        }
    }

    /**
     * Picks the cache by the GroupDataCache constant and fills from it. An unknown constant leaves
     * cache null, which clears the list and stores only the id.
     */
    public ChannelGuideAdapter(String bookmarkid, int whichCache) {
        mItems = new ArrayList<Object>();

        GroupDataCache cache = null;
        switch (whichCache) {
            // Favorites use the main instance; mIncludeSaved must be set before the fill so saved
            // channels pass the top-level filter.
            case GroupDataCache.MYFAVORITES:     cache = GroupDataCache.getInstance(); mIncludeSaved = true; break;
            case GroupDataCache.MYCREATIONS:     cache = GroupDataCache.getMyChannels();      break;
            case GroupDataCache.CATALOG:     cache = GroupDataCache.getCatalog();         break;
            case GroupDataCache.PUBLIC:     cache = GroupDataCache.getPublicCatalog();   break;
            // The featured catalog is always listed from the top, whatever id was passed.
            case GroupDataCache.FEATURED:     cache = GroupDataCache.getFeaturedCatalog(); bookmarkid = "G000"; break;
            default:
                break;
        }

        // A null or empty id falls back to the top level, so updateAvailableItems never receives
        // null from this constructor.
        if (bookmarkid == null || bookmarkid.length() == 0) {
            bookmarkid = "G000";
        }
        updateAvailableItems(cache, bookmarkid);
    }

    /**
     * Takes effect on the next getView; rows already built keep their padding until they are
     * rebuilt.
     */
    public void setPadding(int left, int right) {
        mLeftPadding = left;
        mRightPadding = right;
    }

    /**
     * Read only during a fill, so it must be set before updateAvailableItems runs to affect the
     * list.
     */
    public void setPrivateOnly(boolean privateonly) {
        mPrivateOnly = privateonly;
    }

    /**
     * Also switches getView to the subscribe coloring path.
     */
    public void setActivityCallback(ActivityControllerCallback callback) {
        mActivityCallback = callback;
        mSubscribeEnabled = true;
    }

    public GroupDataCache getCache() {
        return mCache;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Refills from the last cache and folder; observers are not notified here.
     */
    public void updateAvailableItems() {
        updateAvailableItems(mCache, mBookmarkId);
    }

    /**
     * bookmarkorder is a comma-separated list of bookmark ids giving the row order; ids not found
     * in the cache are skipped, and the result is not sorted. A null cache or an empty order
     * leaves the list as it was. The cache is also registered as the search instance.
     */
    public void setSearchResults(GroupDataCache cache, String bookmarkorder) {
        if (cache == null ||
            bookmarkorder.length() == 0) {
            return;
        }

        // For example, "B1,B7,B3" yields three rows in that order if all three ids exist.
        String[] ids = bookmarkorder.split(",");

        mCache = cache;
        synchronized(mItems) {
            GroupDataCache.replaceInstance(GroupDataCache.SEARCH, cache);
            mItems.clear();

            for (String id : ids) {
                Bookmark bItem = cache.getBookmarkById(id);
                if (bItem != null) {
                    mItems.add(bItem);
                    Channel ch = cache.getChannelById(bItem.getChannelId());
                    if (ch != null) {
                        // A color of -1 means none is known yet.
                        int color = GroupDataCache.resolveChannelColor(ch.getId());
                        if (color == -1) {
                            Bookmark b = cache.getBookmarkById(ch.getBookmarkId());
                            if (b != null) {
                                // Falls back to the color of the catalog's top-level genre. The
                                // path's first segment, for example "Sports" from "Sports/Soccer",
                                // is matched by title against the catalog's root children; a path
                                // with no slash keeps -1.
                                String path = b.getFullFolderPath(cache);
                                int index = path.indexOf('/');
                                if (index != -1) {
                                    String title = path.substring(0, index);
                                    ArrayList<Bookmark> bookmarks = GroupDataCache.getCatalog().getChildBookmarks("G000");
                                    for (Bookmark bm : bookmarks) {
                                        if (bm.getTitle().equals(title)) {
                                            color = bm.getColor();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // The color, whether -1 or found, is stored on both the bookmark and the
                        // channel so getView can reuse it.
                        bItem.setColor(color);
                        ch.setColor(color);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Rebuilds the list in three stages: it chooses rows by cache kind and folder, stamps each
     * channel with a color, cache index and display index, then sorts; action rows are added after
     * the sort. A null cache only clears the list and stores the arguments, so bookmarkid may be
     * null in that case. mCache is set before the sort because the comparator reads it.
     */
    public void updateAvailableItems(GroupDataCache cache, String bookmarkid) {
        clear();
        mBookmarkId = bookmarkid;
        mCache = cache;
        synchronized(mItems) {
            if (cache != null) {
                // Featured cache: one row per channel in the cache, taken through its bookmark,
                // with no filtering.
                if (cache.isFeatured()) {
                    ArrayList<Channel> smrtChannels = cache.getChannelList();
                    for (int i=0,c=smrtChannels.size();i<c;i++) {
                        String id = smrtChannels.get(i).getBookmarkId();
                        Bookmark bItem = cache.getBookmarkById(id);
                        if (bItem != null) {
                            mItems.add(bItem);
                        }
                    }

                } else if (bookmarkid.equals("G000")) {
                    // Top level: every non-search channel, skipping saved ones unless
                    // mIncludeSaved is set.
                    ArrayList<Channel> smrtChannels = cache.getChannelList();
                    for (int i=0,c=smrtChannels.size();i<c;i++) {
                        Channel ch = smrtChannels.get(i);
                        if (!ch.isSearch() &&
                            (!ch.isSaved() ||
                              mIncludeSaved)) {
                            String id = ch.getBookmarkId();
                            Bookmark bItem = cache.getBookmarkById(id);
                            if (bItem != null) {
                                if (ch.isSaved()) {
                                    // Saved channels are shown in a fixed gray, which overrides
                                    // any genre color.
                                    bItem.parseColor("929292");
                                }
                                mItems.add(bItem);
                            }
                        }
                    }

                } else {
                    // Any other folder: its direct child bookmarks, folders and channels alike.
                    ArrayList<Bookmark> bookmarks = cache.getChildBookmarks(bookmarkid);
                    for(Bookmark bItem : bookmarks) {
                        boolean bInclude = true;
                        if (mPrivateOnly) {
                            // Folder bookmarks have an empty channel id and always stay; a channel
                            // missing from the cache also stays.
                            if (bItem.getChannelId().length() > 0) {
                                Channel c = cache.getChannelById(bItem.getChannelId());
                                if (c != null && c.isPublic()) {
                                    bInclude = false;
                                }
                            }
                        }

                        if (bInclude) {
                            mItems.add(bItem);
                        }
                    }
                }

                // Every row is a Bookmark at this point, because the list was cleared and the
                // branches above add only bookmarks; action rows come later.
                for (Object item : mItems) {
                    Bookmark bItem = (Bookmark)item;
                    int displayindex = 0;
                    // Fixed indices place the saved folder and the social channels after the genre
                    // rows, in this order: Facebook 997, Twitter 998, saved 999. They sort after
                    // any channel whose genre index is smaller.
                    if (bItem.getId().equals("GSAVED")) {
                        displayindex = 999;
                    } else if (bItem.hasAttribute(Group.Attributes.Facebook)) {
                        displayindex = 997;
                    } else if (bItem.hasAttribute(Group.Attributes.Twitter)) {
                        displayindex = 998;
                    } else {
                        // Other rows take the genre index of their top-level ancestor's title.
                        Bookmark root = cache.getTopParentBookmark(bItem.getId());
                        if (root != null) {
                            displayindex = Channel.getGenreIndexFromPath(root.getTitle());
                        }
                    }

                    Channel ch = cache.getChannelById(bItem.getChannelId());
                    if (ch != null) {
                        int color = ch.getColor();
                        if (color == -1) {
                            ch.setColor(cache.getChannelColor(ch));
                        }

                        // Still no color in the my-channels cache: take it from the main cache
                        if (ch.getColor() == -1 && cache.getCacheType() == GroupDataCache.MYCREATIONS) {
                            // The main instance's channel gets its color computed and kept first,
                            // so later lookups there also see it.
                            GroupDataCache gCache = GroupDataCache.getInstance();
                            Channel c = gCache.getChannelById(ch.getId());
                            if (c != null) {
                                if (c.getColor() == -1) {
                                    c.setColor(gCache.getChannelColor(c));
                                }
                                ch.setColor(c.getColor());
                            }
                        }

                        // Both indices are read later; the display index drives SortBookmarks.
                        ch.setCacheIndex(cache.getCacheType());
                        ch.setDisplayIndex(displayindex);
                        // The bookmark mirrors the channel's final color, which may still be -1.
                        bItem.setColor(ch.getColor());
                    }
                }

                // Only the bookmarks collected above are sorted; see SortBookmarks.
                Collections.sort(mItems, new SortBookmarks());
            }
        }

        // Runs outside the list lock, since addCreateChannelItem takes the lock itself. Inside a
        // folder, a create row is added when the folder is a channel container without the
        // Services attribute, or else when the cache is public or my productions; at the top
        // level, only in my productions. At most one row is added.
        if (cache != null) {
            if (!bookmarkid.equals("G000")) {
                Bookmark bItem = cache.getBookmarkById(bookmarkid);
                if (bItem != null && !bItem.hasAttribute(Group.Attributes.Services) && cache.isChannelContainer(bItem)) {
                    addCreateChannelItem();

                } else if (cache.isPublic() || cache.isMyProductions()) {
                    addCreateChannelItem();
                }

            } else {
                if (cache.isMyProductions()) {
                    addCreateChannelItem();
                }
            }
        }
    }

    /**
     * Linear search by bookmark id; returns -1 when no bookmark row matches, including when the
     * list holds only channels or action rows.
     */
    public int getItemPosition(String bookmarkid) {
        for (int i=0,c=mItems.size();i<c;i++) {
            Object item = getItem(i);
            if (item instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)item;
                if (bookmark.getId().equals(bookmarkid)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Matches bookmark rows by their channel id and channel rows by their own id. A miss returns
     * 0, the same value as a match on the first row.
     */
    public int getItemPositionFromChannelId(String id) {
        for (int i=0,c=mItems.size();i<c;i++) {
            Object item = getItem(i);
            if (item instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)item;
                if (bookmark.getChannelId().equals(id)) {
                    return i;
                }
            } else if (item instanceof Channel) {
            	  Channel channel = (Channel)item;
                if (channel.getId().equals(id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Appends to the end, after any sorted rows, and does nothing unless mAllowListActionItems is
     * set. Observers are not notified.
     */
    public void addCreateChannelItem() {
        synchronized(mItems) {
            if (mAllowListActionItems) {
                ListActionItem createCh = new ListActionItem(null, ACTION_CREATE_CH, Configuration.getApplicationContext().getString(R.string.create_channel), -1);
                mItems.add(createCh);
            }
        }
    }

    public void addClearHistoryItem() {
        synchronized(mItems) {
            if (mAllowListActionItems) {
                ListActionItem createCh = new ListActionItem(null, ACTION_CLEAR_HISTORY, Configuration.getApplicationContext().getString(R.string.clear_history), -1);
                mItems.add(createCh);
            }
        }
    }

    /**
     * Inserts a back row at the top, titled with the current folder's title; nothing is added if
     * the folder is not in mCache.
     */
    public void addReturnItem() {
        synchronized(mItems) {
            Bookmark parent = mCache.getBookmarkById(mBookmarkId);
            if (parent != null) {
                mItems.add(0, new Bookmark(RETURN, parent.getTitle(), ""));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes whatever row is at index 0, so it belongs after an addReturnItem call that actually
     * added a row.
     */
    public void removeReturnItem() {
        synchronized(mItems) {
            mItems.remove(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify observers; updateAvailableItems calls this first.
     */
    public void clear() {
        synchronized(mItems) {
            mItems.clear();
        }
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * No row is enabled as a list item, so list clicks do nothing; taps reach the overlay and info
     * button listeners that getView attaches.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        synchronized(mItems) {
            return mItems.size();
        }
    }

    /**
     * An out-of-range position yields null instead of throwing, and getView then returns null.
     */
    @Override
    public Object getItem(int position) {
        synchronized(mItems) {
            if (position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            } else {
                return null;
            }
        }
    }

    /**
     * The position serves as the id, so ids are not stable across refills.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row. Bookmarks with a channel id and Channel items use the channel layout (id
     * pane1), bookmarks without one use the folder layout (pane2), and action items use the button
     * layout. A recycled view is reused only when its id matches that layout. Unknown item types
     * yield null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        ListView lvParent = (ListView)parent;

        View newView = null;
        
        boolean isChannel = false;
        
        if (item instanceof Bookmark) {
            Bookmark bItem = (Bookmark)item;
            TextView tv;

            // A non-empty channel id is what makes a bookmark a channel row.
            if (bItem.getChannelId().length() > 0) {
                isChannel = true;
                if (convertView != null && convertView.getId() == R.id.pane1) {
                    newView = convertView;

                } else {
                    newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_channel, null);
                    // The id tags the view so a later recycle can tell which layout it holds.
                    newView.setId(R.id.pane1);
                    setLayoutParams(parent.getContext(),newView);
                }

            } else {
                if (convertView != null && convertView.getId() == R.id.pane2) {
                    newView = convertView;

                } else {
                    newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_folder, null);
                    newView.setId(R.id.pane2);

                    // Font and size are set only at inflation; a recycled folder view keeps them.
                    tv = (TextView)newView.findViewById(R.id.channel_name);
                    tv.setTypeface(Configuration.getHelveticaCondensedFont());
                    tv.setTextSize(getFolderTextSize());
                }
            }

            // The title is set on every call, for new and recycled views alike.
            tv = (TextView)newView.findViewById(R.id.channel_name);
  		  	tv.setText(bItem.getTitle());


            GatewayChannelOverlay overlay = (GatewayChannelOverlay)newView.findViewById(R.id.overlay);
            if (overlay != null) {
                int color = -1;
                // With subscribing enabled, the bookmark's stored color wins, and a channel
                // bookmark without one takes the global channel color, which is cached on the
                // bookmark for the next draw. Otherwise only channel containers in mCache are
                // colored.
                if (mSubscribeEnabled) {
                    color = bItem.getColor();
                    if (color == -1 &&
                        bItem.getChannelId().length() != 0) {
                        color = GroupDataCache.resolveChannelColor(bItem.getChannelId());
                        bItem.setColor(color);
                    }
                } else {
                    if (mCache.isChannelContainer(bItem)) {
                        color = mCache.getChannelColor(bItem);
                    }
                }

                // If not specified, set color to dark gray to avoid pure white
                if (color == -1) {
                    color = Color.rgb(68,68,68);
                }

                // The row shows as selected when it is the ListView's checked position.
                boolean isSelected = lvParent.getCheckedItemPosition() == position;
                
                overlay.setSelected(isSelected);
                // The bookmark travels as the tag so the shared click listener can tell which row
                // was tapped.
                overlay.setTag(bItem);
                overlay.setChannelColor(color);
                overlay.setOnClickListener(mOnClickListener);
                overlay.invalidate();
            }
            
		      LinearLayout lLayout = (LinearLayout)newView.findViewById(R.id.channel_content);

		      // The back row gets a back-arrow image placed before its other content.
		      if (lLayout != null && bItem.getId().equals(RETURN)) {
		          ImageView returnImage = new ImageView(parent.getContext());
		          returnImage.setImageDrawable(Utils.getDrawable(parent.getContext(), gateway_ic_back));
		          lLayout.addView(returnImage, 0);
		      }

            if (isChannel) {
            	  ImageView iv = (ImageView)newView.findViewById(R.id.subscribed);
            	  // The info button carries the bookmark as its tag for mOnClickInfo.
            	  iv.setImageResource(R.drawable.ch_info);
             	  iv.setOnClickListener(mOnClickInfo);
             	  iv.setTag(bItem);
                
              	  Channel channel = mCache.getChannelById(bItem.getChannelId());
                
              	  if(channel != null){
              		  tv = (TextView)newView.findViewById(R.id.rating);
              		  
              		  // Counts of 0 and 1 have their own strings; above that, the count fills the
              		  // ch_rating format string, for example 12.
              		  final int ratingCount = channel.getRatingCount();
              		  if (ratingCount == 0) {
              			  tv.setText(R.string.ch_no_ratings);
              		  } else if (ratingCount == 1) {
              			  tv.setText(R.string.ch_one_rating);
              		  } else {
              			  
              			  String rating = parent.getContext().getString(R.string.ch_rating);
              			  tv.setText(String.format(rating, ratingCount));
              		  }
              		  
              		  // The average is truncated, so 3.7 fills stars 1 to 3 and leaves 4 and 5
              		  // empty; an average of 0 or below leaves all five empty.
              		  int rating = (int)channel.getAvgRating();
              		  int[] starids = new int[]{R.id.star_1,R.id.star_2,R.id.star_3,R.id.star_4,R.id.star_5};
              		  for (int i = 0; i < 5; i++) {
              			  if (rating > i) {
              				  ((ImageView)newView.findViewById(starids[i])).setImageResource(R.drawable.star);
              			  } else {
              				  ((ImageView)newView.findViewById(starids[i])).setImageResource(R.drawable.star_empty);
              			  }
              		  }
              	  		  
              	  }
              	
  				boolean isT1 = false;
				if (channel != null)
					isT1 = channel.isTier1();
  				
              	 Drawable d;
              	  // Subscription is checked in the main cache, not in mCache. Subscribed tier-1
              	  // rows get fav_t1, other subscribed rows get fav, unsubscribed tier-1 rows get
              	  // t1, and the rest get groove; a row with no channel in mCache counts as not
              	  // tier 1.
              	  if(GroupDataCache.getInstance().channelIsSubscribed(bItem.getChannelId())){
              		  if(isT1){
              			  d = parent.getContext().getResources().getDrawable(R.drawable.fav_t1);
              		  }else{
              			  d = parent.getContext().getResources().getDrawable(R.drawable.fav);
              		  }
              	  }else{
              		  if(isT1){
              			  d = parent.getContext().getResources().getDrawable(R.drawable.t1);
              		  }else{
              			  d = parent.getContext().getResources().getDrawable(R.drawable.groove);
              		  }
              	  }
              	  
              	  View v = newView.findViewById(R.id.rating_container);
              	  // A background drawable may bring its own padding; the next line keeps the left
              	  // padding and zeroes the rest.
              	  v.setBackgroundDrawable(d);
              	  v.setPadding(v.getPaddingLeft(), 0, 0, 0);
            }	
            newView.setVisibility(View.VISIBLE);

        } else if (item instanceof Channel) {
            // Channel rows follow the bookmark channel path, but their color comes only from the
            // channel or the global channel colors, and no mCache lookup is made.
            Channel cItem = (Channel)item;

            if (convertView != null && convertView.getId() == R.id.pane1) {
  			  newView = convertView;

		    } else {
  			  newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_channel, null);
  			  newView.setId(R.id.pane1);
  			  setLayoutParams(parent.getContext(),newView);
		    }
            
            TextView tv = (TextView)newView.findViewById(R.id.channel_name);
  		  	tv.setText(cItem.getTitle());
  		  	
  		  	GatewayChannelOverlay overlay = (GatewayChannelOverlay)newView.findViewById(R.id.overlay);
            if (overlay != null) {
            	
            	int color = cItem.getColor();
            	if (color == -1) {
            		color = GroupDataCache.resolveChannelColor(cItem.getId());
            		cItem.setColor(color);
            	}
            	
                // If not specified, set color to dark gray to avoid pure white
                if (color == -1) {
                    color = Color.rgb(68,68,68);
                }

                boolean isSelected = lvParent.getCheckedItemPosition() == position;
                
                overlay.setSelected(isSelected);
                overlay.setTag(cItem);
                overlay.setChannelColor(color);
                overlay.invalidate();
                overlay.setOnClickListener(mOnClickListener);
            }
            ImageView iv = (ImageView)newView.findViewById(R.id.subscribed);
            iv.setImageResource(R.drawable.ch_info);
            iv.setOnClickListener(mOnClickInfo);
            iv.setTag(cItem);
          
            tv = (TextView)newView.findViewById(R.id.rating);
            final int ratingCount = cItem.getRatingCount();

            if (ratingCount == 0) {
                tv.setText(R.string.ch_no_ratings);
            } else if (ratingCount == 1) {
                tv.setText(R.string.ch_one_rating);
            } else {
                String rating = parent.getContext().getString(R.string.ch_rating);
                tv.setText(String.format(rating, ratingCount));
            }

            int rating = (int)cItem.getAvgRating();
            int[] starids = new int[]{R.id.star_1,R.id.star_2,R.id.star_3,R.id.star_4,R.id.star_5};
            for (int i = 0; i < 5; i++) {
                if (rating > i) {
                    ((ImageView)newView.findViewById(starids[i])).setImageResource(R.drawable.star);
                } else {
                    ((ImageView)newView.findViewById(starids[i])).setImageResource(R.drawable.star_empty);
                }
            }

            boolean isT1 = cItem.isTier1();

            Drawable d;
            if (GroupDataCache.getInstance().channelIsSubscribed(cItem.getId())) {
                if (isT1) {
                    d = parent.getContext().getResources().getDrawable(R.drawable.fav_t1);
                } else {
                    d = parent.getContext().getResources().getDrawable(R.drawable.fav);
                }
            } else {
                if (isT1) {
                    d = parent.getContext().getResources().getDrawable(R.drawable.t1);
                } else {
                    d = parent.getContext().getResources().getDrawable(R.drawable.groove);
                }
            }

            View v = newView.findViewById(R.id.rating_container);
            v.setBackgroundDrawable(d);
            v.setPadding(v.getPaddingLeft(), 0, 0, 0);
            newView.setVisibility(View.VISIBLE);


        } else if (item instanceof ListActionItem) {
            // Both action kinds use the button layout in the same dark gray; text, font and click
            // handler are set only when the view is inflated.
            ListActionItem aItem = (ListActionItem)item;
            if (aItem.Id.equals(ACTION_CREATE_CH)) {
        	  	if (convertView != null &&
        	  		convertView.getId() == R.id.gateway_button) {
        	  		
        	  		newView = convertView;
        	  		
        	  	} else {
	      	    	newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_button, null);
	      	    	GatewayChannelOverlay overlay = (GatewayChannelOverlay)newView.findViewById(R.id.overlay);
	      	    	if (overlay != null) {
	      	    		overlay.setChannelColor(Color.rgb(68,68,68));
	            		overlay.setOnClickListener(mOnClickCreateCh);
	      	    	}

	      	    	TextView tv = (TextView)newView.findViewById(R.id.text);
	      	    	tv.setTypeface(Configuration.getHelveticaCondensedFont());
	      	    	tv.setTextSize(getFolderTextSize());
	      	    	tv.setText(parent.getContext().getString(R.string.create_channel));
        	  	}
            	
            } else if (aItem.Id.equals(ACTION_CLEAR_HISTORY)) {
            	
        	  	if (convertView != null &&
        	  		convertView.getId() == R.id.gateway_button) {
        	  		
        	  		newView = convertView;
        	  		
        	  	} else {
	      	    	newView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_button, null);
	      	    	GatewayChannelOverlay overlay = (GatewayChannelOverlay)newView.findViewById(R.id.overlay);
	      	    	overlay.setChannelColor(Color.rgb(68,68,68));
	      	    	overlay.setOnClickListener(mOnClickClearHistory);

	      	    	TextView tv = (TextView)newView.findViewById(R.id.text);
	      	    	tv.setTypeface(Configuration.getHelveticaCondensedFont());
	      	    	tv.setTextSize(getFolderTextSize());
	      	    	tv.setText(parent.getContext().getString(R.string.clear_history));
        	  	}
            }
        }

        // Applies the adapter's side padding to every built row, replacing the layout's own
        // padding; top and bottom become 0.
        if (newView != null) {
		      newView.setPadding(mLeftPadding, 0, mRightPadding, 0);
        }

        return newView;
    }

    /**
     * Anonymous users get the profile prompt first; mProfileListener opens channel creation once
     * they log in.
     */
    View.OnClickListener mOnClickCreateCh = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserCache.getInstance().getCurrentUser().isAnonymous()) {
                //USER NOT LOGGED IN
                GatewayProfile.showProfilePrompt(v, mProfileListener);
            } else {
                showChannelCreate();
            }
        }
    };

    /**
     * Clears the saved history and empties the list. With a null cache, updateAvailableItems only
     * clears the list and sets mCache and mBookmarkId to null; observers are then told.
     */
    View.OnClickListener mOnClickClearHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AppSettings.getInstance().setRecentlyViewed("");
            updateAvailableItems(null, null);
            notifyDataSetChanged();
        }
    };
    
    /**
     * Resolves the channel for the tapped info button and hands it to the activity callback, which
     * setActivityCallback must have set. A bookmark tag is looked up in mCache; for a search cache
     * the channel gets cache index -1, for any other cache its own type. The channel passed on is
     * null if the lookup fails.
     */
    View.OnClickListener mOnClickInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object item = v.getTag();
            Channel channel = null;
           
            if (item instanceof Bookmark) {
                 Bookmark bookmark = (Bookmark)item;
                
                if (mCache != null) {
                    channel = mCache.getChannelById(bookmark.getChannelId());
                    if (channel != null) {
  
                        if (mCache.getCacheType() == GroupDataCache.SEARCH) {
                            channel.setCacheIndex(-1);
                        } else {
                            channel.setCacheIndex(mCache.getCacheType());
                        }
                    } 

                }

            } else if (item instanceof Channel) {
                 channel = (Channel)item; 
            }
 
            mActivityCallback.showChannelInfo(channel);
        }
    };

    GatewayProfile.ProfileLoginListener mProfileListener = new GatewayProfile.ProfileLoginListener() {
        @Override
        public void onLoggedIn() {
            // Home is refreshed before the create dialog opens.
            Home.refresh(false, false);
            showChannelCreate();
        }

        // A failed login does nothing.
        @Override
        public void onLoginFailed() {
        }

    };

    /**
     * Starts the dialog activity with the create-channel controller and layout as extras. Without
     * an activity context it uses the application context, which Android requires to start the
     * activity in a new task.
     */
    void showChannelCreate() {
        Intent intent = Home.getDialogIntent();

        Context context = Configuration.getActivityContext();
        if (context == null) {
            context = Configuration.getApplicationContext();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra( "ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
        intent.putExtra( "LAYOUT_ID", R.layout.gateway_create_channel);

        // GENRE: for a public cache, the current folder is mapped by its full path to the
        // catalog's bookmark id; otherwise the current id is sent, unless it is the top level
        // "G000", which sends no genre.
        if (mCache != null && mCache.isPublic()) {
            Bookmark bookmark = mCache.getBookmarkById(mBookmarkId);
            if (bookmark != null) {
                String path = bookmark.getFullFolderPath(mCache);
                String bookmarkid = GroupDataCache.getCatalog().getBookmarkIdFromPath(path);
                intent.putExtra("GENRE", bookmarkid);
            }
        } else if (!mBookmarkId.equals("G000")) {
            intent.putExtra("GENRE", mBookmarkId);
        }

        context.startActivity(intent);
    }

    /**
     * Casts both arguments to Bookmark, so it holds only while the list contains bookmarks; this
     * is why action rows are appended after sorting.
     */
    class SortBookmarks implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
            Bookmark b1 = (Bookmark) object1;
            Bookmark b2 = (Bookmark) object2;
            if (b1 != null && b2 != null) {
                Channel ch1 = mCache.getChannelById(b1.getChannelId());
                Channel ch2 = mCache.getChannelById(b2.getChannelId());
                if (ch1 != null && ch2 != null) {
                    // Sorts by ascending display index, then by channel title. A bookmark with no
                    // channel in mCache sorts before one with a channel, and two such compare as
                    // equal.
                    return (ch1.getDisplayIndex() > ch2.getDisplayIndex() ? 1 : (ch1.getDisplayIndex() < ch2.getDisplayIndex() ? -1 : ch1.getTitle().compareTo(ch2.getTitle())));
                } else if (ch1 != null || ch2 != null) {
                    return ch1 == null ? -1 : 1;
                }
            }
            return 0;
        }
    }
    
  /**
   * Styles a freshly inflated channel row for the device class. The branches are tried in order:
   * extra large, medium phone, large at medium density, then everything else. The first three use
   * their numbers directly; the last passes them through Utils.getDIP.
   */
  private void setLayoutParams(Context context,View newView) {
	  //init title
	  TextView tv = (TextView)newView.findViewById(R.id.channel_name);
	  tv.setTypeface(Configuration.getHelveticaCondensedFont());
      tv.setTextSize(getChannelTextSize());
      
	  GatewayChannelOverlay overlay = (GatewayChannelOverlay)newView.findViewById(R.id.overlay);
	  if(mIsXLargeDevice){
 			overlay.setHeight(82);
 			tv.setPadding(20, 8, 10, 5);
 	  }else if (mIsMediumPhone) { 
      		// Medium phones get a smaller info button shifted up, and a shorter rating strip with
      		// 12 by 12 stars.
      		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)newView.findViewById(R.id.subscribed).getLayoutParams();
      		params.width = 30;
      		params.height = 30;
      		params.topMargin = -5;
      		
      		overlay.setHeight(62);
      		tv.setPadding(20, 8, 10, 5);
      		
      		newView.findViewById(R.id.rating_container).getLayoutParams().height = 20;
  			newView.findViewById(R.id.star_1).getLayoutParams().width = 12;
  			newView.findViewById(R.id.star_1).getLayoutParams().height = 12;
  			newView.findViewById(R.id.star_2).getLayoutParams().width = 12;
  			newView.findViewById(R.id.star_2).getLayoutParams().height = 12;
  			newView.findViewById(R.id.star_3).getLayoutParams().width = 12;
  			newView.findViewById(R.id.star_3).getLayoutParams().height = 12;
  			newView.findViewById(R.id.star_4).getLayoutParams().width = 12;
  			newView.findViewById(R.id.star_4).getLayoutParams().height = 12;
  			newView.findViewById(R.id.star_5).getLayoutParams().width = 12;
  			newView.findViewById(R.id.star_5).getLayoutParams().height = 12;
  			
      }else if (mIsLargeDevice && mIsMediumDensity) {
      		overlay.setHeight(85);
      		tv.setPadding(20, 8, 10, 5);
      		
      }else {
      		overlay.setHeight(Utils.getDIP(56));
      		tv.setPadding(Utils.getDIP(13), Utils.getDIP(5), Utils.getDIP(7), Utils.getDIP(3));	
      		// Extra-high-density phones that are not tablets shrink the info button and stars the
      		// same way, with sizes passed through Utils.getDIP.
      		if(!mIsTabletDevice && mIsXHighDensity){
      			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)newView.findViewById(R.id.subscribed).getLayoutParams();
	      		params.width = Utils.getDIP(26);
	      		params.height = Utils.getDIP(26);
	      		params.topMargin = -7;
      			
	      		newView.findViewById(R.id.rating_container).getLayoutParams().height = Utils.getDIP(19);
	  			newView.findViewById(R.id.star_1).getLayoutParams().width = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_1).getLayoutParams().height = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_2).getLayoutParams().width = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_2).getLayoutParams().height = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_3).getLayoutParams().width = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_3).getLayoutParams().height = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_4).getLayoutParams().width = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_4).getLayoutParams().height = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_5).getLayoutParams().width = Utils.getDIP(10);
	  			newView.findViewById(R.id.star_5).getLayoutParams().height = Utils.getDIP(10);
      		}
      }
      
  }
  
  /**
   * Returns 22 for a large device at medium density or an extra large device, else 18. Large is
   * tested first, so a device flagged both large and extra large at another density gets 18.
   */
  private float getFolderTextSize(){
	  float textSize = 18;
	  if(mIsLargeDevice){
    		if(mIsMediumDensity){
    			textSize = 22;
    		}else{
    			textSize = 18;
    		}
    	}else if(mIsXLargeDevice){
    		textSize = 22;
    	}else{
    		textSize = 18;
    	}
	  return textSize;
  }
  
/**
 * Same rule as getFolderTextSize but with 16 as the smaller size; for example, an extra large
 * device gets 22 and a normal phone gets 16.
 */
private float getChannelTextSize(){
	  float textSize = 16;
	  if(mIsLargeDevice){
    		if(mIsMediumDensity){
    			textSize = 22;
    		}else{
    			textSize = 16;
    		}
    	}else if(mIsXLargeDevice){
    		textSize = 22;
    	}else{
    		textSize = 16;
    	}
	  return textSize;
  }
}
