/*
 * Base vertical layout for one item's detail page, holding the current story, its channel id and
 * index, an optional ad view and a share popover. A host first sets the item and calls initialize,
 * which may look the story up by id in the channel's bookmark and resets the ad.
 * requestItemDetails then marks the story read and loads a details ad. onClickNavButton builds the
 * share menu from the story's flags, and each menu action works on whatever mStory and mPopupmenu
 * hold when it is tapped. The dialog, progress and command callbacks are defaults for subclasses
 * to override.
 */
package com.handmark.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.google.reader.ReadStoryManager;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.ShareHelper;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.ActionItem;
import com.handmark.quickaction.QuickActionPopover;

public abstract class ItemView extends LinearLayout implements ISupportProgress {

    /**
     * Scroll container for the story body; nothing in this class assigns it.
     */
    protected ScrollView          storyScroll           = null;
    /**
     * The item shown. It is set by setNewsItem or looked up in initialize, and every share action
     * reads it at tap time.
     */
    protected BaseItem            mStory                = null;
    /**
     * Channel whose bookmark supplies stories in initialize; it is also passed to Utils.SaveStory.
     */
    protected String              mChannelId            = "";

    private static final String   TAG                   = "ItemView";
    
    /**
     * Optional ad view; when it is null, initialize and requestItemDetails skip all ad work.
     */
    protected AdView              adLayout              = null;
    protected AppSettings         mSettings             = null;
    
    protected Handler             mHandler            = new Handler();
    /**
     * Position of this page, as given to initialize.
     */
    protected int                 mStoryIdx           = 0;
    
    /**
     * Cleared at the start of each initialize.
     */
    protected boolean             mViewInitialized    = false;
    
    /**
     * Replaced on every share tap; listeners dismiss whichever popover this holds when they run.
     */
    private QuickActionPopover mPopupmenu = null;
    
    /**
     * Starts at 200, then holds the last code passed to onFinishedProgress.
     */
    public int mCompletionCode = 200;
    

    /**
     * Lays children out vertically with wrap-content width and fill-parent height, caches the
     * AppSettings singleton and makes the view clickable.
     */
    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        
        setLayoutParams(lp);
        
