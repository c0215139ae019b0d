/*
 * Renders one story in a scrolling pane. The pane has a title, author and timestamp header, an
 * HTML body in a WebView and an optional snapshot of the linked page. For Facebook or Twitter
 * items it adds a social strip whose like, comment, retweet and reply lists expand in place.
 * initialize fills the pane for the current mStory; each update* method rebuilds the open list by
 * emptying its container and inflating rows from the item's downloaded data. Results return
 * through item handlers, onFinishedProgress, onNewPicture, data listeners and mHandler posts. The
 * open* flags, retweetsDisplayed and the pending start* flags decide which list shows, how its
 * header is themed and what resumes after a login.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.FacebookSimpleItem;
import com.handmark.facebook.IFbBaseItem;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.controller.GatewayItemViewer;
import com.handmark.google.reader.ReadStoryManager;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwLinkContent;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;
import com.handmark.quickaction.ActionItem;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.twitter.LoginListener;
import com.handmark.twitter.TwitterItem;
import com.handmark.twitter.TwitterSDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The view is also the WebPageRequester listener that receives snapshots in onNewPicture, the
 * Twitter login listener that resumes pending actions in onLoggedIn, and the handler for
 * context-menu item ids in onMenuItemClick. Every list rebuild ends with the recursive theme walk,
 * so rows created later still get day or night colours.
 */
public class GatewayItemView extends ItemView implements WebviewPictureListener, LoginListener,MenuItem.OnMenuItemClickListener
{

    /**
     * Log tag passed to most Diagnostics calls here; a few calls spell the class name out
     * directly, which gives the same tag text.
     */
    private static final String TAG = "GatewayItemView";
    /**
     * Page size for the retweet list. onOpenTwSpecials adds it to retweetsDisplayed on every open
     * or load-more tap. With 25 retweets downloaded, three taps show 10, then 20, then all 25
     * rows.
     */
    private static final int RETWEETS_DISPLAY_PER_PAGE = 10;

    /**
     * Placeholders embedded in HTMLBegin. updateStoryText replaces each one with a six-digit hex
     * colour taken from resources before loading the page, so body text and every link state
     * follow the current theme.
     */
    private static final String TEXT_COLOR_PARAM = "@TEXT_COLOR@";
    private static final String LINK_COLOR_PARAM = "@LINK_COLOR@";
    private static final String ACTIVE_COLOR_PARAM = "@ACTIVE_COLOR@";
    private static final String HOVER_COLOR_PARAM = "@HOVER_COLOR@";
    private static final String VISITED_COLOR_PARAM = "@VISITED_COLOR@";

    /**
     * These device flags are read once, when the field initialisers run at construction, and are
     * never refreshed. They drive text sizes, margins, popover widths and how the inline image is
     * laid out.
     */
    protected boolean mIsPortrait = Configuration.isPortrait();
    protected boolean mIsLargeDevice = Configuration.isLargeLayout();
    protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    protected boolean mIsMediumPhone = Configuration.isMediumPhone();
    protected boolean mIsMediumDensity = Configuration.isMediumDensity();
    /**
     * Large and extra-large layouts both count as tablets. updateStoryText combines this with
     * mIsPortrait to leave the inline image out in landscape.
     */
    protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
    /**
     * True until the first initialize that has a story. Listeners, WebView settings, the
     * JavaScript bridge and margins are therefore applied once, although initialize runs again on
     * every theme change.
     */
    protected boolean mIsNewView = true;
    /**
     * Set by terminateViewRequests and cleared by requestItemDetails. While it is true,
     * onNewPicture drops any snapshot that arrives.
     */
    protected boolean mIsTerminated = false;


    public GatewayItemView(Context context)
    {
        this(context, null);
    }

    public GatewayItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The chrome client goes to the shared WebPageRequester singleton, not to this view's
        // story_web. MyWebChromeClient answers JavaScript alert, confirm and prompt dialogs
        // without showing them.
        WebPageRequester.getInstance().setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * saved UI states to bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Both branches write the same "comments_expanded" key. It is true when the relevant
        // container holds any rows at all. Which list was open, and how many retweet pages were
        // shown, is not saved.
        super.onSaveInstanceState(outState);

