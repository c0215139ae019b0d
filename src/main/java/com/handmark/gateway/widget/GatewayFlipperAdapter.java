/*
 * Groups the channels of a GroupDataCache into pages and renders each page as one list item; a
 * page holds two to four panes depending on orientation and screen size. When the cache is null or
 * holds the user's own productions, a pseudo-channel for creating a channel is added.
 * updateAvailableItems builds mItems as LayoutContainer pages. getView first clears the pane views
 * with clearPane, which also creates and tags each pane's ViewHolder, then fills them with
 * layoutPane. Pane taps open the channel viewer, while tab taps and quick-action buttons call the
 * ActivityControllerCallback. Channel images load asynchronously through PaneImageCallback, with a
 * genre drawable as fallback.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.ActivityControllerCallback;
import com.handmark.gateway.ChannelViewer;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.GatewayProfile;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.quickaction.QuickActionPopover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GatewayFlipperAdapter extends BaseItemsAdapter
{
    /**
     * Genre display indices that layoutPane maps to category drawables; any other index gets no
     * genre image.
     */
    private static final int LOCAL = 1;
    private static final int ONCAMPUS = 2;
    private static final int SPORTS = 3;
    private static final int NEWS = 4;
    private static final int ENTERTAINMENT = 6;
    private static final int HUMOR = 8;
    private static final int LIFE = 9;
    private static final int MISC = 11;

    /**
     * Target size for scaled channel images, shared by every adapter instance and recomputed by
     * each constructor; PaneImageCallback.getScaledRect returns it.
     */
    private static Rect rcPane;

    private GroupDataCache mCache = null;
    private ActivityControllerCallback mActivityCallback = null;
    /**
     * Screen traits are read once when the adapter is built and these fields are never reassigned,
     * so the page size and margins follow the configuration at construction time.
     */
    private boolean mIsLargeDevice = Configuration.isLargeLayout();
    private boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    private boolean mIsMediumPhone = Configuration.isMediumPhone();
    private boolean mIsPortrait = Configuration.isPortrait();
    private boolean mIsMediumDensity = Configuration.isMediumDensity();
    /**
     * Margin applied to each pane image by clearPane; layoutPane sets it to 0 for the create entry
     * only.
     */
    private int mImageMargin = 0;
        
    /**
     * Orders channels by ascending display index and breaks ties by title with String.compareTo.
     * For example, indices 4 and 1 put the index-1 channel first, and two channels at index 3
     * titled Alpha and Beta come out Alpha then Beta.
     */
    class SortPosition implements Comparator<Channel>
    {
        public int compare(Channel arg0, Channel arg1) 
        { 
            return arg0.getDisplayIndex() > arg1.getDisplayIndex()
                ? 1 : (arg0.getDisplayIndex() < arg1.getDisplayIndex() 
                    ? -1 : arg0.getTitle().compareTo( arg1.getTitle() ) ); 
        }
    }

    public GatewayFlipperAdapter(GroupDataCache cache)
    {
        super(null);
        this.mCache = cache;
        rcPane = ImageFactory.getRectSizeForPane(0, 0);

        // x-large is tested before large, so a device reporting both gets the x-large margin;
        // medium phones get their own value and all others the default.
        if (mIsXLargeDevice)
            mImageMargin = 50;
        else if (mIsLargeDevice)
            mImageMargin = 56;
        else if (mIsMediumPhone)       
            mImageMargin = 38;
        else
            mImageMargin = 56;

        updateAvailableItems(false);
        initHandler();
    }

    /**
     * Only swaps the cache; the pages do not change until updateAvailableItems is called again.
     */
    public void setCache(GroupDataCache cache)
    {
        this.mCache = cache;
    }
    
    public void setActivityCallback(ActivityControllerCallback callback)
    {
        mActivityCallback = callback;
    }
   
    /**
     * Collects IDs across every page in page order; the result can be empty but is never null.
     */
    public ArrayList<String> getChannelIdUpdateList()
    {
        ArrayList<String> channels = new ArrayList<String>();
        
        int count = mItems.size();
        for (int i = 0; i < count; i++)
        {
            LayoutContainer container = (LayoutContainer)mItems.get(i);
            for (Channel c : container.mItems)
            {
                // don't update saved or custom channels.
                if (!c.isSaved() && !c.isCustom())
                    channels.add(c.getId());                
            }
        }
        
        return channels;
    }

    /**
     * Returns the page index, not the channel's flat position. With two panes per page, the
     * channel at flat position 3 lies on page 1.
     */
    public int getItemPositionFromChannelId( String id )	// find the item # for this channel ID
    {
    	int i;

        int count = mItems.size();
        for (i = 0; i < count; i++)
        {
            LayoutContainer container = (LayoutContainer)mItems.get(i);
            for (Channel c : container.mItems)
            {
            	if ( c.getId().equals( id ) )
            		return( i );
            }
        }
    	return( 0 );	// if not found, return 0
    }
    
    /**
     * Rebuilds mItems from scratch. Each channel of mCache is replaced by the instance held by
     * GroupDataCache.getInstance(), so the display index and color changes below land on those
     * shared objects. Search channels, and channels the shared cache lacks, are left out.
     */
    public void updateAvailableItems(boolean bRefreshData) 
    { 
        LayoutContainer curLayout = new LayoutContainer();
        mItems.clear(); 
        ArrayList<Channel> temp = new ArrayList<Channel>();        

        GroupDataCache gCache = GroupDataCache.getInstance();
        if (null != mCache) 
        {            
            ArrayList<Channel> channels = mCache.getChannelList();
            int count = channels.size();
            for (int i = 0; i < count; i++)
            {
                Channel cTemp = channels.get(i);
                // Only logs the bookmark folder path; it has no effect on the pages.
                if (Diagnostics.getInstance().isEnabled(4))
                {
                	Bookmark bookmark = mCache.getBookmarkById( cTemp.getBookmarkId() );
                	if ( bookmark != null )
                		Diagnostics.d( "BaseItemsAdapter", "channel path=" + bookmark.getFullFolderPath( mCache ) );          	
                }
                Channel ch = gCache.getChannelById( cTemp.getId() );
                
                // A channel missing from the shared cache is logged and skipped.
                if (null == ch)
                {
                    Diagnostics.e("BaseItemsAdapter", "failed to find channel=" + cTemp.getId());
                    continue;
                }
            	if ( ch.isSearch() )
            				continue;
                
                // Fixed high indices push these channels behind lower-indexed ones after sorting,
                // in the order Facebook (997), Twitter (998), saved (999). A saved channel also
                // gets a fixed color.
                if (ch.isSaved())
                {
                    ch.parseColor("929292");
                    ch.setDisplayIndex(999);
                }
                else if (ch.hasAttribute(Group.Attributes.Facebook))
                    ch.setDisplayIndex(997);
                else if (ch.hasAttribute(Group.Attributes.Twitter))
                    ch.setDisplayIndex(998);
                else if (ch.getDisplayIndex() == 0)
                {
                    // An index of 0 counts as unset. The genre index is derived from the title of
                    // the channel's top-level bookmark, and that bookmark's color is used when the
                    // channel has none. Without a root bookmark, the index stays 0.
                    Bookmark root = gCache.getTopParentBookmark( ch.getBookmarkId() );
                    if (null != root)
                    {
                        int displayindex = Channel.getGenreIndexFromPath( root.getTitle() );
                        ch.setDisplayIndex( displayindex );
                        if (ch.getColor() == -1)
                            ch.setColor(root.getColor());
                    }                    
                }

                // -1 marks a color as unset; the shared cache supplies one, so each kept channel
                // has a color before sorting.
                if (ch.getColor() == -1)
                    ch.setColor(gCache.getChannelColor(ch));
                temp.add(ch);
            }
        }
        
        // Sorting happens before the create entry is inserted, so that entry stays at position 0,
        // the first pane of the first page.
        Collections.sort( temp, new SortPosition() );
        
        // With no cache, the list holds only the create entry, giving a single one-pane page.
        if (mCache == null || mCache.isMyProductions())
        {
            // The pseudo-channel is recognised by its ID CREATE in layoutPane and the click
            // handlers. They give it its own image, hide its name and channel overlay, and drop
            // its long-press menu.
            Channel ch = new Channel();
            ch.setId("CREATE");
            ch.parseColor("3f3f3f");
            ch.setTitle(Configuration.getApplicationContext().getString(R.string.create_channel));
            temp.add(0, ch);
        }
        
        // panes per page: 2 in portrait (3 on x-large devices),
        // 3 in landscape (4 on x-large devices)
        int maxpanes = 3;
           
        // Large portrait screens get the same count as normal phones; landscape keeps 3 except on
        // x-large screens.
        if (mIsPortrait)
        {
            if (mIsXLargeDevice)                
                maxpanes = 3; 
            else if (mIsLargeDevice)
                maxpanes = 2;
            else 
                maxpanes = 2;
        } 
        else 
        {
            if (mIsXLargeDevice)
                maxpanes = 4;
        }
            
        // Fills pages in sorted order; for example, 5 channels with 2 panes per page give pages of
        // 2, 2 and 1. A full page is added at once, and the next channel starts a new container.
        for (Channel c : temp)
        {
            if (null == curLayout)
                curLayout = new LayoutContainer();
            
            curLayout.mItems.add(c);
            if (curLayout.mItems.size() == maxpanes)
            {
                mItems.add(curLayout);
                curLayout = null;
            }                    
        }
        
        // Adds the trailing partial page. If mCache is set but yields no channels and is not
        // productions, mItems stays empty.
        if (null != curLayout && curLayout.mItems.size() > 0)
            mItems.add(curLayout);                    
    } 
    
    /**
     * One page of channels, holding at most maxpanes entries.
     */
    class LayoutContainer
    {
        ArrayList<Channel> mItems = new ArrayList<Channel>();
    }
    
    /**
     * Per-pane state, stored as the pane view's tag. Handlers reach it from a child view through
     * getParent(), so the overlays must be direct children of the pane.
     */
    class ViewHolder
    {
        Channel channel;
        GatewayChannelOverlay channel_overlay;
        GatewayPaneOverlay pane_overlay;
        TextView channel_name;
        int index;        
    }
    
    /**
     * Every row is a page built from the same gateway_flipper layout, so any convertView can be
     * reused.
     */
    public int getViewTypeCount() { return 1; }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        Object mItem =  getItem(position);
        View newView = null;
        Context context = parent.getContext();

        // Items other than LayoutContainer yield a null view.
        if (mItem instanceof LayoutContainer)
        {
            LayoutContainer layoutContainer = (LayoutContainer)mItem;
            if (null != convertView)
                newView = convertView;
            else                
                newView = LayoutInflater.from(context).inflate(R.layout.gateway_flipper, null);
            
            // Every pane is cleared before filling, so a recycled view shows nothing from its
            // previous page. The first clear also creates the ViewHolder that layoutPane and the
            // click handlers read. pane4 is cleared only in landscape, the only orientation where
            // four panes can be filled.
            clearPane(newView.findViewById(R.id.pane1));
            clearPane(newView.findViewById(R.id.pane2));
            clearPane(newView.findViewById(R.id.pane3));

            if (!mIsPortrait)
                clearPane(newView.findViewById(R.id.pane4));
            
            int index = 0;
            // The loop index picks pane1 to pane4; panes beyond the page's channel count stay
            // invisible from the clear step.
            for (Object item : layoutContainer.mItems)
            {
                View pane = null;
                if (index == 0)
                    pane = (RelativeLayout)newView.findViewById(R.id.pane1);
                else if (index == 1)
                    pane = (RelativeLayout)newView.findViewById(R.id.pane2);
                else if (index == 2)
                    pane = (RelativeLayout)newView.findViewById(R.id.pane3);
                else if (index == 3)
                    pane = (RelativeLayout)newView.findViewById(R.id.pane4);

                if (null != pane)
                {
                    ViewHolder vh = (ViewHolder)pane.getTag();
                    vh.index = index;
                    vh.channel = (Channel)item;                    
                    layoutPane(pane);
                }
                index++;
            }            
        }
        return newView;
    }

    /**
     * Requires the ViewHolder created by clearPane, with its channel set. The saved channel (ID
     * FSAVED) and the create entry get fixed drawables. Other channels get Twitter, then Facebook,
     * then the genre drawable for their display index. A channel with its own image starts an
     * async load, and the genre drawable becomes the loader's fallback instead of being drawn now.
     */
    protected void layoutPane(View pane)
    {
        ViewHolder vh = (ViewHolder) pane.getTag();
            
        int resid = 0; // fallback image; cleared when the channel has its own image to load
        if (vh != null && vh.pane_overlay != null)
        {
            // Drops any bitmap left from the pane's previous channel before a new image is chosen.
            vh.pane_overlay.setImageBitmap(null);
            
            // The saved pane's channel overlay is made unclickable, unlike other channels, whose
            // overlay opens channel info.
            if ( vh.channel.getId().equals("FSAVED") ) {
                vh.channel_overlay.setOnClickListener(null);
                vh.channel_overlay.setClickable(false);
                resid = R.drawable.cat_saved;
            } else if (vh.channel.getId().equals("CREATE")) {
                // clearPane makes the name and channel overlay visible again, so hiding them here
                // does not carry over when the pane is reused.
                vh.channel_name.setVisibility(View.GONE);
                vh.channel_overlay.setVisibility(View.GONE);
                vh.pane_overlay.setImageMargin(0);
                resid = R.drawable.cat_create;
            } else {
                vh.channel_overlay.setOnClickListener(mOnClickTab);

                if (vh.channel.hasAttribute(Group.Attributes.Twitter))
                    resid = R.drawable.cat_twitter;
                else if (vh.channel.hasAttribute(Group.Attributes.Facebook))
                    resid = R.drawable.cat_facebook;
                else
                {
                    switch (vh.channel.getDisplayIndex())
                    {
                        case LOCAL:
                            resid = R.drawable.cat_local;
                            break;

                        case ONCAMPUS:
                            resid = R.drawable.cat_oncampus;
                            break;

                        case SPORTS:
                            resid = R.drawable.cat_sports;
                            break;

                        case NEWS:
                            resid = R.drawable.cat_news;
                            break;

                        case ENTERTAINMENT:
                            resid = R.drawable.cat_entertainment;
                            break;

                        case HUMOR:
                            resid = R.drawable.cat_humor;
                            break;

                        case LIFE:
                            resid = R.drawable.cat_life;
                            break;

                        case MISC:
                            resid = R.drawable.cat_misc;
                            break;

                        default:
                            break;
                    }
                }
                
                // resid is handed to PaneImageCallback and then reset, so the fallback is drawn
                // only by the callback's stub, not here.
                Enclosure image = vh.channel.getChannelImage();
                if (null != image)
                {
                    ImageLoader.displayImage( new PaneImageCallback( image, (View)vh.pane_overlay, resid), vh.pane_overlay); 
                    resid = 0;
                }
            }
            
            // Resource bitmaps are flagged not recyclable, while bitmaps from the image loader are
            // flagged recyclable in onReady.
            if (resid != 0)
            {
                try
                {
                    BitmapDrawable drawable = (BitmapDrawable)pane.getContext().getResources().getDrawable( resid );
                    if (null != drawable)
                    {
                        vh.pane_overlay.setImageBitmap( drawable.getBitmap() ); 
                        vh.pane_overlay.setAllowRecycle( false );
                    }
                }
                catch ( OutOfMemoryError e )
                {
                    // Running out of memory while loading the drawable is logged and triggers
                    // app-wide memory recovery; the pane is left without an image.
                    Diagnostics.e("BaseItemsAdapter", e);
                    GatewayApp.tryMemoryRecovery();
                }

                catch ( Exception e )
                {
                    Diagnostics.e("BaseItemsAdapter", e);
                }
            }
            // A channel still without a color gets one from mCache and keeps it, so later layouts
            // skip the lookup.
            int color = vh.channel.getColor();            
            if (color == -1 && null != mCache)
            {
                color = mCache.getChannelColor(vh.channel);
                vh.channel.setColor( color ); 
            }
            
            vh.channel_overlay.setChannelColor( color ); 

            vh.channel_name.setText( vh.channel.getTitle() );
            // Tapping the image opens the channel; long-pressing shows the quick-action menu,
            // except on the create entry.
            vh.pane_overlay.setOnClickListener( mOnClickPane );
            
            if ( vh.channel.getId().equals("CREATE") )
            {
                vh.pane_overlay.setOnLongClickListener( null );
            }
            else
            {
                vh.pane_overlay.setOnLongClickListener( mOnLongClickPane );
            }

            // Undoes the INVISIBLE set by clearPane.
            pane.setVisibility(View.VISIBLE);
        }            
    }
    
    /**
     * Hides the pane and resets the image, margin and visibility of its parts. The first call on a
     * pane builds its ViewHolder from the child views, sets the font, text size and layout rules
     * once, and stores the holder as the tag. Later calls reuse that holder. A null pane is
     * ignored.
     */
    protected void clearPane(View pane)
    {
        if (pane != null)
        {
            // clear the pane states
            pane.setVisibility(View.INVISIBLE);            
            ViewHolder vh = (ViewHolder) pane.getTag();
            if (vh == null)
            {
                vh = new ViewHolder();                
                vh.pane_overlay = (GatewayPaneOverlay) pane.findViewById(R.id.pane_overlay);            
                vh.pane_overlay.setPaneMode(2);
                vh.channel_overlay = (GatewayChannelOverlay) pane.findViewById(R.id.channel_overlay);            
                vh.channel_name = (TextView) pane.findViewById(R.id.channel_name);
                vh.channel_name.setTypeface( Configuration.getHelveticaCondensedFont());
                vh.channel_name.setTextSize( getTextSize() );
                RelativeLayout.LayoutParams params = 
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Aligning the name's top and bottom to the channel overlay keeps the title within
                // that strip.
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.channel_overlay);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.channel_overlay);
                vh.channel_name.setLayoutParams(params);
                if (mIsMediumPhone)
                    vh.channel_name.setPadding(10, 0, 10, 0);
                pane.setTag(vh);                  
            }

            vh.pane_overlay.setImageBitmap(null);
            vh.pane_overlay.setImageMargin( mImageMargin );
            vh.channel_name.setVisibility(View.VISIBLE);
            vh.channel_overlay.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * x-large screens and large medium-density screens get 22, medium phones get 16 and all others
     * get 18. A large screen that is not medium density falls through to the medium-phone test.
     */
    private float getTextSize()
    {
        float textSize = 18;
        if ( mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
            textSize = 22;
        else if (mIsMediumPhone)
            textSize = 16;
        
        return textSize;
    }
    
    /**
     * Builds a quick-action popover for the long-pressed pane image. Share is always hidden. Edit
     * shows only for the user's own channels that are not saved, Twitter or Facebook. Info is
     * hidden for saved channels. Flag shows only for other users' channels that are not saved,
     * Twitter or Facebook. Remove is hidden for the user's own and saved channels. Returns true to
     * consume the long press.
     */
    View.OnLongClickListener mOnLongClickPane = new View.OnLongClickListener() 
    {
        public boolean onLongClick(View v) 
        {                        
            if ( v == null )
            {
                Diagnostics.e("BaseItemsAdapter", "mOnLongClickPane, v == null");
                return( false );
            }
            
            // v is the pane image, whose parent pane carries the ViewHolder.
            final ViewHolder vh = (ViewHolder)((View)v.getParent()).getTag();                        
            final QuickActionPopover qa = new QuickActionPopover(v);
            final Context context = v.getContext();

            boolean bCreatedByMe = GroupDataCache.isCreatedByMe(vh.channel.getId());
            boolean isTwitterOrFacebook = 
                vh.channel.isTwitter() || vh.channel.isFacebook();
            
            View rView = LayoutInflater.from(context).inflate(R.layout.quickaction_channel, null);
            Button button = (Button) rView.findViewById(R.id.view);
            
            // Button text shrinks to 10 except on x-large or large medium-density screens, the
            // same test that getTextSize uses.
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    Intent intent = new Intent(context, ChannelViewer.class);
                    intent.putExtra("CHANNELID", vh.channel.getId());
                    intent.putExtra("BOOKMARKID", "G000");                    
                    // Unlike the pane tap, this passes a cache only for productions and otherwise
                    // sends none.
                    if (mCache.isMyProductions())
                        intent.putExtra("CACHETOUSE", GroupDataCache.MYCREATIONS);                 
                    context.startActivity(intent);
                    qa.dismiss();
                }                
            });
            
            button = (Button) rView.findViewById(R.id.share);
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            button.setVisibility(View.GONE);
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    qa.dismiss();
                }                
            });
            
            button = (Button) rView.findViewById(R.id.edit);
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            if (!bCreatedByMe || vh.channel.isSaved() || isTwitterOrFacebook)
                button.setVisibility(View.GONE);
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    Intent intent = Home.getDialogIntent();
                    intent.putExtra( "ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
                    intent.putExtra( "LAYOUT_ID", R.layout.gateway_create_channel);
                    intent.putExtra("CHANNELID", vh.channel.getId());
                    context.startActivity(intent);
                    qa.dismiss();
                }                
            });

            button = (Button) rView.findViewById(R.id.info);
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            if (vh.channel.isSaved())
                button.setVisibility(View.GONE);
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    // Relies on setActivityCallback having been called.
                    mActivityCallback.showChannelInfo(vh.channel);
                    qa.dismiss();
                }                
            });

            button = (Button) rView.findViewById(R.id.flag);
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            if (bCreatedByMe || vh.channel.isSaved() || isTwitterOrFacebook)
                button.setVisibility(View.GONE);           
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    Intent intent = Home.getDialogIntent();
                    intent.putExtra( "ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayFlagChannel");
                    intent.putExtra( "LAYOUT_ID", R.layout.gateway_flag_channel);
                    intent.putExtra("CHANNELID", vh.channel.getId());
                    // The flag dialog receives the channel's folder path, which is empty when
                    // neither catalog knows its bookmark.
                    intent.putExtra("CHANNELPATH", getChannelPath(vh.channel));
                    context.startActivity(intent);
                    qa.dismiss();
                }                
            });

            button = (Button) rView.findViewById(R.id.remove);
            if (!Configuration.isXLargeLayout() && 
               !(mIsLargeDevice && mIsMediumDensity))
                button.setTextSize(10);
            
            if (bCreatedByMe || vh.channel.isSaved())
                button.setVisibility(View.GONE);            
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) 
                {
                    mActivityCallback.unsubscribeChannel(vh.channel.getId());
                    qa.dismiss();
                }                
            });

            qa.setSingleActionView(rView);
            qa.show();

            return true;
        }
    };

    /**
     * The create entry asks anonymous users to sign in first and continues through
     * mProfileListener. Other channels open ChannelViewer with the cache chosen by
     * mCache.isMyProductions().
     */
    View.OnClickListener mOnClickPane = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            ViewHolder vh = (ViewHolder)((View)v.getParent()).getTag();
            if (vh.channel.getId().equals("CREATE"))
            {
                if (UserCache.getInstance().getCurrentUser().isAnonymous())
                {
                    GatewayProfile.showProfilePrompt(v, mProfileListener);
                }
                else
                {
                    showChannelCreate();
                }
            }
            else
            {   
                Context context = v.getContext();
                Intent intent = new Intent(context, ChannelViewer.class);
                intent.putExtra("CHANNELID", vh.channel.getId());
                intent.putExtra("BOOKMARKID", "G000");
                if (mCache.isMyProductions())             
                    intent.putExtra("CACHETOUSE", GroupDataCache.MYCREATIONS);                    
                else
                    intent.putExtra("CACHETOUSE", GroupDataCache.MYFAVORITES);
                context.startActivity(intent);
            }            
        }
    };

    /**
     * Attached to the channel overlay of ordinary channels; opens channel info through the
     * callback.
     */
    View.OnClickListener mOnClickTab = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            ViewHolder vh = (ViewHolder)((View)v.getParent()).getTag();
            mActivityCallback.showChannelInfo(vh.channel);
        }
    };

    /**
     * Loads one channel image scaled to rcPane and draws it into the pane overlay; resid is the
     * drawable shown by stub, with 0 meaning none.
     */
    class PaneImageCallback extends ImageLoader.AbsLoadImageCallback
    {
        int resid;
        
        public PaneImageCallback(Enclosure e, View v, int resid)
        {
            // The pane's context must be an Activity for this cast to succeed.
            super( e, (Activity)v.getContext(), v );
            this.resid = resid;
        }

        public Rect getScaledRect() 
        {         
            return rcPane;
        }

        protected void onReady(Bitmap b) 
        {
            ((GatewayPaneOverlay)view).setImageBitmap(b);
            ((GatewayPaneOverlay)view).setAllowRecycle(true);
        }

        /**
         * Draws the fallback drawable. Like layoutPane, it flags the resource bitmap not
         * recyclable and attempts memory recovery on OutOfMemoryError.
         */
        public void stub() 
        { 
            if (resid != 0)
            {
                try
                {
                    View v = (View)view;
                    BitmapDrawable drawable = (BitmapDrawable)v.getContext().getResources().getDrawable( resid );
                    if (null != drawable)
                    {
                        ((GatewayPaneOverlay)view).setImageBitmap( drawable.getBitmap() ); 
                        ((GatewayPaneOverlay)view).setAllowRecycle( false );
                    }                        
                }
                catch ( OutOfMemoryError e )
                {
                    Diagnostics.e("BaseItemsAdapter", e);
                    GatewayApp.tryMemoryRecovery();
                }

                catch ( Exception e )
                {
                    Diagnostics.e("BaseItemsAdapter", e);
                }
            }            
        }        
    }

    /**
     * After a successful sign-in, the home screen is refreshed and the create dialog opened; a
     * failed sign-in does nothing.
     */
    GatewayProfile.ProfileLoginListener mProfileListener = new GatewayProfile.ProfileLoginListener() 
    {
        public void onLoggedIn() 
        {
            Home.refresh(false, false);
            showChannelCreate();
        }

        public void onLoginFailed() 
        {         
        }
    };
    
    /**
     * Uses the current activity context when there is one. Otherwise it starts from the
     * application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
     */
    private void showChannelCreate() 
    {
        Intent intent = Home.getDialogIntent();
        Context context = Configuration.getActivityContext();
        if (null == context)
        {
            context = Configuration.getApplicationContext();
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        }            
        intent.putExtra( "ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
        intent.putExtra( "LAYOUT_ID", R.layout.gateway_create_channel);
        context.startActivity(intent);
    }
    
    /**
     * Tries the catalog first, and the public catalog only when the first gave an empty path;
     * returns an empty string when neither has the bookmark.
     */
    private static String getChannelPath( Channel channel )
    {
    	String path = "";
    	
        GroupDataCache cache = GroupDataCache.getCatalog();
    	if ( cache != null )
    	{
    		Bookmark bookmark = cache.getBookmarkById( channel.getBookmarkId() );
    		if ( bookmark != null )
    		{
    			path = bookmark.getFullFolderPath( cache );
    		}
    	}
    	
    	if ( path.length() == 0 )
    	{
    		cache = GroupDataCache.getPublicCatalog();
        	if ( cache != null )
        	{
        		Bookmark bookmark = cache.getBookmarkById( channel.getBookmarkId() );
        		if ( bookmark != null )
        		{
        			path = bookmark.getFullFolderPath( cache );
        		}
        	}
    	}
    	
    	return( path );
    }

}