        mSettings = AppSettings.getInstance();
        setClickable(true);
    }
    
    public ItemView(Context context) {
        this(context, null);
    }
    
    public BaseItem getNewsItem(){
        return mStory;
    }
    
    public void setNewsItem(BaseItem item){
        mStory = item;
    }
    
    /**
     * Returns 0 by default; subclasses can return a drawable resource id.
     */
    public int getBackgroundResourceId(){
        return 0;
    }
    
    public int getStoryIdx(){
        return mStoryIdx;
    }
    
    /**
     * False when no story is set, otherwise the story's own flag.
     */
    public boolean isSharable(){
        return mStory == null ? false : mStory.isShareable();
    }
    
    public void onCheckRealtimeData(){
        
    }

    /**
     * Reports a view of the story when scrolling ends; does nothing when no story is set.
     */
    public void onFinishedScroll(){
        if (mStory != null) 
            mStory.reportViews();
    }
    
    public abstract int getButtonBarContentId();
    
    public abstract void updateButtonBarButtons(View view);

    public void onSaveInstanceState(Bundle outState){
        
    }
    
    public void onRestoreInstanceState(Bundle state){
        
    }
    
    /**
     * Clears mViewInitialized and records the channel and index. It replaces mStory from the
     * channel's bookmark only when no story is set, or when storyID is non-empty and differs from
     * the current id. Example: the adapter calls setNewsItem(x) then initialize(ch, "", 3);
     * storyID is empty, so x is kept and only mStoryIdx becomes 3. With no story set, the bookmark
     * is asked for storyID even when it is empty. If the channel has no bookmark, mStory is left
     * unchanged.
     */
    public void initialize(String channelId, String storyID, int selNdx){
        mViewInitialized    = false;

        mChannelId = channelId;
        mStoryIdx           = selNdx;

        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(channelId);
        if (bItem != null){
            if ((mStory == null) || (!mStory.getId().equals(storyID) && storyID.length() > 0)){
                mStory = bItem.getItem(storyID);
            }
        }
        
        // Resets the ad view on every initialize, including when the adapter reuses this view for
        // another item.
        if (adLayout != null){
            adLayout.resetAd();
        }
        
    }
    
    
    /**
     * With a story set, marks it read both through ReadStoryManager and on the item itself. If top
     * ads are enabled and an ad view exists, it then requests a details-placement ad keyed by the
     * story's channel id and title. Always returns false.
     */
    public boolean requestItemDetails() {
        if (null != mStory)
        {
            ReadStoryManager.onStoryRead(mStory, true);
            mStory.setStoryRead(true);

            if (AppSettings.getInstance().ads_show_top() && (adLayout != null) )
            {
                adLayout.setAdPlacement(AdvertisingCache.AdvertisingItem.PLACEMENT_DETAILS);
                adLayout.createAdView(mStory.getChannelId(), mStory.getTitle());
            }
        }
        return false;
    }
    
    
    /**
     * Default hook that prepares nothing; subclasses override this and onCreateDialog to supply
     * dialogs by id.
     */
    public boolean onPrepareDialog(int id, Dialog dialog) {
        return false;
    }
    
    public Dialog onCreateDialog(int id){
        return null;
    }
    
    public void onStartProgress(MppServerBase object){
        
    }
    
    /**
     * Only records the completion code; the start, command and account callbacks do nothing here.
     */
    public void onFinishedProgress(MppServerBase object, int completionCode){
        mCompletionCode   = completionCode;
    }
    
    public void onCommandCompleted(ISupportSupercall cmd){
        
    }
    
    public void onCommandError(ISupportSupercall cmd){
        
    }
    
    public void onAccountError(MppServerBase accountServer){
        
    }
    

    /**
     * Handles only the share button; any other view id falls through with no effect. A null view
     * is logged and ignored.
     */
    public void onClickNavButton(View view) {
            if( view == null ){
            Diagnostics.e( TAG, "onClickNavButton, v == null");
            return;
        }

        if (view.getId() == R.id.nav_share) {
            final Context context = getContext();
            
            // One helper, filled with thumbnail, tagline, title and item link, is captured by
            // every share action below, so they all send the same content.
            final ShareHelper helper = new ShareHelper();
            Enclosure thumb = mStory.getThumbnail();
            if (thumb != null) helper.setThumbUrl(thumb.getUrl());
            helper.setTagline(context.getString(R.string.share_this_story_email_tagline));
            helper.setTitle(mStory.getTitle());
            helper.setUrl(mStory.getItemLink());
            
            // A new popover anchored to the tapped button; items appear in the order they are
            // added.
            mPopupmenu = new QuickActionPopover(view);
            // Google stories get a single read toggle whose label and action are the opposite of
            // the current read state. Each toggle updates both ReadStoryManager and the item flag,
            // keeping the two in step.
            if (mStory.isGoogle()){
                // if read story, then add "unread" menu item
                if (mStory.isStoryRead()){
                    final ActionItem unread = new ActionItem( context.getString(R.string.mark_as_unread), context.getResources().getDrawable(R.drawable.ic_markunread) );
                    unread.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ReadStoryManager.onStoryRead(mStory, false);
                            mStory.setStoryRead(false);
                            mPopupmenu.dismiss();
                        }
                    });
                    mPopupmenu.addActionItem(unread);
                    
                }else{
                    final ActionItem read  = new ActionItem( context.getString(R.string.mark_as_read), context.getResources().getDrawable(R.drawable.ic_markread) );
                    read.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ReadStoryManager.onStoryRead(mStory, true);
                            mStory.setStoryRead(true);
                            mPopupmenu.dismiss();
                        }
                    });
                    mPopupmenu.addActionItem(read);
                    
                }

            }
            
            final ActionItem shareEmail = new ActionItem(context.getString(R.string.share_email),
                    context.getResources().getDrawable(R.drawable.ic_email) );
            shareEmail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareItem item = new ShareItem(0, "", ShareItem.EmailAction, false);
                    helper.startShareAction(context, item);
                    mPopupmenu.dismiss();
                }
            });
            mPopupmenu.addActionItem(shareEmail);
            
            // SMS is offered only on devices that report the telephony feature.
            PackageManager pm = context.getPackageManager();
            boolean isPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (isPhone) {
                final ActionItem shareSMS = new ActionItem(context.getString(R.string.text_message_sms),
                        context.getResources().getDrawable(R.drawable.ic_messaging) );
                
                shareSMS.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ShareItem item = new ShareItem(0, "", ShareItem.SMSAction, true);
                        helper.startShareAction(context, item);
                        mPopupmenu.dismiss();
                    }
                });
                mPopupmenu.addActionItem(shareSMS);
            }
            

            // Twitter and Facebook sharing are hidden for items that already come from that
            // service.
            if (!mStory.isTwitter()) {
            final ActionItem shareTwitter = new ActionItem(context.getString(R.string.tweet),
                    context.getResources().getDrawable(R.drawable.ic_tweet) );
            shareTwitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareItem item = new ShareItem(0, "", ShareItem.TwitterAction, true);
                    helper.startShareAction(context, item);
                    mPopupmenu.dismiss();
                }
            });
            mPopupmenu.addActionItem(shareTwitter);
            }
            
            if (!mStory.isFacebook()) {
                final ActionItem shareFacebook = new ActionItem(context.getString(R.string.share_via_facebook),
                        context.getResources().getDrawable(R.drawable.ic_facebook) );
                shareFacebook.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareItem item = new ShareItem(0, "", ShareItem.FaceBookAction, false);
                        helper.startShareAction(context, item);
                        mPopupmenu.dismiss();
                    }
                });
                mPopupmenu.addActionItem(shareFacebook);
            }
            
            // Instapaper needs the item link, so it is shown only when that link is non-empty.
            if( mStory.getItemLink().length() > 0 ){
                final ActionItem instapaper = new ActionItem(context.getString(R.string.send_to_instapaper),
                        context.getResources().getDrawable(R.drawable.ic_instapaper) );
                instapaper.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareItem item = new ShareItem(0, "", ShareItem.InstapaperAction, false);
                        helper.startShareAction(context, item);
                        mPopupmenu.dismiss();
                    }
                });
                mPopupmenu.addActionItem(instapaper);
            }

            // Saved stories always get Unsave; unsaved ones get Save unless they come from
            // Facebook or Twitter. Both actions call Utils.SaveStory with the same arguments; only
            // the label depends on isSaved.
            if (mStory.isSaved()){
                final ActionItem unsave = new ActionItem(context.getString(R.string.unsave_story),
                        context.getResources().getDrawable(R.drawable.ic_unsave) );

                unsave.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.SaveStory(context, mStory, mChannelId);
                        mPopupmenu.dismiss();
                    }
                });
                mPopupmenu.addActionItem(unsave);

            }else if( !mStory.isFacebook() && !mStory.isTwitter() ){
                
                final ActionItem save = new ActionItem(context.getString(R.string.save_story),
                        context.getResources().getDrawable(R.drawable.ic_save) );

                save.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.SaveStory(context, mStory, mChannelId);
                        mPopupmenu.dismiss();
                    }
                });
                mPopupmenu.addActionItem(save);
            }
            
            // Copy-link and view-on-web are always built, but they are added below only when the
            // full story link is present.
            final ActionItem copyUrl = new ActionItem(context.getString(R.string.copy_link),
                    context.getResources().getDrawable(R.drawable.ic_copyurl) );

            copyUrl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the android.text ClipboardManager, which takes plain text through
                    // setText.
                    ClipboardManager clipManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipManager.setText(mStory.getFullStoryLink()); 
                    mPopupmenu.dismiss();
                }
            });
            
            
            final ActionItem openBroswer  = new ActionItem( context.getString(R.string.view_on_web), context.getResources().getDrawable(R.drawable.ic_openurl) );
            openBroswer.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    ContentUtils.openInBrowser(context, mStory);
                    mPopupmenu.dismiss();
                }
            });

            // Both items depend on the full story link, so neither is shown when it is null or
            // empty. Example: an item link that is set with an empty full link yields Instapaper
            // but no copy or browser entries.
            if ((mStory.getFullStoryLink() != null) && (mStory.getFullStoryLink().length() > 0)){
                mPopupmenu.addActionItem(copyUrl);
                mPopupmenu.addActionItem(openBroswer);
            }
            
            
            // The system share choice is always added last, reusing the email icon.
            final ActionItem shareOther = new ActionItem(context.getString(R.string.share_other),
                    context.getResources().getDrawable(R.drawable.ic_email) );
            shareOther.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareItem item = new ShareItem(0, "", ShareItem.SystemAction, false);
                    helper.startShareAction(context, item);
                    mPopupmenu.dismiss();
                }
            });
            mPopupmenu.addActionItem(shareOther);

            mPopupmenu.show();
            return;
        }
    }

}