        if (mStory != null && outState != null)
        {
            if (mStory.isFacebook())
            {
                LinearLayout layout = (LinearLayout)findViewById(R.id.fb_comment_container);
                if (layout != null)
                {
                    outState.putBoolean("comments_expanded", layout.getChildCount() > 0);
                }
            }
            if (mStory.isTwitter())
            {
                LinearLayout layout = (LinearLayout)findViewById(R.id.tw_reply_container);
                if (layout != null)
                {
                    outState.putBoolean("comments_expanded", layout.getChildCount() > 0);
                }
            }
        }

    }

    /**
     * This method restores the saved UI states if any
     */
    @Override
    public void onRestoreInstanceState(Bundle outState)
    {
         // mStory must already be set here, because it is read without a null check. With the flag
         // set, a Facebook story gets its comment list and a Twitter story its reply list, both
         // rebuilt from data the item has already downloaded. Nothing new is requested.
         super.onRestoreInstanceState(outState);

         boolean bCommentsExpanded = outState.getBoolean("comments_expanded", false);
         Diagnostics.d("GatewayItemView", "comments_expanded=" + bCommentsExpanded);
         if (bCommentsExpanded)
         {
             if (mStory.isFacebook())
                 updateFacebookComments();
             else if (mStory.isTwitter())
                 updateTwitterReplies();
         }
    }

    /**
     * Rebuilds the whole pane for mStory and does nothing when no story is set. The body sits in a
     * try block, so any failure, including a bad cast for an unexpected item type, is logged and
     * leaves the pane partly filled instead of throwing to the caller.
     */
    @Override
    public void initialize(String channelId, String storyId, int storyIdx) {
        try
        {
            if (mStory != null)
            {
                if (Diagnostics.getInstance().isEnabled(4))
                    Diagnostics.d("GatewayItemView", "init Item:" + mStory.getId());

                // The superclass runs first so its own state is in place before the lookups below.
                super.initialize(channelId, storyId, storyIdx);

                LinearLayout specialsContainer;
                specialsContainer = (LinearLayout)findViewById(R.id.special_items_container);
                // Emptying the strip keeps a reused view from showing the previous story's social
                // rows; the branches below add a fresh header row.
                specialsContainer.removeAllViews();

                // All open-list flags are cleared because the strip is rebuilt in its closed
                // state. setThemedView reads these flags when it colours the name headers and user
                // containers.
                openTwReplies = false;
                openTwRetweets = false;
                openFbComments = false;
                openFbLikes = false;

                TextView tvAuthor = (TextView)findViewById(R.id.story_author);
                TextView tvTitle = (TextView)findViewById(R.id.story_title);
                TextView tvTimestamp = (TextView)findViewById(R.id.story_timestamp);
                WebView wvStory = (WebView)findViewById(R.id.story_web);
                PictureView picture = (PictureView)findViewById(R.id.website_pictureholder);
                View pictureholderContainer = findViewById(R.id.container_pictureholder);

                TwitterItem twItem = null;


                // Sizes are applied on every call, so a new font-scale setting takes effect when
                // onThemeChanged() runs initialize again. The WebView starts hidden and only the
                // branches that load body HTML show it.
                tvTimestamp.setTextSize(getTimestampTextSize());
                tvTitle.setTextSize(getTitleTextSize());
                tvAuthor.setTextSize(getAuthorTextSize());
                wvStory.getSettings().setDefaultFontSize((int)getAbstractTextSize());
                wvStory.setVisibility(View.GONE);

                if (mIsNewView)
                {
                    View storyImage = findViewById(R.id.story_image);
                    if (storyImage != null)
                        storyImage.setOnClickListener(mOnClickPane);

                    tvTitle.setTypeface(Configuration.getHelveticaCondensedFont());
                    picture.setOnClickListener(mOnClickWebPicture);
                    // JavaScript must be on for showPhotoview() in HTMLBegin to reach the
                    // "Android" bridge registered below. Tapping the inline image then opens the
                    // photo view through JavaScriptInterface.
                    wvStory.getSettings().setJavaScriptEnabled(true);
                    // Transparent background
                    wvStory.setBackgroundColor (0x00000000);
                    wvStory.getSettings().setStandardFontFamily("serif");
                    // The bridge name must match the "Android." prefix used by the script in
                    // HTMLBegin; renaming one without the other breaks image taps inside the body.
                    wvStory.addJavascriptInterface(new JavaScriptInterface(), "Android");
                    // Margins are set once because setViewMargins changes the existing layout
                    // params in place.
                    setViewMargins();
                }

                // The header picture loads before the type-specific branches, so it appears for
                // every kind of story.
                refreshItemPhoto(0);

                // A Twitter story may be the TwitterItem itself or may carry one as parsed content
                // under "twitter"; this is the same test getTwitterItem uses. twItem stays null
                // for every other story, which selects the plain branch below.
                if (mStory.isTwitter())
                {
                    if (mStory.getClassName().equals(CLASSNAME_TWITTERITEM))
                        twItem = (TwitterItem)mStory;
                    else
                        twItem = (TwitterItem)mStory.getParsedContent("twitter");
                }

                // Full-story-direct items show a rendered snapshot of the linked page in
                // website_pictureholder. A tweet that carries a link uses that link instead of the
                // story's own full-story link.
                if ( mStory.isFullStoryDirect() )
                {
                    String fsdirectLink;
                    if (twItem != null && twItem.hasTweetLink())
                        fsdirectLink = twItem.getTweetedLink();
                    else
                        fsdirectLink = mStory.getFullStoryLink();

                    if ((fsdirectLink != null) && (fsdirectLink.length() > 0)) {
                        // filter we don't want to try to open
                        if (fsdirectLink.endsWith(".pdf"))
                        {
                            Diagnostics.w(TAG, "PDF files not support with WebView");
                            pictureholderContainer.setVisibility(View.GONE);
                        }
                        else if (!fsdirectLink.startsWith("http://"))
                        {
                            Diagnostics.w(TAG, "non-HTTP url not supported with WebView");
                            pictureholderContainer.setVisibility(View.GONE);
                        }
                        else
                        {
                            pictureholderContainer.setVisibility(View.VISIBLE);
                            // Clearing the old picture lets the holder stay empty until
                            // onNewPicture delivers the snapshot requested through
                            // requestItemDetails.
                            picture.setPicture(null);
                        }
                    }
                    else
                    {
                        // no link
                        pictureholderContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // non-FullStory Direct
                    pictureholderContainer.setVisibility(View.GONE);
                }

                // Facebook items build the social strip first and then fill the shared header from
                // the post.
                if (mStory.isFacebook())
                {
                    initializeFacebookContent(specialsContainer);
                    specialsContainer.setVisibility(View.VISIBLE);

                    // The cast relies on isFacebook() meaning mStory is a FacebookItem. Null text
                    // or title become empty strings so the length tests below cannot throw.
                    FacebookItem fbItem = (FacebookItem)mStory;
                    String storyText = fbItem.getAbstractText();
                    String title = fbItem.getTitle();

                    if( storyText == null )
                        storyText = "";

                    if( title == null )
                        title = "";

                    // A post with neither text nor title hides all three header lines, leaving
                    // only the strip and the picture.
                    if (storyText.length() <= 0 && title.length() <= 0)
                    {
                        tvTitle.setVisibility(View.GONE);
                        tvAuthor.setVisibility(View.GONE);
                        tvTimestamp.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (title.length() > 0)
                        {
                            tvTitle.setText(title);
                            tvTitle.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            tvTitle.setVisibility(View.GONE);
                        }

                        // The header shows the long date followed by the time, both formatted from
                        // the story's millisecond timestamp.
                        Date dt = new Date(mStory.getTimestampLong());
                        String strDate = Utils.formatDateLong(getContext(), dt, true) + " " + Utils.formatTime(getContext(), dt);
                        tvTimestamp.setText(strDate);
                        tvTimestamp.setVisibility(View.VISIBLE);

                        // The caption fills the author line as it stands. This overwrites the
                        // prefixed version initializeFacebookContent has just written into the
                        // same view.
                        String author = fbItem.getCaption();
                        if (author != null && author.length() > 0)
                        {
                            tvAuthor.setText(author);
                            tvAuthor.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            tvAuthor.setVisibility(View.GONE);
                        }


                        // The body is loaded when there is text or an article image. With an image
                        // but no text, updateStoryText still builds the page so the inline image
                        // appears.
                        if (storyText.length() > 0 || mStory.hasImages())
                        {
                            updateStoryText(storyText);
                            wvStory.setVisibility(View.VISIBLE);
                        }

                    }
                }
                else if (twItem != null)
                {
                    // For tweets the title comes from the "link_title" extended property, which
                    // the MppTwLinkContent lookup fills. When that lookup finishes later,
                    // refreshTwitterLink repeats this block.
                    initializeTwitterContent(specialsContainer);
                    specialsContainer.setVisibility(View.VISIBLE);

                    String title = mStory.getExtendedProperty("link_title");
                    if (title != null && title.length() > 0)
                    {
                        // Passing the title through Html.fromHtml and toString turns entities and
                        // tags into plain text before it is shown.
                        Spanned spanned = Html.fromHtml(title);
                        title = spanned.toString();
                        tvTitle.setText(title);
                        tvTitle.setTypeface(Configuration.getHelveticaCondensedFont());
                        tvTitle.setTextSize(getTitleTextSize());
                        tvTitle.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvTitle.setVisibility(View.GONE);
                    }

                    // Tweets have no separate body, so an empty string is passed and only the
                    // inline image carries content.
                    if (mStory.hasImages())
                    {
                        updateStoryText("");
                        wvStory.setVisibility(View.VISIBLE);
                    }

                    // Author and timestamp stay hidden for tweets because the strip's header row
                    // already shows the screen name and age.
                    tvAuthor.setVisibility(View.GONE);
                    tvTimestamp.setVisibility(View.GONE);
                }
                else
                {
                    // Plain stories hide the social strip and show the full story text, title,
                    // timestamp and author.
                    specialsContainer.setVisibility(View.GONE);
                    updateStoryText(mStory.getStoryText());
                    wvStory.setVisibility(View.VISIBLE);

                    tvTitle.setText(mStory.getTitle());

                    Date dt = new Date(mStory.getTimestampLong());
                    String strDate = Utils.formatDateLong(getContext(), dt, true) + " " + Utils.formatTime(getContext(), dt);
                    tvTimestamp.setText(strDate);
                    tvTimestamp.setVisibility(View.VISIBLE);

                    String author = mStory.getAuthor();
                    if (author != null && author.length() != 0) {
                        // The author line reads as the R.string.author text, a space and the
                        // upper-cased name. A name that already starts with that prefix is used
                        // unchanged, so running initialize again never prefixes twice.
                        String authorPrefix = getResources().getText(R.string.author) + " ";
                        if (!author.startsWith(authorPrefix))
                            author = authorPrefix + author.toUpperCase();
                        tvAuthor.setText(author);
                        tvAuthor.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvAuthor.setVisibility(View.GONE);
                    }

                }


                // Focus goes to the WebView and the scroll view jumps to the top, so a newly shown
                // story starts at its header rather than at the old scroll position.
                wvStory.requestFocus(View.FOCUS_DOWN);
                ScrollView scrollView = (ScrollView)findViewById(R.id.story_scroll);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                // From here on, later calls skip the one-time setup block above.
                mIsNewView = false;
                // The theme walk comes last because it colours views by id, including the header
                // row inflated above.
                onThemeChanged(this);
            }
        }
        catch (Exception e)
        {
            Diagnostics.e("GatewayItemView", e);
        }
    }

    /**
     * Clears story_image and starts a fresh asynchronous load of the article image.
     * onFinishedScroll calls it again, so the picture is reloaded after each settled scroll.
     */
    public void refreshItemPhoto(int defaultViewResId)
    {
        View videoInd = findViewById(R.id.video_ind);
        if (videoInd != null)
            videoInd.setVisibility(View.GONE);

        ImageView iv = (ImageView)findViewById(R.id.story_image);
        if (iv != null)
        {
            // The old bitmap is recycled to free its pixel memory at once, and the ImageView is
            // then cleared so it never draws a recycled bitmap. The cast expects the view to hold
            // only a BitmapDrawable.
            BitmapDrawable drawable = (BitmapDrawable)iv.getDrawable();
            if (drawable != null)
            {
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null)
                    bitmap.recycle();
            }
            iv.setImageBitmap(null);

            // With no article image the view simply stays empty after the clear above.
            Enclosure image = mStory.getArticleImage();
            if (image != null)
            {
                Rect rc;
                // Portrait panes and photo or video stories use one pane rect; landscape text
                // stories use another. PaneImageCallback carries the chosen rect to ImageLoader as
                // the target size.
                if (mIsPortrait || mStory.isPhoto() || mStory.isVideo())
                    rc = ImageFactory.getRectSizeForPane(5, 0);
                else
                    rc = ImageFactory.getRectSizeForPane(0,0);

                ImageLoader.displayImage(new PaneImageCallback(image, iv, rc), iv);
            }

            // Stories for which isVideo or isYouTube is true show the video marker over the
            // picture. The marker uses the same photo-view click as the image.
            if ((mStory.isVideo() || mStory.isYouTube()) && videoInd != null)
            {
                videoInd.setVisibility(View.VISIBLE);
                videoInd.setOnClickListener(mOnClickPane);
            }
        }

    }


    /**
     * Hides the snapshot holder that initialize may have shown for a full-story-direct link.
     */
    public void hidePictureHolder()
    {
        findViewById(R.id.container_pictureholder).setVisibility(View.GONE);
    }

    /**
     * Inflates the Facebook header row (avatar, name, like and comment icons with counts, message
     * and age) and appends it to the container. Callers empty the container first, so each call
     * leaves exactly one header row.
     */
    private void initializeFacebookContent(LinearLayout specialsContainer )
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.gateway_fb_item_content, null, false);

        // Every layout except extra-large gets small fixed pixel paddings on the row and its text
        // views.
        if (!mIsXLargeDevice)
            child.setPadding(0,0,0,4);
        if( mStory.isFacebook() )
        {
            FacebookItem fbItem = (FacebookItem)mStory;

            // The square profile picture doubles as a profile button. The FacebookItem is stored
            // as the view's tag because mOnShowProfile builds its popover from the tag.
            Enclosure image = fbItem.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
            if (image != null)
            {
                ImageView fb_avitar;
                fb_avitar = (ImageView)child.findViewById(R.id.fb_avitar);
                fb_avitar.setOnClickListener(mOnShowProfile);
                fb_avitar.setTag(fbItem);
                ImageLoader.displayImage(image,(Activity)getContext(), fb_avitar);
            }

            // The like icon shows the user's own like. The count appears only when the post has
            // any likes, and both the icon and the count open the like list.
            ImageView like = (ImageView)child.findViewById(R.id.fb_like);
            if (fbItem.isLikedByMe())
                like.setImageDrawable(Utils.getDrawable(getContext(), "ic_liked"));
            else
                like.setImageDrawable(Utils.getDrawable(getContext(), "ic_like"));

             like.setClickable(true);
             like.setOnClickListener(mOpenFbLikes);
             TextView likeCount = (TextView)child.findViewById(R.id.fb_like_count);
             likeCount.setOnClickListener(mOpenFbLikes);
             if (fbItem.isLiked())
             {
                 likeCount.setText(ContentUtils.getCountAbbrev(fbItem.getTotalLikeCount()));
                 likeCount.setTextSize(getFbUsernameTextSize());
                 likeCount.setVisibility(View.VISIBLE);
             }


             ImageView comments = (ImageView)child.findViewById(R.id.fb_comments);
             comments.findViewById(R.id.fb_comments).setOnClickListener(mOpenFbComments);
             comments.setImageDrawable(Utils.getDrawable(getContext(), "ic_comment"));
             TextView commentCount = (TextView)child.findViewById(R.id.fb_comment_count);
             commentCount.setOnClickListener(mOpenFbComments);

            // The comment count appears only when the item has comments; both the icon and the
            // count open the comment list.
            if (fbItem.hasComments())
            {
                commentCount.setText(ContentUtils.getCountAbbrev(fbItem.getTotalCommentCount()));
                commentCount.setTextSize(getFbUsernameTextSize());
                commentCount.setVisibility(View.VISIBLE);
            }

            // getMessage is used without a null check, so the item is expected to return at least
            // an empty string.
            String message = fbItem.getMessage();

            TextView commentText = (TextView)child.findViewById(R.id.comment_text);
            // An empty message becomes two spaces with a one-line minimum, so the message row
            // keeps its height instead of collapsing.
            if (message.length() == 0)
            {
                commentText.setMinLines(1);
                message = "  ";
            }

            if (!mIsXLargeDevice)
                commentText.setPadding(10,5,0,0);            
            commentText.setText(message);
            commentText.setTextSize(getAbstractTextSize());
            commentText.setVisibility(View.VISIBLE);

            TextView commentTs = (TextView)child.findViewById(R.id.comment_timestamp);
            if (!mIsXLargeDevice)
                commentTs.setPadding(10,10,0,0);            
            // The age is relative, computed from now and the story timestamp, unlike the absolute
            // date in the story header.
            commentTs.setText(Utils.formatTimeSince(getContext(), new Date().getTime(), mStory.getTimestampLong()));
            commentTs.setTextSize(getTimestampTextSize());

            TextView fb_name = (TextView)child.findViewById(R.id.fb_name_header);
            fb_name.setText(fbItem.getName());
            fb_name.setTextSize(getFbUsernameTextSize());
            fb_name.setOnClickListener(mOnShowProfile);
            fb_name.setTag(fbItem);

            // The same prefix rule as for plain stories. initialize later rewrites the line
            // without the prefix, so this value only stays visible when the row is rebuilt on its
            // own, as in mOnCloseSpecialsList.
            String author = fbItem.getCaption();
            if (author.length() > 0)
            {
                TextView tvAuthor = (TextView)findViewById(R.id.story_author);
                String authorPrefix = getResources().getText(R.string.author) + " ";
                if (!author.startsWith(authorPrefix))
                    author = authorPrefix + author.toUpperCase();
                tvAuthor.setVisibility(View.VISIBLE);
                tvAuthor.setText(author);
            }

        }
        // The row is added even for a non-Facebook story, in which case it keeps the layout's
        // defaults.
        specialsContainer.addView(child);
    }



    private void initializeTwitterContent(LinearLayout specialsContainer )
    {
        TwitterItem twItem = getTwitterItem();
        if (twItem != null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View child = inflater.inflate(R.layout.gateway_tw_item_content, null, false);

            if (!mIsXLargeDevice)
                child.setPadding(0,0,0,4);
            specialsContainer.addView(child);

            // The "reqestedLinkDetails" property, spelled exactly as here, marks that a lookup was
            // queued for this story. Rebuilding the row later therefore does not queue it again.
            // The result comes back through onFinishedProgress with the MppTwLinkContent call id.
            boolean hasRequestedLinkDetails = mStory.getExtendedProperty("reqestedLinkDetails").equals("1");
            if (!hasRequestedLinkDetails)
            {
                // The property is set before the request is pushed, so even a failed lookup is not
                // retried by later rebuilds.
                if (mStory.getTitle().indexOf("http://") != -1)
                {
                    mStory.addExtendedProperty("reqestedLinkDetails", "1");
                    MppTwLinkContent linkDetails = new MppTwLinkContent( this, mStory );
                    RunnableManager.getInstance().pushRequest( linkDetails );
                }
            }

            // Replies are requested once per item and only when signed in. On success,
            // updateTwitterText refreshes the counts without opening the list.
            if (!twItem.hasRequestedReplies())
            {
                if (TwitterSDK.isAuthorized())
                {
                    SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                    Runnable success = new Runnable()
                    {
                        public void run()
                        {
                            updateTwitterText();
                        }
                    };
                    h.onSuccessRun(success);
                    twItem.requestReplies(h);
                }
            }

            if( twItem != null )
            {
                // The avatar opens the profile popover through its TwitterItem tag, as on the
                // Facebook row.
                Enclosure image = twItem.getProfilePicture();
                if (image != null)
                {
                    ImageView tw_avitar;
                    tw_avitar = (ImageView)child.findViewById(R.id.tw_avitar);
                    tw_avitar.setOnClickListener(mOnShowProfile);
                    tw_avitar.setTag(twItem);
                    ImageLoader.displayImage(image,(Activity)getContext(), tw_avitar);
                }

                // The retweet icon shows whether the user has retweeted. The icon, and the count
                // when there are retweets, both open the paged retweet list.
                ImageView iv = (ImageView)child.findViewById(R.id.tw_retweet);
                if (twItem.isRetweetedByMe())
                    iv.setImageDrawable(Utils.getDrawable(getContext(), "ic_rtd"));
                else
                    iv.setImageDrawable(Utils.getDrawable(getContext(), "ic_rt"));

                iv.setOnClickListener(mOpenTwRetweets);
                TextView tv = (TextView)child.findViewById(R.id.tw_retweet_count);
                if (twItem.hasRetweets())
                {
                    tv.setText(ContentUtils.getCountAbbrev(twItem.getRetweetCount()));
                    tv.setTextSize(getFbUsernameTextSize());
                    tv.setVisibility(View.VISIBLE);
                    tv.setOnClickListener(mOpenTwRetweets);
                }

                iv = (ImageView)child.findViewById(R.id.tw_replies);
                iv.setOnClickListener(mOpenTwReplies);
                iv.setImageDrawable(Utils.getDrawable(getContext(), "ic_reply"));
                // The reply count and its click handler are only wired when the tweet has replies;
                // otherwise only the reply icon opens the list.
                if (twItem.hasReplies())
                {
                    TextView tv1 = (TextView)child.findViewById(R.id.tw_reply_count);
                    tv1.setText(ContentUtils.getCountAbbrev(twItem.getReplyCount()));
                    tv1.setTextSize(getFbUsernameTextSize());
                    tv1.setOnClickListener(mOpenTwReplies);
                    tv1.setVisibility(View.VISIBLE);
                }

                // As on the Facebook row, an empty tweet becomes two spaces with a one-line
                // minimum.
                String message = twItem.getTweet();
                TextView tv1 = (TextView)child.findViewById(R.id.reply_text);
                if (message.length() == 0)
                {
                    tv1.setMinLines(1);
                    message = "  ";
                }

                // Non-extra-large layouts get fixed paddings. Those that are also neither large
                // nor medium phones cap the tweet at four lines.
                if (!mIsXLargeDevice)
                {
                    tv1.setPadding(10,5,0,0);
                    if (!mIsLargeDevice && !mIsMediumPhone)
                        tv1.setMaxLines(4);
                }

                tv1.setText(message);
                tv1.setTextSize(getAbstractTextSize());
                tv1.setVisibility(View.VISIBLE);

                TextView tv2 = (TextView)child.findViewById(R.id.reply_timestamp);
                if (!mIsXLargeDevice)
                    tv2.setPadding(10,10,0,0);
                // The age is relative to now. The name header shows the screen name and opens the
                // profile popover through its tag.
                tv2.setText(Utils.formatTimeSince(getContext(), new Date().getTime(), mStory.getTimestampLong()));
                tv2.setTextSize(getTimestampTextSize());

                TextView tv3 = (TextView)child.findViewById(R.id.tw_name_header);
                tv3.setOnClickListener(mOnShowProfile);
                tv3.setTag(twItem);
                tv3.setText(twItem.getScreenName());
                tv3.setTextSize(getFbUsernameTextSize());
            }

        }
    }

    /**
     * Toggles the user's retweet of the story from the action row built by updateTwitterRetweets.
     * While the request runs, the action image and text are hidden and a progress bar takes their
     * place. Success rebuilds the list, which replaces that row and so ends the busy state; the
     * error runnable restores the row by hand. Views are looked up from the pane, so the action
     * row must be on screen.
     */
    View.OnClickListener mOnClickRetweet = new View.OnClickListener() {
        public void onClick(View v) {
            TwitterItem twItem = getTwitterItem();
            if (twItem != null)
            {
                // An existing retweet is removed only when canUndoRetweet allows it; otherwise the
                // tap does nothing.
                if (twItem.isRetweetedByMe())
                {
                    if (twItem.canUndoRetweet())
                    {
                        // The handler is final so the error runnable can read h.error, the failure
                        // shown by showErrorDialog.
                        final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                        Runnable error = new Runnable()
                        {
                            public void run()
                            {
                                Diagnostics.e(TAG, "unable to undo retweet");
                                showErrorDialog(R.string.unable_to_undo_retweet,h.error, -1);
                                findViewById(R.id.tw_retweet_action_image).setVisibility(View.VISIBLE);
                                findViewById(R.id.tw_retweet_action_text).setVisibility(View.VISIBLE);
                                findViewById(R.id.tw_retweet_progress).setVisibility(View.GONE);
                            }
                        };
                        Runnable success = new Runnable()
                        {
                            public void run()
                            {
                                updateTwitterText();
                                updateTwitterRetweets();
                            }
                        };
                        h.onErrorRun(error);
                        h.onSuccessRun(success);

                        twItem.deleteRetweet(h);
                        findViewById(R.id.tw_retweet_action_image).setVisibility(View.GONE);
                        findViewById(R.id.tw_retweet_action_text).setVisibility(View.GONE);
                        findViewById(R.id.tw_retweet_progress).setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    // The same flow for a new retweet: busy state, request, then a rebuild on
                    // success or restored controls on error.
                    final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                    Runnable error = new Runnable()
                    {
                        public void run()
                        {
                            Diagnostics.e(TAG, "unable to retweet");
                            showErrorDialog(R.string.unable_to_retweet,h.error, -1);
                            findViewById(R.id.tw_retweet_action_image).setVisibility(View.VISIBLE);
                            findViewById(R.id.tw_retweet_action_text).setVisibility(View.VISIBLE);
                            findViewById(R.id.tw_retweet_progress).setVisibility(View.GONE);
                        }
                    };
                    Runnable success = new Runnable()
                    {
                        public void run()
                        {
                            updateTwitterText();
                            updateTwitterRetweets();
                        }
                    };
                    h.onErrorRun(error);
                    h.onSuccessRun(success);
                    twItem.retweet(h);
                    findViewById(R.id.tw_retweet_action_image).setVisibility(View.GONE);
                    findViewById(R.id.tw_retweet_action_text).setVisibility(View.GONE);
                    findViewById(R.id.tw_retweet_progress).setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Registered when the reply composer opens. When the data cache reports new data, the counts
     * and the reply list are rebuilt. The work is posted to mHandler so the views are changed on
     * that handler's thread. The channel id is not checked, so any cache update triggers the
     * rebuild.
     */
    ItemsDataCache.DataAvailableListener mReplyDataSetObserver = new ItemsDataCache.DataAvailableListener() {
        @Override
        public void onDataAvailable(String channelId) {
            mHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    updateTwitterText();
                    updateTwitterReplies();
                }
            });
        }
    };

    /**
     * The Facebook counterpart, registered when the comment composer opens or a comment download
     * starts. It refreshes the post's like controls and then rebuilds the comment list.
     */
    ItemsDataCache.DataAvailableListener mCommentDataSetObserver = new ItemsDataCache.DataAvailableListener() {
        @Override
        public void onDataAvailable(String channelId) {
            mHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    Diagnostics.v(TAG, "mCommentDataSetObserver changed");
                    updateFacebookText();
                    updateFacebookComments();
                }
            });
        }
    };

    /**
     * Full class name used to tell a story that is itself a TwitterItem from one that only carries
     * tweet content.
     */
    private static final String CLASSNAME_TWITTERITEM = TwitterItem.class.getName();

    /**
     * Which social list is expanded. The update* builders set them; initialize,
     * mOnCloseSpecialsList and onThemeChanged() clear them. setThemedView inverts header colours
     * while one is set, onLoggedIn reopens the list whose flag was set before a login, and
     * onMenuItemClick avoids reopening a list already open.
     */
    private boolean openTwReplies = false;
    private boolean openTwRetweets = false;
    private boolean openFbComments = false;
    private boolean openFbLikes = false;
    /**
     * Actions requested from the menu that must wait for sign-in. onLoggedIn runs the action and
     * clears the flag.
     */
    private boolean startReply = false;
    private boolean startRetweet = false;
    /**
     * How many retweet rows the list may show. onOpenTwSpecials grows it by
     * RETWEETS_DISPLAY_PER_PAGE and mOnCloseSpecialsList resets it to zero.
     */
    private int retweetsDisplayed = 0;

    /**
     * Opens or pages the retweet list. When signed in, each tap adds a page, asks the item for
     * more retweets only when it says more are needed and none are in flight, and draws the list
     * at once. The success and error paths redraw it again. When not signed in, it records the
     * intent and opens the login dialog.
     */
    View.OnClickListener mOpenTwRetweets = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if( TwitterSDK.isAuthorized() )
            {
                final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                Runnable error = new Runnable()
                {
                    public void run()
                    {
                        Diagnostics.e(TAG, "unable to get more retweets");
                        showErrorDialog(R.string.unable_to_retrieve_retweets,h.error, -1);
                        // The error path also redraws through mMoreRetweetsListener, so the
                        // load-more row leaves its loading state.
                        mMoreRetweetsListener.run();
                    }
                };
                h.onErrorRun(error);
                h.onSuccessRun(mMoreRetweetsListener);

                // onOpenTwSpecials resets the header to its closed look and adds a page to
                // retweetsDisplayed; both must happen before the list is drawn below.
                onOpenTwSpecials();
                TwitterItem twItem = getTwitterItem();
    
                // getTwitterItem is not null-checked here, so this listener expects a Twitter
                // story.
                if(twItem.shouldDownloadMoreRetweets() && !twItem.isDownloadingMoreRetweets())
                {
                    twItem.requestRetweets(h);
                }
                
                updateTwitterRetweets();
            }
            else
            {
                // onLoggedIn sees this flag and calls the listener again once signed in.
                openTwRetweets = true;
                twitterLogin();
            }
        }
    };
    /**
     * Opens the reply list from replies already downloaded by initializeTwitterContent; no request
     * is made here. It also goes through onOpenTwSpecials, so the retweet page count grows even
     * when replies are opened.
     */
    View.OnClickListener mOpenTwReplies = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if( TwitterSDK.isAuthorized() )
            {
                onOpenTwSpecials();
                updateTwitterReplies();
            }
            else
            {
                openTwReplies = true;
                twitterLogin();
            }
        }
    };

    /**
     * Opens the reply composer for the story. The reply observer is registered first, so that when
     * the new reply reaches the data cache the counts and list are refreshed.
     */
    private View.OnClickListener mOnClickReply = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	ItemsDataCache.getInstance().registerDataListener(mReplyDataSetObserver);
            Context context =  getContext();
            // The dialog runs in a generic host activity. Its extras name the controller class to
            // run, the layout to inflate, and the channel and story the reply belongs to.
            Intent intent = Home.getDialogIntent();
            intent.putExtra("ACTIVITYCONTROLLER",
                    "com.handmark.gateway.controller.ReplyToThread");
            intent.putExtra("LAYOUT_ID", R.layout.gateway_add_fb_comment);
            intent.putExtra("BOOKMARKID", mStory.getChannelId());
            intent.putExtra("STORY_ID", mStory.getId());
            context.startActivity(intent);
        }
    };

    /**
     * The same launch as mOnClickReply, but it registers the comment observer, so a new Facebook
     * comment rebuilds the comment list.
     */
    private View.OnClickListener mOnComment = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	ItemsDataCache.getInstance().registerDataListener(mCommentDataSetObserver);
            Context context =  getContext();
            Intent intent = Home.getDialogIntent();
            intent.putExtra("ACTIVITYCONTROLLER",
                    "com.handmark.gateway.controller.ReplyToThread");
            intent.putExtra("LAYOUT_ID", R.layout.gateway_add_fb_comment);
            intent.putExtra("BOOKMARKID", mStory.getChannelId());
            intent.putExtra("STORY_ID", mStory.getId());
            context.startActivity(intent);
        }
    };

    /**
     * Taps on the header picture or on the video marker open the photo view through
     * onHandleImageClick, which subclasses may override.
     */
    View.OnClickListener mOnClickPane = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            onHandleImageClick(v);
        }
    };

    /**
     * Closes whichever list is open. The page count resets, a fresh header row is built in its
     * closed state, the flags are cleared, and the theme walk runs so the headers lose their
     * inverted colours.
     */
    View.OnClickListener mOnCloseSpecialsList = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            retweetsDisplayed = 0;

            LinearLayout specialsContainer;
            specialsContainer = (LinearLayout)findViewById(R.id.special_items_container);
            // Removing every view drops the expanded header row before a fresh one is inflated.
            specialsContainer.removeAllViews();
            if( mStory.isFacebook() )
            {
                initializeFacebookContent( specialsContainer );
            }
            else if( mStory.isTwitter() )
            {
                initializeTwitterContent( specialsContainer );
            }
            openFbLikes = false;
            openFbComments = false;
            openTwReplies = false;
            openTwRetweets = false;
            onThemeChanged(GatewayItemView.this);
        }
    };
    
    /**
     * Opens or pages the like list for a Facebook story, using the same fetch-then-draw pattern as
     * the retweet list. The error path still redraws through mMoreLikesListener.
     */
    View.OnClickListener mOpenFbLikes = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if (mStory.isFacebook())
            {
                final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                Runnable error = new Runnable()
                {
                    public void run()
                    {
                        Diagnostics.e(TAG, "Unable to retrieve likes");
                        showErrorDialog(R.string.unable_to_retrieve_likes,h.error, -1);
                        mMoreLikesListener.run();
                    }
                };
                h.onSuccessRun(mMoreLikesListener);
                h.onErrorRun(error);
                              
                onOpenFBSpecials();
                FacebookItem fbItem = (FacebookItem)mStory;

                // A download starts only when the item wants more likes and none is running, so
                // repeated taps while loading just redraw the list.
                if(fbItem.shouldDownloadMoreLikes() && !fbItem.isDownloadingMoreLikes())
                {
                    fbItem.downloadMoreLikes(h);
                }
                updateFacebookLikes();
            }
        }
    };

    /**
     * Likes or unlikes the post itself from the last row of updateFacebookLikes. The row's action
     * image and text are hidden and its progress bar shown. On success, updateFacebookText
     * restores the row and updateFacebookLikes redraws the list; on error only the progress bar is
     * hidden.
     */
    View.OnClickListener mOnClickLikePost = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            final SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
            Runnable onLikeActionComplete = new Runnable()
            {
                public void run()
                {
                    updateFacebookText();
                    updateFacebookLikes();
                }
            };

            Runnable error = new Runnable()
            {
                public void run()
                {
                    Diagnostics.e(TAG, "unable to like item");
                    showErrorDialog(R.string.unable_to_like,handler.error, -1);
                    ProgressBar progress = (ProgressBar)findViewById(R.id.fb_like_post_progress);
                    if (progress != null) 
                        progress.setVisibility(View.GONE);
                }
            };
            handler.onSuccessRun(onLikeActionComplete);
            handler.onErrorRun(error);
                      
            if (mStory.isFacebook())
            {
                FacebookItem item = (FacebookItem)mStory;

                TextView likedTv = (TextView) findViewById(R.id.fb_like_action_text);
                ImageView likedIv = (ImageView) findViewById(R.id.fb_like_action_image);

                likedIv.setVisibility(View.GONE);
                likedTv.setVisibility(View.GONE);
                
                ProgressBar progress = (ProgressBar)findViewById(R.id.fb_like_post_progress);
                if (progress != null) progress.setVisibility(View.VISIBLE);
                
                // The call depends on the like state at tap time, so each tap toggles the like.
                if( item.isLikedByMe() )
                    item.unlike(handler);
                else
                    item.like(handler);
            }
        }
    };

    /**
     * Shows a one-action popover for the person stored in the tapped view's tag: avatar, names, a
     * title saying how they relate to the post, and an overlay that opens their profile URL. A tag
     * may be a TwitterItem or any IFbBaseItem; any other tag gets only the common parts.
     */
    View.OnClickListener mOnShowProfile = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            // A null view is logged and ignored, because the popover needs an anchor view and a
            // tag.
            if( v == null )
            {
                Diagnostics.e(TAG, "mOnShowProfile.onClick, v == null");
            }
            else
            {
                final Object tag = v.getTag();
                final View rView = LayoutInflater.from(getContext()).inflate(R.layout.quickaction_profile, null);
                final QuickActionPopover qa = new QuickActionPopover(v);

                TextView titleView = (TextView)rView.findViewById(R.id.qa_title);
                final View overlay = rView.findViewById(R.id.overlay);
                View container = rView.findViewById(R.id.content_layout);

                // Popover widths are fixed pixel values per device class. Every layout below
                // extra-large also gets smaller name text.
                if (mIsXLargeDevice)
                {
                    container.getLayoutParams().width = 300;                    
                }
                else
                {
                    if (mIsLargeDevice)
                    {
                        container.getLayoutParams().width = 350;
                    }
                    else if (mIsMediumPhone)
                    {
                        container.getLayoutParams().width = 200;                    
                    }
                    else
                    {
                        container.getLayoutParams().width = 350;
                    }
                    ((TextView)rView.findViewById(R.id.qa_name1)).setTextSize(16);
                    ((TextView)rView.findViewById(R.id.qa_name2)).setTextSize(12);
                }

                BaseDialogController.updateButtonItem(rView.findViewById(R.id.qa_button), R.string.view_profile);

                // Twitter tags show the author and the screen name. The overlay's tag holds the
                // profile URL that mOnViewUrl opens.
                if( tag instanceof TwitterItem )
                {
                    TwitterItem item = (TwitterItem)tag;

                    titleView.setText(R.string.tweeted_by);
                    ImageView avatar = (ImageView)rView.findViewById(R.id.qa_avatar);
                    if (item.getProfilePicture() != null)
                        avatar.setImageBitmap(item.getProfilePicture().getBitmap(null));

                    TextView tv = (TextView)rView.findViewById(R.id.qa_name1);
                    tv.setText(item.getAuthor());

                    String screenName = item.getScreenName();
                    TextView tv1 = (TextView)rView.findViewById(R.id.qa_name2);
                    // A missing '@' is added to the screen name, and an empty screen name hides
                    // the second name line.
                    if (screenName != null && screenName.length() > 0)
                    {
                        if (screenName.charAt(0) != '@')
                            tv1.setText("@" + screenName);
                        else
                            tv1.setText(screenName);
                    }
                    else
                    {
                        tv1.setVisibility(View.GONE);
                    }

                    // this is provided so link can be opened in a browswer
                    overlay.setTag(item.getProfileUrl());
                    overlay.setOnClickListener(mOnViewUrl);
                }
                else if( tag instanceof IFbBaseItem )
                {
                    // For Facebook tags, the title says whether the person commented, liked or
                    // posted.
                    final IFbBaseItem item = (IFbBaseItem)tag;

                    if (item.isCommentItem())
                    {
                        titleView.setText(R.string.comment_by);
                    }
                    else if (item.isLikeItem())
                    {
                        titleView.setText(R.string.liked_by);
                    }
                    else
                    {
                        titleView.setText(R.string.posted_by);
                    }
                    ImageView avatar = (ImageView)rView.findViewById(R.id.qa_avatar);
                    if (item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square) != null)
                        avatar.setImageBitmap(item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square).getBitmap(null));

                    TextView tv = (TextView)rView.findViewById(R.id.qa_name1);
                    tv.setText(item.getName());
                    TextView tv1 = (TextView)rView.findViewById(R.id.qa_name2);
                    tv1.setVisibility(View.GONE);

                    // this is provided so link can be opened in a browswer
                    if (item.shouldRequestProfileUrl())
                    {
                        // When the profile URL must be fetched first, the overlay stays
                        // unclickable and shows the loading text. The success runnable then
                        // restores the label, stores the URL and makes the overlay clickable. A
                        // null is passed where an error runnable would go.
                        overlay.setClickable(false);
                        TextView tvStatus = (TextView) rView.findViewById(R.id.text);
                        tvStatus.setText(R.string.loading);
                        item.requestAuthorProfileUrl(new SimpleApiResponseHandler(new Runnable()
                            {
                                public void run()
                                {
                                    TextView tvStatus = (TextView)rView.findViewById(R.id.text);
                                    tvStatus.setText(R.string.view_profile);
                                    overlay.setTag(item.getAuthorProfileUrl());
                                    overlay.setClickable(true);
                                    overlay.setOnClickListener(mOnViewUrl);
                                }
                            }, 
                            null));
                    }
                    else
                    {
                        overlay.setTag(item.getAuthorProfileUrl());
                        overlay.setClickable(true);
                        overlay.setOnClickListener(mOnViewUrl);
                    }
                }

                // The popover anchors on the tapped view given to its constructor and shows the
                // single inflated view.
                qa.setSingleActionView(rView);
                qa.show();
            }
        }
    };

    /**
     * Opens the URL stored as the tapped view's String tag in whatever activity handles
     * ACTION_VIEW. A null tag, a tag that is not a String, or an empty string does nothing. The
     * same listener serves the profile overlay and the link items of the tweet popover.
     */
    View.OnClickListener mOnViewUrl = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            Object tag = v.getTag();
            if (tag != null && tag instanceof String)
            {
                String url = (String)tag;
                if (url != null && url.length() > 0)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    getContext().startActivity(intent);
                }
                else if (tag != null)
                {
                    Diagnostics.w(TAG, "no url for " + tag);
                }
            }
        }
    };


     /**
      * Opens the comment list. When more comments are wanted and none are in flight, it first
      * starts a download. The list is drawn immediately and drawn again on success or error.
      */
     View.OnClickListener mOpenFbComments = new View.OnClickListener() 
     { 
        public void onClick(View v) 
        {
            if( mStory.isFacebook() )
            {
                onOpenFBSpecials();
                FacebookItem fbItem = (FacebookItem)mStory;

                if(fbItem.shouldDownloadMoreComments() && !fbItem.isDownloadingMoreComments())
                {
                    // The comment observer is registered with the download, so cache updates also
                    // redraw the list.
                    ItemsDataCache.getInstance().registerDataListener(mCommentDataSetObserver);

                    final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                    Runnable error = new Runnable()
                    {
                        public void run()
                        {
                            Diagnostics.e(TAG, "unable to download comments");
                            showErrorDialog(R.string.unable_to_retrieve_comments,h.error, -1);
                            updateFacebookComments();
                        }
                    };
                    Runnable success = new Runnable()
                    {
                        public void run()
                        {
                            updateFacebookComments();
                        }
                    };
                    h.onErrorRun(error);
                    h.onSuccessRun(success);

                    fbItem.downloadMoreComments(h);
                }

                // This draw happens before any download finishes, so the load-more row shows the
                // loading state until a callback redraws.
                updateFacebookComments();
            }
        }
    };
    
    /**
     * Tapping a reply row opens a popover of actions for that tweet: reply to its author, retweet
     * or undo, open each URL it contains, and reply to everyone it mentions. The tweet comes from
     * the row's tag, which updateTwitterReplies sets.
     */
    View.OnClickListener mClickTweet = new View.OnClickListener() 
    { 

        public void onClick(View tweetRow) 
        { 
            if( tweetRow == null )
            {
                Diagnostics.e(TAG, "mClickTweet.onClick, v == null");
                return;
            }
            // A row without a tag is ignored; any other tag is cast to TwitterItem.
            final Object obj = tweetRow.getTag(); 
            if( obj == null )
                return;
            
            Resources res = getContext().getResources();
            final TwitterItem item = (TwitterItem)obj; 
            QuickActionPopover qa = new QuickActionPopover(tweetRow);
            // The screen name is given a leading '@' because it appears in the reply label and is
            // prefilled into the composer. charAt(0) is read, so the tweet must have a non-empty
            // screen name.
            final String screenName;
            if (item.getScreenName().charAt(0) != '@')
                screenName = "@" + item.getScreenName();
            else
                screenName = item.getScreenName();

            // The reply action passes the screen name as "extra_message", so the composer opens
            // already addressed to that user.
            ActionItem replyAction = new ActionItem(String.format(res.getString(R.string.reply_to_user), 
                                                                    screenName));
            qa.addActionItem(replyAction);
            replyAction.setOnClickListener(new View.OnClickListener() 
                        {
                            public void onClick(View v) 
                            {
                                Context context =  getContext();
                                Intent intent = Home.getDialogIntent();
                                intent.putExtra("ACTIVITYCONTROLLER",
                                        "com.handmark.gateway.controller.ReplyToThread");
                                intent.putExtra("LAYOUT_ID",
                                        R.layout.gateway_add_fb_comment);
                                intent.putExtra("BOOKMARKID", mStory.getChannelId());
                                intent.putExtra("STORY_ID", mStory.getId());
                                intent.putExtra("extra_message", screenName);
                                context.startActivity(intent);
                            } 
                        });

            ActionItem retweetAction = new ActionItem();
            qa.addActionItem(retweetAction);
            // The retweet action depends on the tweet's state: undo when the user retweeted it and
            // may undo it, retweet when not. Success refreshes the counts and the retweet list;
            // failure only shows the error dialog.
            if (item.isRetweetedByMe())
            {
                if (item.canUndoRetweet())
                {
                    retweetAction.setTitle(res.getString(R.string.undo_retweet));
                    retweetAction.setOnClickListener(new View.OnClickListener() 
                                {
                                    public void onClick(View likeAction) 
                                    {
                                        final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                                        Runnable error = new Runnable()
                                        {
                                            public void run()
                                            {
                                                Diagnostics.e(TAG, "unable to undo retweet");
                                                showErrorDialog(R.string.unable_to_undo_retweet,h.error, -1);
                                            }
                                        };
                                        Runnable success = new Runnable()
                                        {
                                            public void run()
                                            {
                                                updateTwitterText();
                                                updateTwitterRetweets();
                                            }
                                        };
                                        h.onErrorRun(error);
                                        h.onSuccessRun(success);
                                        item.deleteRetweet(h);
                                    } 
                                });
                }

            } 
            else 
            {
                retweetAction.setTitle(res.getString(R.string.retweet));
                retweetAction.setOnClickListener(new View.OnClickListener() 
                            {
                                public void onClick(View v) 
                                {
                                    final SimpleApiResponseHandler h = new SimpleApiResponseHandler();
                                    Runnable error = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Diagnostics.e(TAG, "unable to retweet");
                                            showErrorDialog(R.string.unable_to_retweet,h.error, -1);
                                        }
                                    };
                                    Runnable success = new Runnable()
                                    {
                                        public void run()
                                        {
                                            updateTwitterText();
                                            updateTwitterRetweets();
                                        }
                                    };
                                    h.onErrorRun(error);
                                    h.onSuccessRun(success);
                                    item.retweet(h);
                                } 
                            });
            }
            
            // Each URL in the tweet becomes its own action, with the URL as its tag, handled by
            // mOnViewUrl.
            for (String url : item.extractUrls()) 
            {
                ActionItem urlAction = new ActionItem(url);
                urlAction.setTag(url);
                urlAction.setOnClickListener(mOnViewUrl);
                qa.addActionItem(urlAction);
            }
            
            // The reply-all action appears only when the tweet mentions someone.
            ArrayList<String> mentions = item.extractMentions();
            if (mentions.size() > 0)
            {
                // The reply-all text starts with the author, then each mention, each followed by a
                // space. For author "@ann" and mentions m1 and m2 it becomes "@ann m1 m2 ", with
                // each mention appended exactly as extractMentions returns it.
                final StringBuilder mentionsSb = new StringBuilder(screenName).append(" ");
                Iterator<String> iterator = mentions.iterator();
    
                while (iterator.hasNext()) 
                {
                   mentionsSb.append(iterator.next()).append(" ");
                }
                ActionItem replyAllAction = new ActionItem(res.getString(R.string.reply_to_all));
                qa.addActionItem(replyAllAction);
                replyAllAction.setOnClickListener(new View.OnClickListener() 
                            {
                                public void onClick(View v) 
                                {
                                    Context context =  getContext();
                                    Intent intent = Home.getDialogIntent();
                                    intent.putExtra("ACTIVITYCONTROLLER",
                                            "com.handmark.gateway.controller.ReplyToThread");
                                    intent.putExtra("LAYOUT_ID",
                                            R.layout.gateway_add_fb_comment);
                                    intent.putExtra("BOOKMARKID", mStory.getChannelId());
                                    intent.putExtra("STORY_ID", mStory.getId());
                                    intent.putExtra("extra_message", mentionsSb.toString());
                                    context.startActivity(intent);
                                } 
                            });
            }

            qa.show();
        }
    };

    /**
     * Tapping the snapshot asks the controller to show the full web view; with no controller
     * attached the tap does nothing.
     */
    View.OnClickListener mOnClickWebPicture = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (mViewController != null)
                mViewController.showWebView();
        }
    };

    /**
     * Detaches the view from its controller, so image and snapshot taps no longer reach it. It
     * also sets mIsTerminated, so a snapshot still in flight is dropped in onNewPicture.
     * requestItemDetails clears the flag again.
     */
    public void terminateViewRequests() 
    {
        mViewController = null;
        mIsTerminated = true;
    }

    @Override
    public int getButtonBarContentId() 
    {
        return 0;
    }

    @Override
    public void updateButtonBarButtons(View actionBar) 
    {
    }

    /**
     * Page prefix for the story WebView. The script's showPhotoview() calls the bridge added in
     * initialize. The viewport meta fixes the width to the device with zoom disabled. The style
     * takes body and link colours from the placeholders, sets a 175% line height and caps images
     * at 300px wide. The body opens here and HTMLEnd closes it.
     */
    private static final String HTMLBegin = "<html>" +
        "<script type=\"text/javascript\"> " +
        "function showPhotoview() { Android.onImageClicked(); }" +
        "</script>" +
        "<body>" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
        "<meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>" +
        "<style type=\"text/css\">body{color:#" + TEXT_COLOR_PARAM + "; line-height:175%} img{max-width:300px; height:auto;} " +
        "a:link{color:#" + LINK_COLOR_PARAM + ";} " +
        "a:visited{color:#" + VISITED_COLOR_PARAM + ";} " +
        "a:hover{color:#" + HOVER_COLOR_PARAM + ";} " +
        "a:active{color:#" + ACTIVE_COLOR_PARAM + ";}" +
        "</style>";

    private static final String HTMLEnd = "</body></html>";

    /**
     * MIME type and encoding handed to loadDataWithBaseURL; they agree with the charset declared
     * in the page's meta tag.
     */
    private static final String CONTENTTYPE = "text/html";
    private static final String ENCODING = "utf-8";

    /**
     * Body fragment used when the story has an article image. The image floats left of the text,
     * is capped in both dimensions at #{pixels}, and calls showPhotoview() when tapped.
     * updateStoryText fills the three #{...} placeholders by plain string replacement.
     */
    private static final String HTMLStoryWithImage =
        "<div>" + "    <div>" + "        <img onClick=\"showPhotoview()\" style=\"float:left;margin-right: 16px;max-width:#{pixels}px;max-height:#{pixels}px;\" src=\"#{imageUrl}\"/>" + "    "
        + "</div>" + "    <span>#{storyText}</span>" + "</div>";

    /**
     * Starts the snapshot request for full-story-direct stories and reports whether one was
     * started. The request is made only when the story needs a full story, has a non-empty link,
     * and is either unpaid or the settings' getAuthWL value is "1". The progress indicator then
     * shows until onNewPicture hides it.
     */
    @Override
    public boolean requestItemDetails() 
    {
        boolean requested = false;
        // Any earlier request on the shared requester is stopped first, so a previous story's page
        // does not keep loading.
        WebPageRequester.getInstance().stop();
       // Clearing the flag lets this view accept the snapshot requested below, even after an
       // earlier terminateViewRequests.
       mIsTerminated = false;
        if (mStory != null && mStory.needsFullStory() && mStory.getFullStoryLink() != null && mStory.getFullStoryLink().length()>0
                && (!mStory.isPaid() || AppSettings.getInstance().getAuthWL().equals("1"))) {
            if ( mStory.isFullStoryDirect() ) {
                WebPageRequester.getInstance().requestWebPage(mStory, null, this);
                findViewById(R.id.itemprogress).setVisibility(View.VISIBLE);
                requested = true;
            }
        }
        return requested;
    }

    public void onFinishedScroll() {
        super.onFinishedScroll();
        // After scrolling settles, an ad is created for the story's channel when an ad layout
        // exists, and the article image is loaded again.
        if (adLayout != null)
            adLayout.createAdView(mStory.getChannelId(), "");
        refreshItemPhoto(0);
    }


    /**
     * Handles finished server calls; only completion code 200 is acted on. A story-content call
     * reloads the body with the fetched text, and a tweet link-details call refreshes the title.
     */
    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
        super.onFinishedProgress(ps, completionCode);
        int id = ps.getCallId();
        if (Diagnostics.getInstance().isEnabled(4))
            Diagnostics.d(TAG, "onFinishedProgress id=" + id);
        if (completionCode == 200) {
            switch (id)
            {
            case SuperCallConstants.MppContent:
                // The reload goes through post, so the WebView is changed on the UI thread,
                // whichever thread delivered the result.
                post(new Runnable() {
                    public void run() {
                        updateStoryText(mStory.getStoryText());
                    }
                });
                break;
            case SuperCallConstants.MppTwLinkContent:
                refreshTwitterLink();
                break;
            default:
            }
        }
    }

    /**
     * Applies the link title fetched by MppTwLinkContent with the same decoding and styling as
     * initialize. When the story has images, it also reloads the image-only body.
     */
    private void refreshTwitterLink() {
        // View.post runs the work on the UI thread, which the view changes below require.
        post(new Runnable() {
            public void run() {
                Diagnostics.d(TAG, "refreshTwitterLink");

                String title = mStory.getExtendedProperty("link_title");

                TextView tvTitle = (TextView)findViewById(R.id.story_title);

                if (title != null && title.length() > 0)
                {
                    Spanned spanned = Html.fromHtml(title);
                    title = spanned.toString();
                    tvTitle.setText(title);
                    tvTitle.setTypeface(Configuration.getHelveticaCondensedFont());
                    tvTitle.setTextSize(getTitleTextSize());
                    tvTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    tvTitle.setVisibility(View.GONE);
                }

                if (mStory.hasImages())
                    updateStoryText("");
            }
        });
    }

    /**
     * Receives the rendered snapshot from WebPageRequester. Deliveries after terminateViewRequests
     * are dropped.
     */
    public void onNewPicture(BaseItem articleFor, Picture pict)
    {
        if( mIsTerminated )
        {
            Diagnostics.w(TAG, "onNewPicture TERMINATED");
            return;
        }

        // The requester is shared and the view may have moved on to another story since the
        // request, so only a picture for the story now shown is used.
        if( articleFor.getId().equals(mStory.getId()) )
        {
            findViewById(R.id.itemprogress).setVisibility(View.GONE);

            PictureView website = (PictureView)findViewById(R.id.website_pictureholder);
            website.setPicture(pict);
        }
    }

    /**
     * Builds the full HTML page for the story WebView: the themed HTMLBegin, then the story alone
     * or wrapped with an inline image, then HTMLEnd. It then loads the page as data.
     */
    protected void updateStoryText(String story)
    {
        WebView webview = (WebView)findViewById(R.id.story_web);

        webview.setVisibility(View.VISIBLE);

        Resources res = getContext().getResources();
        StringBuilder sbContent = new StringBuilder();

        String htmlBegin = HTMLBegin;
        int color1;
        // The night theme uses white body text and every other theme charcoal. Link colours come
        // from the same resources whatever the theme.
        if( AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night)
            color1 = res.getColor(R.color.white);
        else
            color1 = res.getColor(R.color.charcoal);

        // For an opaque colour, toHexString gives eight hex digits, and substring(2) drops the
        // alpha pair so the CSS gets RRGGBB. For example 0xFF336699 becomes "ff336699" and then
        // "336699".
        String hColor = Integer.toHexString(color1).substring(2);
        htmlBegin = htmlBegin.replace(TEXT_COLOR_PARAM, hColor);

        hColor = Integer.toHexString(res.getColor(R.color.color_selection_link)).substring(2);
        htmlBegin = htmlBegin.replace(LINK_COLOR_PARAM, hColor);

        hColor = Integer.toHexString(res.getColor(R.color.color_selection_link_active)).substring(2);
        htmlBegin = htmlBegin.replace(ACTIVE_COLOR_PARAM, hColor);

        hColor = Integer.toHexString(res.getColor(R.color.color_selection_link_hover)).substring(2);
        htmlBegin = htmlBegin.replace(HOVER_COLOR_PARAM, hColor);

        hColor = Integer.toHexString(res.getColor(R.color.color_selection_link_visited)).substring(2);
        htmlBegin = htmlBegin.replace(VISITED_COLOR_PARAM, hColor);

        sbContent.append(htmlBegin);

        // Photo and video stories, stories without images, and tablets in landscape get the story
        // text without an inline image.
        if( mStory.isPhoto() || mStory.isVideo() )
        {
            sbContent.append(story);
        }
        else if( !mStory.hasImages() || (!mIsPortrait && mIsTabletDevice) )
        {
            sbContent.append(story);
        }
        else
        {
            // Only stories with images on phones or portrait tablets reach this branch.
            // image.getUrl() is read directly, relying on hasImages() meaning an article image
            // exists.
            Enclosure image = mStory.getArticleImage();

            Diagnostics.w(TAG, "updateStoryText enc has " + image.getUrl());

            // The image is requested 20% wider than the pane but shown no larger than the pane.
            // For a 320-pixel pane the URL asks for 384 by 384, and the CSS cap is 320.
            Rect rc = ImageFactory.getRectSizeForPane(2, 0);
            int size = (int) (rc.width() * 1.2); // Request an image larger than the pane
            String url = new MppImage(null, image.getUrl(), size, size).getFormattedUrl();

            int pixels = rc.width();
            // On high-density screens the cap is divided by 1.5, so 320 becomes 213. The cap is
            // given in CSS pixels, and on such screens each CSS pixel covers 1.5 device pixels.
            if (Configuration.isHighDensity())
                pixels = (int)((double)pixels / 1.5);

            // The story text is inserted raw, so any HTML it contains renders as markup.
            String content = HTMLStoryWithImage.replace("#{pixels}", "" + pixels);
            content = content.replace("#{imageUrl}", url);
            content = content.replace("#{storyText}", story);
            sbContent.append(content);            
        }

        sbContent.append(HTMLEnd);

        // The old page is cleared and about:blank loaded first, so the previous story does not
        // stay on screen while the new data loads.
        webview.clearView();
        webview.loadUrl("about:blank");


        // With a null base URL, relative links in the story have nothing to resolve against.
        webview.loadDataWithBaseURL(null, 
            sbContent.toString(), CONTENTTYPE, ENCODING, null);
    }

    /**
     * Brings the post's like controls in line with the item after a like change or a like
     * download. It hides the post-like progress bar, shows the action image and text with like or
     * unlike wording, and rewrites the like count.
     */
    protected void updateFacebookText()
    {
        if( mStory instanceof FacebookItem )
        {
            FacebookItem fbItem = (FacebookItem)mStory;

            ProgressBar progress = (ProgressBar)findViewById(R.id.fb_like_post_progress);
            if (progress != null) 
                progress.setVisibility(View.GONE);

            TextView likedTv = (TextView) findViewById(R.id.fb_like_action_text);
            ImageView likedIv = (ImageView) findViewById(R.id.fb_like_action_image);

            // The action row exists only while the like list is open, so its views may be missing.
            if (likedIv != null && likedTv != null)
            {            
                likedIv.setVisibility(View.VISIBLE);
                likedTv.setVisibility(View.VISIBLE);
                if (fbItem.isLikedByMe())
                {
                    likedIv.setImageDrawable(Utils.getDrawable(getContext(), "ic_liked"));
                    likedTv.setText(R.string.unlike);
                }
                else
                {
                    likedIv.setImageDrawable(Utils.getDrawable(getContext(), "ic_like"));
                    likedTv.setText(R.string.like);
                }
            }
                
            // The like count view is used without a check; it belongs to the Facebook header row
            // that initialize always builds for these stories.
            TextView likeCount = (TextView)findViewById(R.id.fb_like_count);
            likeCount.setText(ContentUtils.getCountAbbrev(fbItem.getTotalLikeCount()));
        }
    }

    /**
     * Refreshes the retweet icon and the retweet and reply counts on the Twitter header row after
     * a request. Counts are only revealed here, never hidden.
     */
    protected void updateTwitterText()
    {
        TwitterItem twItem = getTwitterItem();
        if (twItem != null)
        {
            if (twItem.isRetweetedByMe())
                ((ImageView)findViewById(R.id.tw_retweet)).setImageDrawable(Utils.getDrawable(getContext(), "ic_rtd"));
            else
                ((ImageView)findViewById(R.id.tw_retweet)).setImageDrawable(Utils.getDrawable(getContext(), "ic_rt"));

            if (twItem.hasRetweets())
            {
                TextView retweetCount = (TextView)findViewById(R.id.tw_retweet_count);
                retweetCount.setTextSize(getFbUsernameTextSize());
                retweetCount.setVisibility(View.VISIBLE);
                retweetCount.setText(ContentUtils.getCountAbbrev(twItem.getRetweetCount()));
            }

            // The reply count is written as a plain number, unlike the abbreviated count used when
            // the row is first built.
            if (twItem.hasReplies())
            {
                TextView tv = (TextView)findViewById(R.id.tw_reply_count);
                if (tv != null)
                {
                    tv.setVisibility(View.VISIBLE);
                    tv.setTextSize(getFbUsernameTextSize());
                    tv.setText(String.valueOf(twItem.getReplyCount()));
                }
            }
        }
    }

    /**
     * Rebuilds the retweet list inside tw_reply_container: the header in its open look, an
     * optional load-more row, up to retweetsDisplayed retweet rows, and a last row for the user's
     * own retweet action. Replies and retweets share the container, so opening one list replaces
     * the other.
     */
    protected void updateTwitterRetweets()
    {

        TwitterItem twItem = getTwitterItem();
        if( twItem != null )
        {
            openTwReplies = false;
            openTwRetweets = true;
            boolean bIsFirst = true;

            // The open-list icon and label both close the list through mOnCloseSpecialsList. The
            // plain retweet icon stays hidden until the list closes.
            View view = findViewById(R.id.tw_retweet_list_open_iv);
            if( view != null )
            {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setOnClickListener(mOnCloseSpecialsList);
            }

            view = findViewById(R.id.tw_retweet);
            if( view != null )
                view.setVisibility( View.GONE );

            // The open-list label only shows when there are retweets to list.
            TextView tv = (TextView)findViewById(R.id.tw_retweet_list_open_tv);
            if( tv != null )
            {
                if (twItem.hasRetweets())
                {
                    tv.setVisibility(View.VISIBLE);
                    tv.setTextSize(getFbUsernameTextSize());
                    tv.setClickable(true);
                    tv.setTextColor(Color.rgb(108, 108, 108));
                    tv.setOnClickListener(mOnCloseSpecialsList);
                }
                else
                {
                    tv.setVisibility(View.GONE);
                }
            }

            TextView tv1 = (TextView)findViewById(R.id.tw_retweet_count);
            if( tv1 != null )
                tv1.setVisibility(View.GONE);

            tv1 = (TextView)findViewById(R.id.tw_reply_count);
            if( tv1 != null )
            {
                tv1.setTextColor(Color.rgb(108, 108, 108));
                tv1.setOnClickListener(mOpenTwReplies);
            }

            tv = (TextView)findViewById(R.id.tw_name);
            if( tv != null )
            {
                tv.setTextColor(Color.rgb(108, 108, 108));
            }


            // The container is emptied first, so the rows below are the only ones in it.
            LinearLayout layout1 = (LinearLayout)findViewById(R.id.tw_reply_container);
            layout1.removeAllViews();

            LayoutInflater inflater;
            inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            // A null retweet list counts as zero downloaded.
            ArrayList<TwitterItem> retweets = twItem.getRetweets();
            long retweetsDownloaded = retweets == null ? 0 : retweets.size();

            // The load-more row appears while a download runs or while fewer rows are shown than
            // downloaded. With 10 shown of 25 it offers the next page, and tapping it runs
            // mOpenTwRetweets again.
            if  (twItem.isDownloadingMoreRetweets()
                 || retweetsDisplayed < retweetsDownloaded)
            {
                View viewMore;
                viewMore = inflater.inflate(R.layout.gateway_social_item_loadmore, null, false);

                // The load-more row takes the first-item background, so no retweet row below it is
                // marked first.
                GatewayCommentBackground overlay= new GatewayCommentBackground(false);
                overlay.setIsFirstItem();
                bIsFirst = false;

                viewMore.setBackgroundDrawable(overlay);
                viewMore.setClickable(true);
                viewMore.setOnClickListener(mOpenTwRetweets);

                layout1.addView(viewMore);

                // While downloading, the row shows the loading text and a spinner with the arrow
                // hidden. Otherwise it shows the load_more string formatted with the shown and
                // downloaded counts.
                boolean downloading = twItem.isDownloadingMoreRetweets();

                TextView loadmore_text = (TextView)viewMore.findViewById(R.id.loadmore_text);
                loadmore_text.setTextSize(getFbCommentTextSize());
                if( loadmore_text != null )
                {
                    if(downloading)
                        loadmore_text.setText(R.string.loading);
                    else if( retweets != null )
                        loadmore_text.setText(String.format(getContext().getResources().getString(R.string.load_more), retweetsDisplayed, retweetsDownloaded));
                }

                ImageView upArrow = (ImageView)viewMore.findViewById(R.id.loadmore_image);
                if( upArrow != null )
                {
                    if (downloading)
                        upArrow.setVisibility(View.INVISIBLE);
                    else
                        upArrow.setVisibility(View.VISIBLE);
                }

                ProgressBar progress = (ProgressBar)viewMore.findViewById(R.id.loadmore_progress);
                if (progress != null)
                {
                    if (downloading) 
                        progress.setVisibility(View.VISIBLE);
                    else 
                        progress.setVisibility(View.INVISIBLE);
                }
            }

            if(retweets != null)
            {                
                // At most retweetsDisplayed rows are drawn. With 25 downloaded and 10 allowed,
                // rows 0 to 9 appear.
                int size = Math.min( retweetsDisplayed, retweets.size() );
                for (int i=0; i < size; i++) 
                {
                    View retweet;
                    TextView tvName;

                    TwitterItem item = retweets.get(i);

                    retweet = inflater.inflate(R.layout.gateway_tw_item_retweet, null, false);

                    GatewayCommentBackground overlay= new GatewayCommentBackground(false);
                    retweet.setBackgroundDrawable(overlay);

                    if(bIsFirst)
                        overlay.setIsFirstItem();
                    if (i == retweets.size())
                        overlay.setIsLastItem();
                    bIsFirst = false;

                    retweet.setTag(item);
                    retweet.setOnClickListener(mOnShowProfile);                    

                    Enclosure image = item.getProfilePicture();
                    if (image != null)
                    {
                        ImageView tw_avitar = (ImageView)retweet.findViewById(R.id.tw_avitar);
                        ImageLoader.displayImage(image,(Activity)getContext(), tw_avitar);
                    }

                    // Retweets by the signed-in user show the R.string.you name and hide the
                    // screen-name line. The screen name is compared as returned, without adding
                    // '@'.
                    boolean isFromMe = item.getScreenName().equals(TwitterSDK.getLoggedInScreenName());

                    tvName = (TextView)retweet.findViewById(R.id.tw_name);
                    tvName.setText(isFromMe ? getResources().getString(R.string.you) : 
                        item.getAuthor());
                    tvName.setTextSize(getFbCommentTextSize());

                    TextView tvName1 = (TextView)retweet.findViewById(R.id.tw_screenname);
                    if (isFromMe)
                    {
                        tvName1.setVisibility(View.GONE);
                    }
                    else
                    {
                        String screenName = item.getScreenName();
                        if (screenName != null && screenName.length() > 0)
                        {
                            if (screenName.charAt(0) != '@')
                                tvName1.setText(new StringBuilder("@").append(screenName).toString());
                            else
                                tvName1.setText(screenName);
                        }
                        else
                        {
                            tvName1.setVisibility(View.GONE);
                        }
                        tvName1.setTextSize(getFbCommentTextSize());
                    }

                    layout1.addView(retweet);
                }
            }


            // show the retweet here now
            view = inflater.inflate(R.layout.gateway_tw_comment_retweet, null, false);
            // The user's own action row comes last. Its avatar and screen name come from the
            // signed-in account, and '@' is added to the name when missing.
            layout1.addView(view);

            ImageView tw_avitar = (ImageView)view.findViewById(R.id.tw_avitar);
            ImageLoader.displayImage(TwitterSDK.getMyAvatarUrl(),(Activity)getContext(), tw_avitar);

            String screenName = TwitterSDK.getLoggedInScreenName();
            if (screenName != null && screenName.length() > 0 && screenName.charAt(0) != '@')
                screenName = new StringBuilder("@").append(screenName).toString();

            TextView tvMyScreenName = (TextView)view.findViewById(R.id.tw_screenname);
            tvMyScreenName.setText(screenName);
            tvMyScreenName.setTextSize(getFbUsernameTextSize());

            TextView tvRetweet = (TextView)view.findViewById(R.id.tw_retweet_action_text);
            ImageView imageView = (ImageView)view.findViewById(R.id.tw_retweet_action_image);

            // The action image and text both toggle the retweet through mOnClickRetweet. The
            // wording and icon here follow the current retweet state.
            tvRetweet.setOnClickListener(mOnClickRetweet);
            imageView.setOnClickListener(mOnClickRetweet);
            if (twItem.isRetweetedByMe())
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rtd));
                tvRetweet.setText(R.string.undo_retweet);
            }
            else
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rt));
                tvRetweet.setText(R.string.retweet);
            }

            // The walk colours the new rows and, with openTwRetweets now true, inverts the Twitter
            // header.
            onThemeChanged(this);
        }
    }
    


    /**
     * Rebuilds the reply list in the container also used for retweets. It holds the header in its
     * open look, one row per reply, a placeholder when there are none, and a last row with a reply
     * button.
     */
    protected void updateTwitterReplies()
    {
        TwitterItem twItem = getTwitterItem();
        if( twItem != null )
        {
            // Marking replies open and retweets closed keeps the header theme and onLoggedIn in
            // step with what the container shows.
            openTwReplies = true;
            openTwRetweets = false;
            
            View view = findViewById(R.id.tw_reply_list_open_iv);
            if( view != null )
            {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setOnClickListener(mOnCloseSpecialsList);
            }

            view = findViewById(R.id.tw_replies);
            if( view != null )
                view.setVisibility(View.GONE);

            TextView tv = (TextView)findViewById(R.id.tw_reply_list_open_tv);
            if( tv != null )
            {
                tv.setVisibility(View.VISIBLE);
                tv.setTextSize(getFbUsernameTextSize());
                tv.setClickable(true);
                tv.setTextColor(Color.rgb(108, 108, 108));
                tv.setOnClickListener(mOnCloseSpecialsList);
            }

            TextView tv1 = (TextView)findViewById(R.id.tw_reply_count);
            if( tv1 != null )
                tv1.setVisibility(View.GONE);

            tv1 = (TextView)findViewById(R.id.tw_retweet_count);
            if( tv1 != null )
            {
                tv1.setTextColor(Color.rgb(108, 108, 108));
                tv1.setVisibility(View.VISIBLE);
            }

            tv1 = (TextView)findViewById(R.id.tw_name);
            if( tv1 != null )
            {
                tv1.setTextColor(Color.rgb(108, 108, 108));
            }
            

            LinearLayout layout1 = (LinearLayout)findViewById(R.id.tw_reply_container);
            layout1.removeAllViews();

            boolean bIsFirst = true;
            // The loop runs up to getReplyCount and reads replies by index, so it expects the
            // downloaded reply list to hold at least that many entries.
            long tw_count = twItem.getReplyCount();

            ArrayList<TwitterItem> replies = twItem.getReplies();

            LayoutInflater inflater;
            inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            for (int i=0; i < tw_count; i++) 
            {
                String screenName;

                View comment;
                TextView tvName;
                final TwitterItem item = replies.get(i); 

                comment = inflater.inflate(R.layout.gateway_tw_item_comment, null, false);

                GatewayCommentBackground overlay= new GatewayCommentBackground(false);
                comment.setBackgroundDrawable(overlay);

                if (bIsFirst)
                    overlay.setIsFirstItem();
                if (i == tw_count)
                    overlay.setIsLastItem();
                bIsFirst = false;
                layout1.addView(comment);
                
                // Each reply row carries its tweet as its tag for the mClickTweet popover. The
                // avatar carries the tweet too, for mOnShowProfile.
                comment.setTag(item);
                comment.setOnClickListener(mClickTweet);
            

                Enclosure image = item.getProfilePicture();
                if (image != null)
                {
                    ImageView tw_avitar = (ImageView)comment.findViewById(R.id.tw_avitar);
                    tw_avitar.setTag(item);
                    tw_avitar.setOnClickListener(mOnShowProfile);
                    ImageLoader.displayImage(image,(Activity)getContext(), tw_avitar);
                }

                tvName = (TextView)comment.findViewById(R.id.tw_name);
                tvName.setText(item.getAuthor());
                tvName.setTextSize(getFbCommentTextSize());

                TextView tvName1 = (TextView)comment.findViewById(R.id.tw_screenname);
                screenName = item.getScreenName();
                if (screenName != null && screenName.length() > 0)
                {
                    if (screenName.charAt(0) != '@')
                        tvName1.setText(new StringBuilder("@").append(screenName).toString());
                    else
                        tvName1.setText(screenName);
                }
                else
                {
                    tvName1.setVisibility(View.GONE);
                }
                tvName1.setTextSize(getFbCommentTextSize());

                TextView tvMessage = (TextView)comment.findViewById(R.id.reply_text);
                // markupTweet shows mentions and hashtags in bold and links bold and underlined.
                tvMessage.setText(markupTweet(item.getTitle()));
                tvMessage.setTextSize(getFbCommentTextSize());

                TextView tvAge = (TextView)comment.findViewById(R.id.reply_timestamp);
                tvAge.setText(Utils.formatTimeSinceAbbreviated(getContext(), 
                                                                    new Date().getTime(),
                                                                    item.getTimestampLong()));
                tvAge.setTextSize(getFbCommentTextSize());

                TextView tvRetweetedByYou = (TextView)comment.findViewById(R.id.tw_retweeted_by_you);
                if (item.isRetweetedByMe())
                    tvRetweetedByYou.setVisibility(View.VISIBLE);
                else
                    tvRetweetedByYou.setVisibility(View.GONE);
            }

            // When no rows were added, a 40-pixel empty row marked both first and last stands in
            // for the list.
            if (layout1.getChildCount() == 0)
            {
                View empty = new LinearLayout(getContext());
                LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40);
                empty.setLayoutParams(llparams);
                layout1.addView(empty);

                GatewayCommentBackground overlay = new GatewayCommentBackground(false);
                empty.setBackgroundDrawable(overlay);
                overlay.setIsFirstItem();
                overlay.setIsLastItem();
            }

            // show the reply here now
            view = inflater.inflate(R.layout.gateway_tw_comment_reply, null, false);
            // The closing row shows the signed-in user's avatar and screen name above the reply
            // button.
            layout1.addView(view);
            ImageView tw_avitar = (ImageView)view.findViewById(R.id.tw_avitar);
            ImageLoader.displayImage(TwitterSDK.getMyAvatarUrl(),(Activity)getContext(), tw_avitar);
            TextView tvMyName = (TextView)view.findViewById(R.id.tw_name);
            tvMyName.setText(TwitterSDK.getLoggedInScreenName());
            tvMyName.setTextSize(getFbUsernameTextSize());
            
            // The reply button names the story's author, with '@' added when missing, and opens
            // the composer through mOnClickReply.
            String screenName = twItem.getScreenName();
            if (screenName != null && screenName.length() > 0 && screenName.charAt(0) != '@')
                screenName = new StringBuilder("@").append(screenName).toString();

            Button btnReply = (Button)view.findViewById(R.id.tw_reply);
            btnReply.setText(String.format(getContext().getResources().getString(R.string.reply_to_user), screenName));
            btnReply.setTextSize(getFbUsernameTextSize());
            // Each call builds a new state-list background, so the button shares no drawable state
            // with earlier buttons.
            btnReply.setBackgroundDrawable(createRoundedRectButtonBackground());

            // Focus moves to the reply button, so key navigation lands on it once the list opens.
            btnReply.setFocusable( true );
            btnReply.requestFocus();
            btnReply.setOnClickListener(mOnClickReply);
            onThemeChanged(this);
        }
    }


    /**
     * Rebuilds the comment list in fb_comment_container. It holds the header in its open look, a
     * load-more row when more comments can be fetched, and one row per downloaded comment with its
     * own action popover. A placeholder appears when there are none, and a last row lets the user
     * write a comment. Likes use the same container, so only one of the two lists shows at a time.
     */
    protected void updateFacebookComments() 
    {
        if( mStory instanceof FacebookItem )
        {
            openFbLikes = false;
            openFbComments = true;

            LayoutInflater inflater;
            inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            final FacebookItem fbItem = (FacebookItem)mStory;
            ArrayList<FacebookItem> comments = fbItem.getDownloadedComments();

            LinearLayout layout1 = (LinearLayout)findViewById(R.id.fb_comment_container);
            layout1.removeAllViews();
             
            boolean bIsFirst = true;
            // fb_count is the post's reported total, which may exceed the comments downloaded so
            // far. The load-more text gets both numbers, for example 25 and 60.
            int fb_count = fbItem.getTotalCommentCount();

            View view = findViewById(R.id.fb_comment_list_open_iv);
            if( view != null )
            {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setOnClickListener(mOnCloseSpecialsList);
            }

            view = findViewById(R.id.fb_comments);
            if( view != null )
                view.setVisibility(View.GONE);

            TextView tv = (TextView)findViewById(R.id.fb_comment_list_open_tv);
            if( tv != null )
            {
                tv.setVisibility(View.VISIBLE);
                tv.setTextSize(getFbUsernameTextSize());
                tv.setClickable(true);
                tv.setTextColor(Color.rgb(108, 108, 108));
                tv.setOnClickListener(mOnCloseSpecialsList);
            }

            TextView tv1 = (TextView)findViewById(R.id.fb_comment_count);
            if( tv1 != null )
                tv1.setVisibility(View.GONE);

            tv1 = (TextView)findViewById(R.id.fb_like_count);
            if( tv1 != null )
                tv1.setTextColor(Color.rgb(108, 108, 108));

            tv1 = (TextView)findViewById(R.id.fb_name);
            if( tv1 != null )
                tv1.setTextColor(Color.rgb(108, 108, 108));
         
             // Unlike the retweet list, this row depends only on shouldDownloadMoreComments.
             // Tapping it runs mOpenFbComments to fetch the next batch.
             if (fbItem.shouldDownloadMoreComments())
             {
                View viewMore;
                viewMore = inflater.inflate(R.layout.gateway_social_item_loadmore, null, false);

                GatewayCommentBackground background;
                background = new GatewayCommentBackground(false);
                background.setIsFirstItem();
                bIsFirst = false;

                viewMore.setBackgroundDrawable(background);
                viewMore.setClickable(true);
                viewMore.setOnClickListener(mOpenFbComments);

                layout1.addView(viewMore);

                 // While downloading, the row shows the loading text and spinner instead of the
                 // counts.
                 boolean downloading = fbItem.isDownloadingMoreComments();

                TextView loadmore_text = (TextView)viewMore.findViewById(R.id.loadmore_text);
                loadmore_text.setTextSize(getFbCommentTextSize());
                if( loadmore_text != null )
                {
                    if(downloading)
                        loadmore_text.setText(R.string.loading);
                    else
                        loadmore_text.setText(String.format(getContext().getResources().getString(R.string.load_more), comments.size(), fb_count));
                }

                ImageView upArrow = (ImageView)viewMore.findViewById(R.id.loadmore_image);
                if( upArrow != null )
                {
                    if (downloading)
                        upArrow.setVisibility(View.INVISIBLE);
                    else
                        upArrow.setVisibility(View.VISIBLE);
                }

                ProgressBar progress = (ProgressBar)viewMore.findViewById(R.id.loadmore_progress);
                if (progress != null)
                {
                    if (downloading) 
                        progress.setVisibility(View.VISIBLE);
                    else 
                        progress.setVisibility(View.INVISIBLE);
                }
            }

            // Every downloaded comment is drawn; the display side does no paging.
            int count = comments.size();
            for (int i = 0; i < count; i++) 
            {
                View comment;
                TextView tvName;
                final FacebookItem item = comments.get(i);
                

                comment = inflater.inflate(R.layout.gateway_fb_item_comment, null, false);

                GatewayCommentBackground background;
                background = new GatewayCommentBackground(false);
                comment.setBackgroundDrawable(background);

                if( bIsFirst )
                    background.setIsFirstItem();
                if( i == fb_count )
                    background.setIsLastItem();
                bIsFirst = false;
                layout1.addView(comment);

                Enclosure image = item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
                if (image != null)
                {
                    ImageView fb_avitar;
                    fb_avitar = (ImageView)comment.findViewById(R.id.fb_avitar);
                    fb_avitar.setTag(item);
                    fb_avitar.setOnClickListener(mOnShowProfile);
                    ImageLoader.displayImage(image,(Activity)getContext(), fb_avitar);
                }

                tvName = (TextView)comment.findViewById(R.id.fb_name);
                // The user's own comments show R.string.you in place of the name.
                if (item.getFromId().equals(FacebookSDK.getMyId()))
                    tvName.setText(R.string.you);
                else
                    tvName.setText(item.getName());
                tvName.setTextSize(getFbCommentTextSize());

                TextView tvMessage = (TextView)comment.findViewById(R.id.comment_text);
                tvMessage.setText(item.getMessage());
                tvMessage.setTextSize(getFbCommentTextSize());

                TextView tvAge = (TextView)comment.findViewById(R.id.comment_timestamp);
                tvAge.setText(Utils.formatTimeSinceAbbreviated(getContext(), 
                                                                    new Date().getTime(),
                                                                    item.getTimestampLong()));
                tvAge.setTextSize(getFbCommentTextSize());

                TextView tv4 = (TextView)comment.findViewById(R.id.fb_liked);
                if (item.isLikedByMe())
                {
                    tv4.setVisibility(View.VISIBLE);
                    tv4.setTextSize(getFbCommentTextSize());
                }
                else
                {
                    tv4.setVisibility(View.GONE);
                }

                // Tapping a comment opens a popover. It offers remove when the item allows
                // deletion, then like or unlike by the current state. Each action shows a progress
                // view, issues its request and dismisses the popover; the callbacks hide the
                // progress view in the tapped row.
                final Context context = getContext();
                comment.setTag(item);
                comment.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(final View commentRow) 
                    {
                        if( commentRow == null )
                        {
                            Diagnostics.e(TAG, "comment.onClick, v == null");
                            return;
                        }
                        final QuickActionPopover qa = new QuickActionPopover(commentRow);

                        // Removal is offered only for comments that canBeDeleted allows.
                        if (item.canBeDeleted())
                        {                        
                            ActionItem removeComment = new ActionItem();
                            qa.addActionItem(removeComment);
                            removeComment.setTitle(context.getString(R.string.remove));

                            removeComment.setOnClickListener(new View.OnClickListener() 
                            {
                                public void onClick(View likeAction) 
                                {
                                    final SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
                                    Runnable afterRemoveCommentRun = new Runnable()
                                    {
                                        public void run()
                                        {
                                            View progress = commentRow.findViewById(R.id.fb_like_comment_progress);
                                            if (progress != null) 
                                                progress.setVisibility(View.GONE);
                                            updateFacebookText();
                                            updateFacebookComments();
                                        }
                                    };
                                    Runnable error = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Diagnostics.e(TAG, "unable to remove comment");
                                            showErrorDialog(R.string.unable_to_remove,handler.error, -1);
                                            View progress = commentRow.findViewById(R.id.fb_like_comment_progress);
                                            if (progress != null) 
                                                progress.setVisibility(View.GONE);
                                        }
                                    };
                                    handler.onSuccessRun(afterRemoveCommentRun);
                                    handler.onErrorRun(error);
                                   
                                    // Before removal the liked marker is hidden and a progress
                                    // view shown. Deletion is requested on the parent post by
                                    // comment id. On success the like controls refresh and the
                                    // whole list is rebuilt without the removed comment.
                                    TextView tv = (TextView) commentRow.findViewById(R.id.fb_liked);
                                    if (tv != null) 
                                        tv.setVisibility(View.GONE);
                                
                                    View progress = findViewById(R.id.fb_like_comment_progress);
                                    if (progress != null) 
                                        progress.setVisibility(View.VISIBLE);
                                    
                                    fbItem.deleteComment(item.getId(), handler);
                                    qa.dismiss();
                                }
                            });
                        }
            
                        // Unliking hides the liked marker at once. Liking shows it only in the
                        // success callback, after the request completes.
                        ActionItem actionItem = new ActionItem();
                        if( item.isLikedByMe() )
                        {
                            actionItem.setTitle(context.getString(R.string.unlike));

                            actionItem.setOnClickListener(new View.OnClickListener() 
                            {
                                public void onClick(View likeAction) 
                                {
                                    final SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
                                    Runnable afterUnLikeRun = new Runnable()
                                    {
                                        public void run()
                                        {
                                            View progress = commentRow.findViewById(R.id.fb_like_comment_progress);
                                            if( progress != null )
                                                progress.setVisibility(View.GONE);
                                        }
                                    };
                                    Runnable error = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Diagnostics.e(TAG, "unable to unlike");
                                            showErrorDialog(R.string.unable_to_unlike,handler.error, -1);
                                            View progress = commentRow.findViewById(R.id.fb_like_comment_progress);
                                            if( progress != null )
                                                progress.setVisibility(View.GONE);
                                        }
                                    };
                                    handler.onSuccessRun(afterUnLikeRun);
                                    handler.onErrorRun(error);
                                   
                                    TextView tv = (TextView) commentRow.findViewById(R.id.fb_liked);
                                    if (tv != null)
                                        tv.setVisibility(View.GONE);
                                
                                    View progress = findViewById(R.id.fb_like_comment_progress);
                                    if (progress != null) 
                                        progress.setVisibility(View.VISIBLE);
                                    
                                    item.unlike(handler);
                                    qa.dismiss();
                                }
                            });
                        }
                        else
                        {
                            actionItem.setTitle(context.getString(R.string.like));
                            actionItem.setOnClickListener(new View.OnClickListener() 
                            {
                                public void onClick(View likeAction) 
                                {
                                    final SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
                                    Runnable afterLikeRun = new Runnable()
                                    {
                                        public void run()
                                        {
                                            commentRow.findViewById(R.id.fb_like_comment_progress).setVisibility(View.GONE);
                                                                    
                                            TextView tv = (TextView)commentRow.findViewById(R.id.fb_liked);
                                            if (tv != null)
                                            { 
                                                tv.setVisibility(View.VISIBLE);
                                                tv.setTextSize(getFbCommentTextSize());
                                            }
                                        }
                                    };
                                    Runnable error = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Diagnostics.e(TAG, "unable to like");
                                            showErrorDialog(R.string.unable_to_like,handler.error, -1);
                                            commentRow.findViewById(R.id.fb_like_comment_progress).setVisibility(View.GONE);
                                        }
                                    };
                                    View progress = findViewById(R.id.fb_like_comment_progress);
                                    if (progress != null) 
                                        progress.setVisibility(View.VISIBLE);
                                    handler.onSuccessRun(afterLikeRun);
                                    handler.onErrorRun(error);
                                   
                                    item.like(handler);
                                    qa.dismiss();
                                }
                            }); 
                        }
                        qa.addActionItem(actionItem);
                        qa.show();
                    }
                });
            }

            // The same 40-pixel placeholder as the reply list, used when neither a load-more row
            // nor a comment row was added.
            if (layout1.getChildCount() == 0)
            {
                View empty = new LinearLayout(getContext());
                LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40);
                empty.setLayoutParams(llparams);
                layout1.addView(empty);
                
                GatewayCommentBackground background;
                background = new GatewayCommentBackground(false);
                empty.setBackgroundDrawable(background);
                background.setIsFirstItem();
                background.setIsLastItem();
            }

            // show the comment here now
            view = inflater.inflate(R.layout.gateway_fb_comment_reply, null, false);
            // The last row shows the signed-in user's picture, built from their id, and their
            // name. Its button opens the comment composer through mOnComment.
            layout1.addView(view);
            ImageView fb_avitar = (ImageView)view.findViewById(R.id.fb_avitar);
            ImageLoader.displayImage(FacebookSDK.constructPictureURL(FacebookSDK.getMyId(), FacebookSDK.IMAGE_SIZE.square), (Activity)getContext(), fb_avitar);
            TextView tvMyName = (TextView)view.findViewById(R.id.fb_name);
            tvMyName.setText(FacebookSDK.getMyName());
            tvMyName.setTextSize(getFbUsernameTextSize());

            Button btnReply = (Button)view.findViewById(R.id.fb_reply);
            btnReply.setText(R.string.write_a_comment);
            btnReply.setTextSize(getFbUsernameTextSize());
            btnReply.setBackgroundDrawable(createRoundedRectButtonBackground());
            btnReply.setOnClickListener(mOnComment);
            onThemeChanged(this);
        }
    }

    /**
     * Rebuilds the like list in the shared comment container, on the same pattern as the comment
     * list. It holds a load-more row, one row per downloaded like whose tap opens the profile
     * popover, and a last row whose tap likes or unlikes the post.
     */
    protected void updateFacebookLikes()
    {

        if( mStory.isFacebook() )
        {
            openFbLikes = true;
            openFbComments = false;
            LayoutInflater inflater;
            inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            FacebookItem fbItem = (FacebookItem)mStory;
            // Likes are FacebookSimpleItem entries; only their picture, sender id and name are
            // read below.
            ArrayList<FacebookSimpleItem> likes = fbItem.getDownloadedLikes();

            LinearLayout layout1 = (LinearLayout)findViewById(R.id.fb_comment_container);
            layout1.removeAllViews();

            boolean bIsFirst = true;
            int fb_count = fbItem.getTotalLikeCount();
            int index = 1;

            View view = findViewById(R.id.fb_like_list_open_iv);
            if( view != null )
            {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setOnClickListener(mOnCloseSpecialsList);
            }

            view = findViewById(R.id.fb_like);
            if( view != null )
                view.setVisibility(View.GONE);

            TextView tv = (TextView)findViewById(R.id.fb_like_list_open_tv);
            if( tv != null )
            {
                tv.setVisibility(View.VISIBLE);
                tv.setTextSize(getFbUsernameTextSize());
                tv.setClickable(true);
                tv.setTextColor(Color.rgb(108, 108, 108));
                tv.setOnClickListener(mOnCloseSpecialsList);
            }

            TextView tv1 = (TextView)findViewById(R.id.fb_like_count);
            if( tv1 != null )
                tv1.setVisibility(View.GONE);

            tv1 = (TextView)findViewById(R.id.fb_comment_count);
            if( tv1 != null )
                tv1.setTextColor(Color.rgb(108, 108, 108));

            tv1 = (TextView)findViewById(R.id.fb_name);
            if( tv1 != null )
                tv1.setTextColor(Color.rgb(108, 108, 108));
         
            // The load-more row appears only when the item wants more likes. Its tap runs
            // mOpenFbLikes, and its text pairs the downloaded count with the total.
            if (fbItem.shouldDownloadMoreLikes())
            {
               View viewMore;
               viewMore = inflater.inflate(R.layout.gateway_social_item_loadmore, null, false);

               GatewayCommentBackground background;
               background = new GatewayCommentBackground(false);
               background.setIsFirstItem();
               bIsFirst = false;

               viewMore.setBackgroundDrawable(background);
               viewMore.setClickable(true);
               viewMore.setOnClickListener(mOpenFbLikes);

               layout1.addView(viewMore);

                boolean downloading = fbItem.isDownloadingMoreLikes();

               TextView loadmore_text = (TextView)viewMore.findViewById(R.id.loadmore_text);
               loadmore_text.setTextSize(getFbCommentTextSize());
               if( loadmore_text != null )
               {
                   if(downloading)
                       loadmore_text.setText(R.string.loading);
                   else
                       loadmore_text.setText(String.format(getContext().getResources().getString(R.string.load_more), likes.size(), fb_count));
               }

               ImageView upArrow = (ImageView)viewMore.findViewById(R.id.loadmore_image);
               if( upArrow != null )
               {
                   if (downloading)
                       upArrow.setVisibility(View.INVISIBLE);
                   else
                       upArrow.setVisibility(View.VISIBLE);
               }

               ProgressBar progress = (ProgressBar)viewMore.findViewById(R.id.loadmore_progress);
               if (progress != null)
               {
                   if (downloading) 
                       progress.setVisibility(View.VISIBLE);
                   else 
                       progress.setVisibility(View.INVISIBLE);
               }
           }

           // Every downloaded like is drawn as a row tagged with its item, so mOnShowProfile can
           // show the liker's popover.
           int count = likes.size();
           for (int i = 0; i < count; i++) 
           {
               TextView tvName;
               final FacebookSimpleItem item = likes.get(i);
               final View like;

               like = inflater.inflate(R.layout.gateway_fb_item_like, null, false);
               like.setTag(item);
               like.setOnClickListener(mOnShowProfile);

               GatewayCommentBackground background;
               background = new GatewayCommentBackground(false);
               like.setBackgroundDrawable(background);

                if( bIsFirst )
                    background.setIsFirstItem();
                if( index == fb_count )
                    background.setIsLastItem();
                bIsFirst = false;

                layout1.addView(like);

                Enclosure image = item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
                if (image != null)
                {
                    ImageView fb_avitar;
                    fb_avitar = (ImageView)like.findViewById(R.id.fb_avitar);
                    ImageLoader.displayImage(image,(Activity)getContext(), fb_avitar);
                }

                tvName = (TextView)like.findViewById(R.id.fb_name);
                // The user's own like shows R.string.you, but only while the post is liked by the
                // user.
                if (fbItem.isLikedByMe() && item.getFromId().equals(FacebookSDK.getMyId()))
                    tvName.setText(R.string.you);
                else
                    tvName.setText(item.getName());
                tvName.setTextSize(getFbCommentTextSize());
            }

            // The last row holds the user's picture and name. updateFacebookText then sets its
            // like or unlike wording, and it restores the row after each request.
            view = inflater.inflate(R.layout.gateway_fb_like, null, false);
            view.setClickable(true);
            view.setOnClickListener(mOnClickLikePost);
            layout1.addView(view);
            ImageView fb_avitar = (ImageView)view.findViewById(R.id.fb_avitar);
            ImageLoader.displayImage(FacebookSDK.constructPictureURL(FacebookSDK.getMyId(), FacebookSDK.IMAGE_SIZE.square), (Activity)getContext(), fb_avitar);
            TextView tvMyName = (TextView)view.findViewById(R.id.fb_name);
            tvMyName.setText(FacebookSDK.getMyName());
            tvMyName.setTextSize(getFbUsernameTextSize());

            // Calling updateFacebookText here keeps the action row's wording and the count in step
            // each time the list is rebuilt.
            updateFacebookText();
            onThemeChanged(this);
        }
    }

    /**
     * Builds the background for the reply and comment buttons: a rounded rectangle with one fixed
     * colour normally and white when pressed.
     */
    private Drawable createRoundedRectButtonBackground() {

        // RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
        // corner gets the same 5-pixel curve. Null inner arguments give a filled shape.
        float[] outerR = new float[] {5, 5, 5, 5, 5, 5, 5, 5};

        ShapeDrawable normaldrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        normaldrawable.getPaint().setColor(Color.argb(255, 63, 63, 63));

        ShapeDrawable presseddrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        presseddrawable.getPaint().setColor(Color.argb(255, 255, 255, 255));

        StateListDrawable bkDrawable = new StateListDrawable();
        // The pressed state must be added before the empty state set. A StateListDrawable uses the
        // first entry that matches, and an empty set matches every state.
        bkDrawable.addState(new int[] { android.R.attr.state_pressed }, presseddrawable);
        bkDrawable.addState(new int[] {}, normaldrawable);

        return bkDrawable;
    }


    /**
     * Text size for names, counts and buttons. It is 20 on medium-density large layouts and on
     * extra-large layouts, and 14 otherwise, plus the user's font scale; a medium-density large
     * device with scale 2 gets 22. Without braces, the inner else binds to the density test and
     * the outer else-if to the large test.
     */
    private float getFbUsernameTextSize()
    {
        float textSize = 14;
        if (mIsLargeDevice)
            if (mIsMediumDensity)
                textSize = 20;
            else
                textSize = 14;
        else if (mIsXLargeDevice)
            textSize = 20;

        return textSize + AppSettings.getInstance().getFontScale();
    }

    /**
     * Same pattern for list-row text, with 16 and 10. An extra-large layout with scale 0 gets 16.
     */
    private float getFbCommentTextSize()
    {
        float textSize = 10;
        if (mIsLargeDevice)
            if (mIsMediumDensity)
                textSize = 16;
            else
                textSize = 10;
        else if (mIsXLargeDevice)
            textSize = 16;

        return textSize + AppSettings.getInstance().getFontScale();
    }

    /**
     * Header timestamp size: 16 on medium-density large and on extra-large layouts, 10 on other
     * large layouts, 8 elsewhere, plus the font scale.
     */
    private float getTimestampTextSize() {
        float ts;
        if (mIsLargeDevice) {
            if(mIsMediumDensity)
                ts = 16;
            else
                ts = 10;
        }
        else if (mIsXLargeDevice)
            ts = 16;
        else
            ts = 8;

        return ts + AppSettings.getInstance().getFontScale();

    }

    /**
     * The author line uses the same sizes as the timestamp, so the two header lines always match.
     */
    private float getAuthorTextSize() {
        float ts;
        if (mIsLargeDevice) {
            if(mIsMediumDensity)
                ts = 16;
            else
                ts = 10;
        }
        else if (mIsXLargeDevice)
            ts = 16;
        else
            ts = 8;

        return ts + AppSettings.getInstance().getFontScale();
    }

    /**
     * Body and message text: 22, 16 or 14 by the same device tests. initialize gives the WebView's
     * default font size this value truncated to int.
     */
    private float getAbstractTextSize() {
        float ts;
        if (mIsLargeDevice) {
            if(mIsMediumDensity)
                ts = 22;
            else
                ts = 16;
        }
        else if (mIsXLargeDevice)
            ts = 22;
        else
            ts = 14;

        return ts + AppSettings.getInstance().getFontScale();

    }

    /**
     * Title size ignores density: 28 on large, 36 on extra-large and 22 otherwise, plus the font
     * scale.
     */
    private float getTitleTextSize() {
        float ts;
        if (mIsLargeDevice)
            ts = 28;
        else if (mIsXLargeDevice)
            ts = 36;
        else
            ts = 22;

        return ts + AppSettings.getInstance().getFontScale();
    }


    /**
     * Sets side margins on the header texts, strip, WebView and snapshot holder. Portrait large
     * layouts and all phones get the same set; landscape large layouts change only the snapshot
     * holder. The existing layout params objects are changed in place.
     */
    protected void setViewMargins()
    {
        // Extra-large layouts keep the margins from the layout file.
        if (mIsXLargeDevice) 
            return;
        
        View tvAuthor = findViewById(R.id.story_author);
        View tvTitle = findViewById(R.id.story_title);
        View tvTimestamp = findViewById(R.id.story_timestamp);

        View special_container = findViewById(R.id.special_items_container);
        View picture = findViewById(R.id.container_pictureholder);
        View wvStory = findViewById(R.id.story_web);
    
        if ( !mIsXLargeDevice) {
            if (mIsLargeDevice)
            {            
                if (mIsPortrait) 
                {

                    LinearLayout.LayoutParams llparams;
                    llparams = (LinearLayout.LayoutParams)special_container.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(5);
                    llparams.rightMargin = Utils.getDIP(5);

                    llparams = (LinearLayout.LayoutParams)tvTimestamp.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(15);

                    llparams = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(15);
                    llparams.rightMargin = Utils.getDIP(15);

                    llparams = (LinearLayout.LayoutParams)tvAuthor.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(15);

                    llparams = (LinearLayout.LayoutParams)wvStory.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(8);
                    llparams.rightMargin = Utils.getDIP(8);

                    llparams = (LinearLayout.LayoutParams)picture.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(25);
                    llparams.rightMargin = Utils.getDIP(25);
                }
                else 
                {
                    LinearLayout.LayoutParams llparams;
                    llparams = (LinearLayout.LayoutParams)picture.getLayoutParams();
                    llparams.leftMargin = Utils.getDIP(30);
                    llparams.rightMargin = Utils.getDIP(25);
                }
            }
            else 
            {
                LinearLayout.LayoutParams llparams;
                llparams = (LinearLayout.LayoutParams)special_container.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(5);
                llparams.rightMargin = Utils.getDIP(5);

                llparams = (LinearLayout.LayoutParams)tvTimestamp.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(15);

                llparams = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(15);
                llparams.rightMargin = Utils.getDIP(15);

                llparams = (LinearLayout.LayoutParams)tvAuthor.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(15);

                llparams = (LinearLayout.LayoutParams)wvStory.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(8);
                llparams.rightMargin = Utils.getDIP(8);

                llparams = (LinearLayout.LayoutParams)picture.getLayoutParams();
                llparams.leftMargin = Utils.getDIP(25);
                llparams.rightMargin = Utils.getDIP(25);
                

                // Medium phones also give the snapshot holder a fixed 284-pixel height with top
                // and bottom margins. These are raw pixels, unlike the DIP-converted side margins.
                if (mIsMediumPhone)
                {
                    llparams.height = 284;
                    llparams.topMargin = 20;
                    llparams.bottomMargin = 10;
                }
            }
        }        
    }


    /**
     * Puts the Facebook header back in its closed look: the open-list icons and labels are hidden,
     * and the like and comment icons and counts shown. A list builder then switches one part to
     * open again.
     */
    private void onOpenFBSpecials() 
    {
        View view = findViewById(R.id.fb_like_list_open_iv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.fb_like_list_open_tv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.fb_comment_list_open_iv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.fb_comment_list_open_tv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.fb_like);
        if( view != null )
            view.setVisibility( View.VISIBLE );

        view = findViewById(R.id.fb_comments);
        if( view != null )
            view.setVisibility (View.VISIBLE);

        TextView tv = (TextView)findViewById(R.id.fb_comment_count);
        if( tv != null )
            tv.setVisibility( View.VISIBLE );

        TextView view1 = (TextView)findViewById(R.id.fb_like_count);
        if( view1 != null )
            view1.setVisibility( View.VISIBLE );

    }

    /**
     * Twitter counterpart of onOpenFBSpecials. It also adds a page to retweetsDisplayed before
     * touching any view, so the count is already raised when the retweet list is drawn.
     */
    private void onOpenTwSpecials()
    {
        retweetsDisplayed += RETWEETS_DISPLAY_PER_PAGE;

        View view = findViewById(R.id.tw_retweet_list_open_iv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.tw_retweet_list_open_tv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.tw_reply_list_open_iv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.tw_reply_list_open_tv);
        if( view != null )
            view.setVisibility( View.GONE );

        view = findViewById(R.id.tw_retweet);
        if( view != null )
            view.setVisibility( View.VISIBLE );

        view = findViewById(R.id.tw_replies);
        if( view != null )
            view.setVisibility (View.VISIBLE);

        // Count and name text is set back to the dark rgb(28, 28, 28) used in the closed state,
        // undoing the grey the list builders apply.
        TextView tv1 = (TextView)findViewById(R.id.tw_reply_count);
        if( tv1 != null )
        {
            tv1.setVisibility( View.VISIBLE );
            tv1.setTextColor(Color.rgb(28, 28, 28));
        }

        tv1 = (TextView)findViewById(R.id.tw_retweet_count);
        if( tv1 != null )
        {
            tv1.setVisibility( View.VISIBLE );
            tv1.setTextColor(Color.rgb(28, 28, 28));
        }

        TextView tv2 = (TextView)findViewById(R.id.tw_name);
        if( tv2 != null )
            tv2.setTextColor(Color.rgb(28, 28, 28));
    }

    /**
     * Opens the photo view at index 0 through the controller when one is attached.
     */
    protected void onHandleImageClick(View v)
    {
        if( mViewController != null )
            mViewController.showPhotoview(true, 0);
    }

    /**
     * Starts the Twitter login dialog. Callers set an open flag or a pending action first, so
     * onLoggedIn knows what to resume.
     */
    private void twitterLogin()
    {
        // Registering this view is what routes the login result back to onLoggedIn.
        TwitterSDK.getInstance().registerLoginListener(this);
        Context context = getContext();
        Intent intent = Home.getDialogIntent();
        intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
        intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
        // NEW_TASK is set when the context is not a BaseActivity. The dialog is only started when
        // the context is an Activity, so from any other context nothing opens.
        if (!(context instanceof BaseActivity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof Activity)
            ((Activity)context).startActivity(intent);
    }

    /**
     * Returns the tweet behind the story. That is mStory itself when its class name is
     * TwitterItem, otherwise the parsed "twitter" content, which callers check for null.
     */
    private TwitterItem getTwitterItem()
    {
        return mStory.getClassName().equals(CLASSNAME_TWITTERITEM) ? (TwitterItem)mStory
                : (TwitterItem)mStory.getParsedContent("twitter");
    }

    @Override
    public void onLoggedIn()
    {
        // Resumes the work that waited for the login, posted through mHandler. The pending list is
        // reopened first, so a pending retweet or reply finds its list on screen. The listeners
        // are called with null views, which they do not read.
        mHandler.post(new Runnable()
            {
                public void run()
                {
                    if( openTwReplies )
                        mOpenTwReplies.onClick( null );
                    else if( openTwRetweets )
                        mOpenTwRetweets.onClick( null );

                    if( startRetweet )
                    {
                        startRetweet = false;
                        mOnClickRetweet.onClick(null);
                    }

                    if( startReply )
                    {
                        startReply = false;
                        mOnClickReply.onClick(null);
                    }
                }
            });
    }

    @Override
    public void onLoggedOut() 
    {
    }

    @Override
    public void onLoginCancelled()
    {
    }

    /**
     * Dispatches context-menu item ids. 1 likes or retweets, 2 comments or replies, 3 forwards to
     * the share nav button, 4 saves the story, 5 opens it in the browser, 6 and 7 do nothing, and
     * 8 and 9 mark it read or unread. Known ids return true even when the action threw and was
     * logged; unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) 
    {
        boolean handled = false;
        int id = item.getItemId();


        try
        {
            switch( id )
            {
                // A like first opens the like list when it is closed, so the action row and its
                // progress bar exist when mOnClickLikePost runs.
                case 1:
                    
                    if (mStory.isFacebook())
                    {
                        if (!openFbLikes)
                            mOpenFbLikes.onClick(null);

                        mOnClickLikePost.onClick(null);
                    }
                    else if( mStory.isTwitter() )
                    {
                        // For a retweet, the list is opened when closed or when not signed in.
                        // When not signed in, opening it starts the login, and startRetweet makes
                        // onLoggedIn run the retweet afterwards.
                        if( !openTwRetweets || !TwitterSDK.isAuthorized())
                        {
                            startRetweet = true;
                            mOpenTwRetweets.onClick(null);
                        }
                        // When already signed in, the retweet is issued at once on the list just
                        // opened.
                        if( TwitterSDK.isAuthorized() )
                            mOnClickRetweet.onClick(null);
                    }
                    break;


                // Comment and reply follow the same pattern, with startReply resuming the reply
                // after login.
                case 2:
                    if (mStory.isFacebook())
                    {
                        if (!openFbComments)
                            mOpenFbComments.onClick(null);

                        mOnComment.onClick(null);
                    }
                    else if( mStory.isTwitter() )
                    {
                        if( !openTwReplies || !TwitterSDK.isAuthorized())
                        {
                            startReply = true;
                            mOpenTwReplies.onClick(null);
                        }
                        if( TwitterSDK.isAuthorized() )
                            mOnClickReply.onClick(null);
                    }
                    break;

                case 3:
                    {
                        // The share button is looked up in the host activity's window, so the
                        // context must be an Activity whose layout contains nav_share.
                        View v = ((Activity)getContext()).findViewById(R.id.nav_share);
                        onClickNavButton(v);
                    }
                    break;

                case 4:
                    Utils.SaveStory(getContext(), mStory, mChannelId);
                    break;

                case 5:
                    ContentUtils.openInBrowser(getContext(), mStory);
                    break;

                case 6:
                case 7:
                    break;

                // Read state is recorded both through ReadStoryManager and on the story object.
                case 8:
                    ReadStoryManager.onStoryRead(mStory, true);
                    mStory.setStoryRead(true);
                    break;

               case 9:
                    ReadStoryManager.onStoryRead(mStory, false);
                    mStory.setStoryRead(false);
                    break;

                default:
                    return handled;
            }
        }
        catch(Exception e)
        {
            Diagnostics.e("GatewayItemView", e);
        }

        return true;
    }

    private Spanned markupTweet(String tweet) {
        final StringBuilder sb = new StringBuilder();
        boolean inUrl=false;
        boolean inMention=false;
        try
        {
            boolean inHash=false;
            int size = tweet.length();

            for (int i=0; i < size; i++) 
            {
                char nextChar;
                char c = tweet.charAt(i);
                // A space stands in for the character after the last one, so an '@' or '#' at the
                // very end never opens a tag.
                if ((i+1) == size)
                    nextChar = ' ';
                else
                    nextChar = tweet.charAt(i+1);


                // Inside a token, the first character outside its allowed set ends it. Links allow
                // letters, digits and ":/?.", mentions allow letters, digits and '_', and hashtags
                // only letters and digits. The closing tag is written before that character.
                if (inUrl) 
                {
                    if (!Character.isLetterOrDigit(c) && c != ':' && c != '/' && c != '?' && c !='.') 
                    {
                        sb.append("</u></b>");
                        inUrl=false;
                    }
                    sb.append(c);
                }
                else if (inMention) 
                {
                    if (!Character.isLetterOrDigit(c) && c != '_') 
                    {
                        sb.append("</b>");
                        inMention=false;
                    }
                    sb.append(c);
                }
                else if (inHash) 
                {
                    if (!Character.isLetterOrDigit(c)) 
                    {
                        sb.append("</b>");
                        inHash=false;
                    }
                    sb.append(c);
                }
                else if (c == '@' && Character.isLetterOrDigit(nextChar)) 
                {
                    // A token opens only when a letter or digit follows, so a lone "@" or "# "
                    // stays plain text.
                    inMention=true;
                    sb.append("<b>").append(c);
                }
                else if (c == '#' && Character.isLetterOrDigit(nextChar)) 
                {
                    inHash=true;
                    sb.append("<b>").append(c);
                }
                else if (c=='h' && tweet.substring(i).indexOf("http")== 0) 
                {
                    // A link token starts wherever the remaining text begins with "http".
                    inUrl=true;
                    sb.append("<b><u>").append("http");
                    i += "http".length();
                } 
                else 
                {
                    sb.append(c);
                }
            }
            // A token still open at the end of the text is closed, so the tags stay balanced.
            if (inUrl)
                sb.append("</u></b>");
            else if  (inMention || inHash )
                sb.append("</b>");
        }
        catch(Exception e)
        {
            // Any exception during the scan is logged, and the markup built so far is still parsed
            // and returned.
            Diagnostics.e(TAG, e);
        }

        String markup = sb.toString();
        // Html.fromHtml also treats any other markup already in the tweet as HTML.
        return Html.fromHtml(markup);
    }

    /**
     * Resolves the message resource and delegates. Every caller here passes -1 as the title, which
     * selects the default error title.
     */
    private void showErrorDialog(int message_id, Throwable t, int title_id)
    {
        showErrorDialog(getResources().getString(message_id),t,title_id);
    }

    /**
     * Shows an alert with the message, followed by ": " and a description of the throwable when
     * one is available. Rate-limit failures get a fixed resource text instead of the raw message,
     * and descriptions over 150 characters are cut.
     */
    private void showErrorDialog(String message, Throwable t, int title_id)
    {
        StringBuilder sb = new StringBuilder(message);
        if (t != null)
        {
            // The description falls back from the localized message to getMessage and then to
            // toString, treating empty strings like null.
            String thrownMessage = t.getLocalizedMessage();

            if(thrownMessage == null || thrownMessage.length() == 0)
                thrownMessage = t.getMessage();

            if(thrownMessage == null || thrownMessage.length() == 0)
                thrownMessage = t.toString();

            if (thrownMessage != null && thrownMessage.length() > 0)
            {
                int messageMax; // max length of message we are allowing

                sb.append(":").append(" ");
                messageMax = thrownMessage.length();

                if( thrownMessage.indexOf("Rate limit exceeded") != -1 )
                {
                    sb.append(getResources().getString(R.string.rate_limit_exceeded));
                }
                else if (messageMax > 150)
                {
                    // The cut falls just before "Relevant discussions", or else at the first ". "
                    // at or after index 100, or else at index 100. The substring runs through the
                    // cut index. For a 200-character message whose first ". " after 100 sits at
                    // 130, the dialog shows characters 0 to 130, ending with the period.
                    messageMax = thrownMessage.indexOf("Relevant discussions");

                    if (messageMax == -1 )
                        messageMax = thrownMessage.indexOf(". ", 100);

                    if (messageMax == -1)
                        messageMax = 100;

                    sb.append(thrownMessage.substring(0, messageMax+1));
                }
                else
                {
                    sb.append(thrownMessage);
                }
            }
        }

        try
        {
            // The dialog uses title_id when it is positive. If showing the dialog throws, the
            // message is logged and the exception goes no further.
            new AlertDialog.Builder(getContext()).setTitle(
                title_id > 0 ? title_id : R.string.error_title).setMessage(
                sb.toString()).setNegativeButton(R.string.cancel, null).show();
        }
        catch (Exception e)
        {
            Diagnostics.e("GatewayItemView", e.getMessage());
        }
    }

    /**
     * Public re-theme entry. It closes all lists and rebuilds the pane through initialize with the
     * current channel, story and index.
     */
    public void onThemeChanged()
    {
        openTwReplies = false;
        openTwRetweets = false;
        openFbComments = false;
        openFbLikes = false;

        initialize( mChannelId, mStory.getId(), mStoryIdx );
    }
    
    /**
     * Recursively visits every descendant of root and applies setThemedView to each one. Callers
     * pass this view so the whole pane is covered.
     */
    private void onThemeChanged(ViewGroup root)
    {
        int size = root.getChildCount();
        for (int i=0; i < size; i++)
        {
            View v = root.getChildAt(i);
            setThemedView(v);

            if (v instanceof ViewGroup)
                this.onThemeChanged((ViewGroup)v);
        }
    }

    /**
     * Colours one view by its id for the day or night theme. Strip containers get a themed
     * background drawable and the listed text views get a text colour. The two user containers
     * switch between two fixed backgrounds, and the two name headers get inverse text, depending
     * on whether their list is open.
     */
    private void setThemedView(View view)
    {
        boolean isNight;
        boolean setBackground = false;
        boolean setTextColor =  false;
        boolean inverse = false;

        if( AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night)
            isNight = true;
        else
            isNight = false;

        if (view.getId() == R.id.special_items_container 
            || view.getId() ==  R.id.fb_item_content
            || view.getId() == R.id.tw_item_content)
        {
            setBackground = true;
        }
        else if (view.getId() == R.id.story_title 
                 || view.getId() ==  R.id.story_author
                 || view.getId() ==  R.id.reply_text
                 || view.getId() ==  R.id.comment_text
                 || view.getId() ==  R.id.fb_name
                 || view.getId() ==  R.id.comment_timestamp
                 || view.getId() ==  R.id.tw_name
                 || view.getId() ==  R.id.tw_screenname )
        {
            setTextColor = true;
        }
        else if (view.getId() == R.id.tw_user_container )
        {
            View v = findViewById(R.id.tw_user_container);
            if( AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night)
                isNight = true;
            else
                isNight = false;

            // An open list flips the container's background to the value the other theme uses. The
            // name headers below flip their text colour the same way.
            if(openTwReplies || openTwRetweets)
            {
                if(isNight)
                   v.setBackgroundColor(0xFFE6E6E6);
                else
                    v.setBackgroundColor(0xFF191919);
            }
            else
            {
                if(isNight)
                    v.setBackgroundColor(0xFF191919);
                else
                    v.setBackgroundColor(0xFFE6E6E6);
            }
        }
        else if (view.getId() == R.id.fb_name_header )
        {
            // The Facebook name header inverts while the comment or like list is open.
            setTextColor = true;
            if (openFbComments || openFbLikes)
                inverse = true;
        }
        else if (view.getId() == R.id.tw_name_header )
        {
            // The Twitter name header inverts while the reply or retweet list is open.
            setTextColor = true;
            if(openTwReplies || openTwRetweets)
                inverse = true;

        }
        else if (view.getId() == R.id.fb_user_container )
        {
            View v = findViewById(R.id.fb_user_container);
            if( AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night)
                isNight = true;
            else
                isNight = false;

            if(openFbComments || openFbLikes)
            {
                if(isNight)
                   v.setBackgroundColor(0xFFE6E6E6);
                else
                    v.setBackgroundColor(0xFF191919);
            }
            else
            {
                if(isNight)
                    v.setBackgroundColor(0xFF191919);
                else
                    v.setBackgroundColor(0xFFE6E6E6);
            }
        }
    
        // Night and day use two different background drawables for the strip containers.
        if (setBackground)
        {
            Resources res = getContext().getResources();
            if (isNight)
            {
                view.setBackgroundDrawable(res.getDrawable(R.drawable.gateway_fb_comment_background));
            }
            else
            {
                view.setBackgroundDrawable(res.getDrawable(R.drawable.gateway_fb_comment_background_day));
            }
        }

        if (setTextColor)
        {
            Resources res = getContext().getResources();
            TextView tv = (TextView)view;
            // The shadow is cleared first, so only normal night text gets one. Inverse night text
            // is charcoal without a shadow; day text is charcoal, or white when inverse.
            tv.setShadowLayer(0,0,0,0xFF000000);

            if (isNight)
            {
                if (inverse)
                    tv.setTextColor( res.getColor(R.color.charcoal));
                else
                {
                    tv.setTextColor(res.getColor(R.color.white));
                    tv.setShadowLayer(1.2f, 0, -1.2f, 0xFF000000);
                }
            }
            else
            {
                if (inverse)
                    tv.setTextColor( res.getColor(R.color.white));
                else
                    tv.setTextColor(res.getColor( R.color.charcoal));
            }

        }
    }


    /**
     * Carries the pane rect chosen in refreshItemPhoto to the image loader. The base class
     * receives the enclosure, the view's context cast to Activity, and the target view.
     */
    class PaneImageCallback extends ImageLoader.AbsLoadImageCallback
    {
        Rect rc;
        public PaneImageCallback(Enclosure e, View v, Rect rc)
        {
            super(e, (Activity)v.getContext(), v);
            this.rc = rc;
        }

        public Rect getScaledRect()
        {
            return rc;
        }
    }

    /**
     * The object page scripts reach as "Android"; showPhotoview() in the HTML calls
     * onImageClicked. The call is posted through mHandler, so the controller is used on the
     * handler's thread, not the thread the WebView calls in on.
     */
    class JavaScriptInterface
    {
        public void onImageClicked()
        {
            mHandler.post(new Runnable() {

                public void run() {
                    if (mViewController != null)
                        mViewController.showPhotoview(true, 0);
                }

            });
        }
    }

    /**
     * Chrome client for the shared web requester. Alerts are confirmed and confirms and prompts
     * cancelled without any dialog. Returning true tells WebView the dialog was handled, so the
     * page's script goes on at once.
     */
    class MyWebChromeClient extends WebChromeClient
    {
        public boolean onJsAlert(WebView v, String url, String message, JsResult result) 
        { 
            result.confirm();
            return true; 
        } 
         
        public boolean onJsConfirm(WebView v, String url, String message, JsResult result) 
        { 
            result.cancel();
            return true; 
         } 

        public boolean onJsPrompt(WebView v, String url, String message, String defaultValue, JsPromptResult result) 
        { 
            result.cancel();
            return true; 
        }
    }

    /**
     * Controller that shows the photo and web views. setViewController sets it,
     * terminateViewRequests clears it, and each use checks it for null.
     */
    protected GatewayItemViewer mViewController = null;
    public void setViewController(GatewayItemViewer controller)
    {
        mViewController = controller;
    }

    //////////////////////////////////////////////////////////////////////
    // Background update stuff
    //////////////////////////////////////////////////////////////////////

    Runnable mStatusSuccess = new Runnable()
    {
        // Rebuilds the Twitter header row after a status fetch, posted to mHandler; nothing
        // happens when there is no handler.
        public void run()
        {
            Diagnostics.d(TAG, "mStatusSuccess, Twitter status received");
            if (mHandler != null)
            {
                mHandler.post(new Runnable() 
                {
                    public void run() 
                    {
                        LinearLayout specialsContainer;
                        specialsContainer = (LinearLayout)findViewById(R.id.special_items_container);
                        specialsContainer.removeAllViews();
                        initializeTwitterContent(specialsContainer);
                    }
                });
            }
        }
    };

    /**
     * Success callback that redraws the comment list from whatever the item has downloaded.
     */
    Runnable mMoreCommentsListener = new Runnable()
    {
        public void run()
        {
            updateFacebookComments();
        }
    };

    /**
     * Used as the like download's success callback and as the tail of its error path. It redraws
     * the like list, then updateFacebookText fixes the action row's wording.
     */
    Runnable mMoreLikesListener = new Runnable()
    {
        public void run()
        {
            updateFacebookLikes();
            updateFacebookText();
        }
    };

    /**
     * Used as the retweet download's success callback and as the tail of its error path. It
     * refreshes the header counts, then redraws the retweet list.
     */
    Runnable mMoreRetweetsListener = new Runnable()
    {
        public void run()
        {
            updateTwitterText();
            updateTwitterRetweets();
        }
    };
}
