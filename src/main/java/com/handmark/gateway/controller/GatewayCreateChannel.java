/*
 * Drives a multi-screen dialog for creating, editing, sharing and deleting a user channel. The
 * about form, genre picker, source search, share screen and custom Facebook share screen all sit
 * in one layout and are swapped by visibility, with mCurScreen recording which one is showing.
 * Source-search adapters feed selected-source adapters held in static fields, and getTabAdapter
 * builds and binds both kinds. Submitting packs the title, description, path, privacy and selected
 * URLs into a server call run on a background thread. onFinishedProgress, posted back through
 * mHandler, chains a feed refresh and then shows the share screen or opens the new channel, while
 * onCancelButtonClicked undoes one screen step at a time.
 */
package com.handmark.gateway.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.gateway.ChannelViewer;
import com.handmark.gateway.Home;
import com.handmark.gateway.adapters.AbsBaseSourceAdapter;
import com.handmark.gateway.adapters.BaseSelectedAdapter;
import com.handmark.gateway.adapters.BaseSourceAdapter;
import com.handmark.gateway.adapters.FacebookShareAdapter;
import com.handmark.gateway.adapters.FlickrSelectedAdapter;
import com.handmark.gateway.adapters.FlickrSourceAdapter;
import com.handmark.gateway.adapters.KeywordSelectedAdapter;
import com.handmark.gateway.adapters.KeywordSourceAdapter;
import com.handmark.gateway.adapters.RssSelectedAdapter;
import com.handmark.gateway.adapters.RssSourceAdapter;
import com.handmark.gateway.adapters.TwitterSelectedAdapter;
import com.handmark.gateway.adapters.TwitterSourceAdapter;
import com.handmark.gateway.adapters.YoutubeSelectedAdapter;
import com.handmark.gateway.adapters.YoutubeSourceAdapter;
import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.gateway.widget.GatewayPaneOverlay;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;
import com.handmark.mpp.server.MppDeleteChannel;
import com.handmark.mpp.server.MppEditChannel;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.ShareHelper;
import com.handmark.mpp.util.Utils;

public class GatewayCreateChannel extends ChannelCasterBaseDialog {
	private static final String TAG="GatewayCreateChannel";
	
	/**
	 * Search-result adapters for the add-sources screen, one per source tab. Being static, they
	 * outlast this controller instance. clearSourceAdapters nulls them whenever the user leaves
	 * that screen, and getTabAdapter recreates them lazily on the next tab visit.
	 */
	static YoutubeSourceAdapter mYoutubeAdapter=null;
	static FlickrSourceAdapter mFlickrAdapter=null;
	static TwitterSourceAdapter mTwitterAdapter=null;
	static RssSourceAdapter mRssAdapter=null;
	static KeywordSourceAdapter mKeywordAdapter=null;
	/**
	 * Adapters holding the sources chosen for the channel, one per tab. getSelectedSourceCount
	 * sums them and createTheChannel asks each for its URLs. They are static and cleared only on
	 * cancel from the about screen or after a finished share, create or delete, so onCreate
	 * refills them from an edited channel only while they are still empty.
	 */
	static YoutubeSelectedAdapter mYoutubeSelections=null;
	static FlickrSelectedAdapter mFlickrSelections=null;
	static TwitterSelectedAdapter mTwitterSelections=null;
	static RssSelectedAdapter mRssSelections=null;
	static KeywordSelectedAdapter mKeywordSelections=null;
	/**
	 * Lists for the custom share screen, built in getTabAdapter with argument 0 for friends_tab
	 * and 1 for groups_tab and dropped again by clearShareAdapters.
	 */
	static FacebookShareAdapter mFbFriendsAdapter=null;
	static FacebookShareAdapter mFbGroupsAdapter=null;
	
	/**
	 * Set from the CHANNELID extra; a null or empty value means a new channel is being created
	 * rather than an existing one edited or shared.
	 */
	private String mChannelID="";
	private String mChannelName="";
	private String mChannelDesc="";
	/**
	 * Full folder path of the chosen genre, sent as the channel path. Share messages show only the
	 * text after its last '/'.
	 */
	private String mChannelCategory="";
	/**
	 * -1 means no color is known yet; selectGenre replaces -1 with a fixed grey before painting
	 * the genre button.
	 */
	private int mChannelColor=-1;
	/**
	 * Id returned by MppCreateChannel; when set, finishing opens ChannelViewer on the new channel.
	 */
	private String mNewChannelId=null;
	private Bookmark mGenre=null;	
	
	private ProgressBar mProgressBar=null;
	private EditText mSearchText=null;
	/**
	 * Only assigned on the edit path; populateSelectionAdapters reads feeds from it, so it must be
	 * set before that call.
	 */
	private GroupDataCache gMyChannels=null;
	
    private Channel mChannel=null;
    private boolean mEditMode=false;
    private boolean mShareMode=false;
    /**
     * Latched true by the first createTheChannel attempt, so that selectGenre can resume the
     * create once a missing genre has been picked.
     */
    private boolean mCreateTheChannel=false;
    /**
     * Screen code: 0 about form, 1 genre top level, 2 genre category lists, 4 add sources, 5 share
     * result, 6 custom Facebook share. The shown code assigns no other value, and onResume,
     * onRestoreInstanceState, the back button and the create button all branch on it.
     */
    private int mCurScreen=0;

	@Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        // The base class must run first because every findViewById below depends on the layout it
        // sets up.
        super.onCreate(activity, savedInstanceState);
        
    	// A GENRE extra preselects a genre from the catalog and takes its folder path and color,
    	// so a new channel can skip the genre picker.
    	String genreID = getIntent().getStringExtra("GENRE");
    	if (genreID != null && genreID.length() > 0) {
    		GroupDataCache cache = GroupDataCache.getCatalog();
    		if (cache != null) {
    			mGenre = cache.getBookmarkById(genreID);
    	        if (mGenre != null) {
    	        	mChannelCategory = mGenre.getFullFolderPath(cache);
    	        	mChannelColor = cache.getChannelColor(mGenre);
    	        }
    		}
    	}

    	// Read up front because share mode is decided inside the edit branch below.
    	String dialogMode = getIntent().getStringExtra("dialogmode");
    	
    	// Pull out the channel details from the ID passed in (if this is an edit)
        mChannelID = getIntent().getStringExtra("CHANNELID");
        // Edit path: load the channel from the my-channels cache and copy its title, description,
        // color and genre into the fields the form and the server call use.
        if (mChannelID != null && mChannelID.length() > 0) {
            gMyChannels = GroupDataCache.getMyChannels();
            if (gMyChannels != null) {
            	mChannel = gMyChannels.getChannelById(mChannelID);
            	
    			// Selections are static, so after recreation they may already hold the user's
    			// edits; refilling only when the count is 0 keeps those edits and avoids adding
    			// the channel's feeds twice.
    			if (getSelectedSourceCount() == 0)
    				populateSelectionAdapters(mChannel);
            	
        		mEditMode = true;
        		
        		// The genre is the parent of the channel's bookmark, looked up in the same
        		// my-channels cache.
        		Bookmark bookmark = gMyChannels.getBookmarkById(mChannel.getBookmarkId());
        		mGenre = gMyChannels.getBookmarkById(bookmark.getParentId());
        		
        		if (mGenre != null)
        			mChannelCategory = mGenre.getFullFolderPath(gMyChannels);
	        	mChannelName = mChannel.getTitle();
	        	mChannelDesc = mChannel.getDescription();
	        	
	        	// When the my-channels copy has no color (-1), the color is taken from the channel
	        	// with the same id in the default GroupDataCache instance.
	        	if (mChannel.getColor() == -1) {
	        		Channel ch = GroupDataCache.getInstance().getChannelById(mChannelID);
	        		mChannel.setColor(ch.getColor());
	        	}
	        	mChannelColor = mChannel.getColor();
	        	
	        	// dialogmode "share" turns the edit into share mode: the form is skipped and the
	        	// channel is resubmitted at once further down.
	        	if (dialogMode != null && dialogMode.equals("share")) {
	        		mEditMode = false;
	        		mShareMode = true;
	        	}
            }
        }

    	// Phone-only spacing for the search bar. LayoutParams fields are in pixels, so bare
    	// numbers here are raw pixels while Utils.getDIP values are density-scaled.
    	if (!mIsTabletDevice) {
        	View v = findViewById(R.id.search_bar);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
        	if (mIsMediumPhone)
        		params.height = 42;
        	else if (mIsXHighDensity)
        		params.height = Utils.getDIP(43);
        	
        	RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)findViewById(R.id.search_bar_background).getLayoutParams();
        	rparams.topMargin = 2;
        	rparams.bottomMargin = 2;
        	rparams.leftMargin = 10;
        	rparams.rightMargin = 10;
        	
        	rparams = (RelativeLayout.LayoutParams)findViewById(R.id.search_icon).getLayoutParams();
        	rparams.leftMargin = 28;
        	
        	rparams = (RelativeLayout.LayoutParams)findViewById(R.id.searchbar_text).getLayoutParams();
        	rparams.rightMargin = 53;

        	rparams = (RelativeLayout.LayoutParams)findViewById(R.id.clear_search).getLayoutParams();
        	rparams.rightMargin = 33;

        	rparams = (RelativeLayout.LayoutParams)findViewById(R.id.progressbar).getLayoutParams();
        	rparams.rightMargin = 33;
    	}    	
    	
    	TextView tv = (TextView) findViewById(R.id.action_name);
    	tv.setTextSize(getTitleTextSize());
    	tv.setTypeface(Configuration.getHelveticaCondensedFont());

    	tv = (TextView) findViewById(R.id.tell_others_where);
    	tv.setTypeface(Configuration.getHelveticaCondensedFont());

    	// Search text size defaults to 12 and becomes 16 on extra-large or medium-density large
    	// screens in the else branch below.
    	float textsize = 12;
    	if (mIsMediumPhone) {
    		if (Configuration.isPortrait()) {
				ViewGroup.LayoutParams params = findViewById(R.id.cancel_btn).getLayoutParams();
	        	params.width = 75;
	        	params = findViewById(R.id.create_btn).getLayoutParams();
	        	params.width = 75;
				
	        	params = findViewById(R.id.genre_row1).getLayoutParams();
	        	params.height = 116;
	        	params = findViewById(R.id.genre_row2).getLayoutParams();
	        	params.height = 116;
	        	params = findViewById(R.id.genre_row3).getLayoutParams();
	        	params.height = 116;
	        	params = findViewById(R.id.genre_row4).getLayoutParams();
	        	params.height = 116;
	        	View v = findViewById(R.id.genre_column);
				v.setPadding(5, 0, 5, 0);
    		}
    		else {
				View v = findViewById(R.id.genre_row1);
				v.getLayoutParams().height = 135;
				v.setPadding(0, 5, 0, 10);
				v = findViewById(R.id.genre_row2);
				v.getLayoutParams().height = 135;
				v.setPadding(0, 5, 0, 10);
				v = findViewById(R.id.genre_row3);
				v.getLayoutParams().height = 135;
				v.setPadding(0, 5, 0, 10);
				v = findViewById(R.id.genre_row4);
				v.getLayoutParams().height = 135;
				v.setPadding(0, 5, 0, 10);
				v = findViewById(R.id.genre_column);
				v.setPadding(40, 0, 40, 0);
    		}
        	findViewById(R.id.btn_back).getLayoutParams().height = 40;
    		findViewById(R.id.cancel_btn).getLayoutParams().height = 40;
        	findViewById(R.id.create_btn).getLayoutParams().height = 40;
    	}
    	else {
			int height = Utils.getDIP(116);
    		// Large tablets replace the density-scaled row height with a fixed 175 pixels for all
    		// four genre rows.
    		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity)) {
    			textsize = 16;
    			height = 175;
    		}
        	findViewById(R.id.genre_row1).getLayoutParams().height = height;
        	findViewById(R.id.genre_row2).getLayoutParams().height = height;
        	findViewById(R.id.genre_row3).getLayoutParams().height = height;
        	findViewById(R.id.genre_row4).getLayoutParams().height = height;
    	}

    	// One search field serves both the add-sources and custom share screens; its watcher
    	// debounces searches through mSearchRunnable.
    	mSearchText=(EditText)findViewById(R.id.searchbar_text);
    	mSearchText.addTextChangedListener(mSearchTextWatcher);
    	mSearchText.setBackgroundDrawable(null);
    	mSearchText.setTextSize(textsize);
    	
    	mProgressBar=(ProgressBar)findViewById(R.id.progressbar);

        // Each share target is a composite button whose overlay child receives the click;
        // updateButtonItem sets its label.
        View shareFb = findViewById(R.id.share_to_facebook);
        shareFb.findViewById(R.id.overlay).setOnClickListener(mOnClickShareFacebook);
        updateButtonItem(shareFb,R.string.share_to_facebook);

        View shareTw = findViewById(R.id.share_to_twitter);
        shareTw.findViewById(R.id.overlay).setOnClickListener(mOnClickShareTwitter);
        updateButtonItem(shareTw,R.string.tweet);

        View shareEmail = findViewById(R.id.share_to_email);
        shareEmail.findViewById(R.id.overlay).setOnClickListener(mOnClickShareEmail);
        updateButtonItem(shareEmail,R.string.share_email);
        
        findViewById(R.id.name_text).setBackgroundDrawable(null);
        findViewById(R.id.clear_search).setOnClickListener(mOnClickClearSearch);
    	findViewById(R.id.btn_back).setOnClickListener(mOnClickCancel);

    	// The title button reads Save when editing and Create otherwise; the same choice is
    	// repeated wherever the about screen is shown again.
    	int button_text_id;
    	if (mEditMode)
    		button_text_id = R.string.guide_save;
    	else
    		button_text_id = R.string.create;
        View create = findViewById(R.id.create_btn);
        create.setOnClickListener(mOnClickCreate);
        if (mIsXHighDensity)
        	create.getLayoutParams().width = Utils.getDIP(67);
        updateTitleButtonItem(create,button_text_id);

        View cancel = findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(mOnClickCancel);
        if (mIsXHighDensity)
        	cancel.getLayoutParams().width = Utils.getDIP(67);
        updateTitleButtonItem(cancel,R.string.cancel);

        View aboutScreen = findViewById(R.id.about_screen);

        View genre = aboutScreen.findViewById(R.id.genre_btn);
        genre.findViewById(R.id.overlay).setOnClickListener(mOnClickGenre);
        updateButtonItem(genre,R.string.select_genre);
        
        View addSourcesBtn = aboutScreen.findViewById(R.id.add_sources_btn);
        addSourcesBtn.findViewById(R.id.overlay).setOnClickListener(mOnClickAddSources);
        if (mEditMode)
        	updateButtonItem(addSourcesBtn,R.string.add_more_sources);
        else
        	updateButtonItem(addSourcesBtn,R.string.add_sources);

        // The delete button gets a fixed red overlay; it stays visible only in edit mode and is
        // hidden for new channels below.
        View delChannelBtn = aboutScreen.findViewById(R.id.delete_channel_btn);
        updateButtonItem(delChannelBtn,R.string.delete_channel);
        GatewayChannelOverlay overlay = (GatewayChannelOverlay) delChannelBtn.findViewById(R.id.overlay);
        overlay.setChannelColor(Color.rgb(149, 11, 11));
        overlay.setOnClickListener(mOnClickDeleteChannel);
        
        // The description watcher caps the text at 255 characters and mirrors it into
        // mChannelDesc.
        EditText edittext = (EditText)aboutScreen.findViewById(R.id.channel_description);
        edittext.addTextChangedListener(mDescTextWatcher);
 
        RadioGroup group = (RadioGroup)aboutScreen.findViewById(R.id.shared_status_group);
        group.setOnCheckedChangeListener(mOnSharedTabChanged);

        // The about screen and the add-sources screen share mOnSourceTabChanged, which tells them
        // apart by whether add_sources_screen is visible.
        group = (RadioGroup)aboutScreen.findViewById(R.id.sources_group_header);
        group.setOnCheckedChangeListener(mOnSourceTabChanged);

        Resources res = getContext().getResources();
        
        View addsourcesScreen=findViewById(R.id.add_sources_screen);
        
        group = (RadioGroup)addsourcesScreen.findViewById(R.id.sources_group_header);
        group.setOnCheckedChangeListener(mOnSourceTabChanged);
        
        ListView lv = (ListView)addsourcesScreen.findViewById(R.id.sources_list);
        lv.setDivider(res.getDrawable(R.drawable.horizontal_line));
        lv.setDividerHeight(2);

        View customShareScreen=findViewById(R.id.custom_share_screen);
        
        group = (RadioGroup)customShareScreen.findViewById(R.id.sources_group_header);
        group.setOnCheckedChangeListener(mOnCustShareTabChanged);
        
        lv = (ListView)customShareScreen.findViewById(R.id.share_list);
        lv.setDivider(res.getDrawable(R.drawable.horizontal_line));
        lv.setDividerHeight(2);
        
        // Each genre pane gets its image and the shared mOnClickGenreCat listener, which maps the
        // pane id to a catalog attribute.
        View genreTop = findViewById(R.id.genre_top_screen);
        GatewayPaneOverlay pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.local_pane);
        setGenrePaneImage(pane,R.drawable.cat_local);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.oncampus_pane);
        setGenrePaneImage(pane,R.drawable.cat_oncampus);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.sports_pane);
        setGenrePaneImage(pane,R.drawable.cat_sports);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.news_pane);
        setGenrePaneImage(pane,R.drawable.cat_news);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.entertainment_pane);
        setGenrePaneImage(pane,R.drawable.cat_entertainment);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.humor_pane);
        setGenrePaneImage(pane,R.drawable.cat_humor);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.life_pane);
        setGenrePaneImage(pane,R.drawable.cat_life);

        pane = (GatewayPaneOverlay) genreTop.findViewById(R.id.misc_pane);
        setGenrePaneImage(pane,R.drawable.cat_misc);
        
        // Size and font tweaks for each screen; they depend on the device flags set by the base
        // class.
        layoutAboutScreen();
        layoutAddSourcesScreen();
        layoutCustomShareScreen();
        layoutShareScreen();
        
        // Edit mode prefills the form from the channel and shows the selected sources list.
        if (mEditMode) {
    		View screen = findViewById(R.id.about_screen);
    		screen.findViewById(R.id.selected_sources).setVisibility(View.VISIBLE);
    		
        	TextView tv1 = (TextView) findViewById(R.id.action_name);
        	tv1.setText(R.string.edit_channel);

        	EditText et = (EditText)screen.findViewById(R.id.name_text);
        	et.setText(mChannel.getTitle());		

        	et = (EditText)screen.findViewById(R.id.channel_description);
        	et.setText(mChannel.getDescription());		
        	
        	overlay = (GatewayChannelOverlay) genre.findViewById(R.id.overlay);
        	overlay.setChannelColor(mChannel.getColor());

        	if (mGenre != null) {
        		tv = (TextView)genre.findViewById(R.id.text);
        		tv.setText(mGenre.getTitle());
        	}
        	group = (RadioGroup)aboutScreen.findViewById(R.id.shared_status_group);
        	if (mChannel.isPublic())
        		group.check(R.id.public_tab);
        	else
        		group.check(R.id.private_tab);
        	
        	// Checking the keyword tab fires mOnSourceTabChanged while add_sources_screen is
        	// hidden, which draws the keyword selections on the about screen.
        	group = (RadioGroup)aboutScreen.findViewById(R.id.sources_group_header);
        	group.check(R.id.keyword_tab);

        	delChannelBtn.setVisibility(View.VISIBLE);
        }
        else if (mShareMode) {
    		findViewById(R.id.about_screen).setVisibility(View.GONE);
			findViewById(R.id.share_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);
			findViewById(R.id.btn_back).setVisibility(View.GONE);
			
			updateTitleButtonItem(create,R.string.done);

        	TextView tv1 = (TextView) findViewById(R.id.action_name);
    		tv1.setText(R.string.share_channel);

    		TextView tv2 = (TextView) findViewById(R.id.success_message);
    		String msg;
    		
    		if (mEditMode)
    			msg = getContext().getString(R.string.update_success_message);
    		else
    			msg = getContext().getString(R.string.create_success_message);
    		msg = msg.replace("CHANNELNAME", mChannelName);
    		// The message shows only the last path segment; for "Sports/Local", lastIndexOf gives
    		// 6, pos is 7, and "Local" replaces CATERGORY. With no '/', pos is 0 and the whole
    		// path is used.
    		int pos = mChannelCategory.lastIndexOf('/') + 1;
    		msg = msg.replace("CATERGORY", mChannelCategory.substring(pos));
    		tv2.setText(setSpanBetweenTokens(msg, "@", new StyleSpan(Typeface.BOLD)));
    		
    		mCurScreen = 5;
    		
    		group = (RadioGroup)aboutScreen.findViewById(R.id.shared_status_group);
    		group.check(R.id.public_tab);
    		
    		// Resubmits the channel as public through MppEditChannel, because mShareMode is set;
    		// on success onFinishedProgress refreshes Home and shows the share screen.
    		createTheChannel();
        }
        else {
        	if (mGenre != null) {
        		tv = (TextView)genre.findViewById(R.id.text);
        		tv.setText(mGenre.getTitle());
        		overlay = (GatewayChannelOverlay) genre.findViewById(R.id.overlay);
        		overlay.setChannelColor(mChannelColor);
        	}
        	group = (RadioGroup)aboutScreen.findViewById(R.id.shared_status_group);
        	group.check(R.id.private_tab);
        	
        	delChannelBtn.setVisibility(View.GONE);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If a Facebook sharing option is still checked on return, but the user is not logged in
		// to Facebook, fall back to private.
		if (mCurScreen == 0) {
    		View screen = findViewById(R.id.about_screen);
    		RadioButton ballfb = (RadioButton)screen.findViewById(R.id.all_fb_tab);
    		RadioButton bcustom = (RadioButton)screen.findViewById(R.id.custom_tab);
    		if (ballfb.isChecked() || bcustom.isChecked()) {
            	RadioGroup group = (RadioGroup)screen.findViewById(R.id.shared_status_group);
        		if (!FacebookSDK.isLoggedIn())
        			group.check(R.id.private_tab);
    		}
		}

		// The share screen is rebuilt so its message reflects the current name and category.
		if (mCurScreen == 5)
			showShareScreen();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the form state and the screen code; selections need no saving because they live in
        // static fields.
        outState.putString("CHANNELID", mChannelID);
        outState.putString("channelname", mChannelName);
        outState.putString("channeldesc", mChannelDesc);
        outState.putString("channelgenre", mChannelCategory);
        outState.putInt("screen", mCurScreen);
        outState.putInt("genrecolor", mChannelColor);
        outState.putBoolean("editmode", mEditMode);
        
        if (mGenre != null)
        	outState.putString("genreitemid", mGenre.getId());
        
        View aboutScreen = findViewById(R.id.about_screen);
        // Only the private/public choice is kept; onRestoreInstanceState treats a missing value as
        // private.
        outState.putBoolean("isprivate", ((RadioButton)aboutScreen.findViewById(R.id.private_tab)).isChecked());
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
    	// Restores the fields, then redraws whichever screen mCurScreen names.
    	mChannelID = savedState.getString("CHANNELID");
    	mChannelName = savedState.getString("channelname");
    	mChannelDesc = savedState.getString("channeldesc");
    	mChannelCategory = savedState.getString("channelgenre");
    	mCurScreen = savedState.getInt("screen", 0);
    	mChannelColor = savedState.getInt("genrecolor", -1);
    	mEditMode = savedState.getBoolean("editmode", false);
    	
    	String genreItemId = savedState.getString("genreitemid");
    	boolean isPrivate = savedState.getBoolean("isprivate", true);

		// The genre is looked up in the catalog first and then in my channels. The genre button is
		// repainted only when the cache that found it reports a color other than -1.
		if (genreItemId != null && genreItemId.length() > 0) {
    		GroupDataCache cache = GroupDataCache.getCatalog();
    		mGenre = cache.getBookmarkById(genreItemId);
    		if (mGenre == null) {
    			cache = GroupDataCache.getMyChannels();
        		mGenre = cache.getBookmarkById(genreItemId);
    		}
    		
    		if (mGenre != null) {
    	        int color = cache.getChannelColor(mGenre);
    	        if (color != -1) {
    	        	mChannelCategory = mGenre.getFullFolderPath(GroupDataCache.getCatalog());
    	        	mChannelColor = color;
    	    		View genre = findViewById(R.id.genre_btn);
    	    		GatewayChannelOverlay overlay = (GatewayChannelOverlay) genre.findViewById(R.id.overlay);
    	    		overlay.setChannelColor(mChannelColor);
    	    		TextView tv = (TextView)genre.findViewById(R.id.text);
    	    		tv.setText(mGenre.getTitle());
    	        }
    		}
    	}
    	
		// Static selections survived recreation, so each tab's list is redrawn; the last call
		// leaves the keyword selections showing.
		if (getSelectedSourceCount() > 0) {
    		View screen = findViewById(R.id.about_screen);
    		screen.findViewById(R.id.selected_sources).setVisibility(View.VISIBLE);
    		getTabAdapter(screen, R.id.rss_tab);
    		getTabAdapter(screen, R.id.flickr_tab);
    		getTabAdapter(screen, R.id.youtube_tab);
    		getTabAdapter(screen, R.id.twitter_tab);
    		getTabAdapter(screen, R.id.keyword_tab);
    	}
		
		// Each branch reproduces the visibility and title that the matching forward navigation had
		// set.
		if (mCurScreen == 0) {
    		View screen = findViewById(R.id.about_screen);
			screen.setVisibility(View.VISIBLE);
    		RadioGroup group = (RadioGroup)screen.findViewById(R.id.shared_status_group);
    		if (isPrivate)
    			group.check(R.id.private_tab);
    		else
    			group.check(R.id.public_tab);
		}
		else if (mCurScreen == 1) {
			findViewById(R.id.about_screen).setVisibility(View.GONE);
			findViewById(R.id.genre_top_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);
			findViewById(R.id.create_btn).setVisibility(View.GONE);
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        	TextView tv = (TextView) findViewById(R.id.action_name);
    		tv.setText(R.string.category);
		}
		else if (mCurScreen == 2) {
			findViewById(R.id.about_screen).setVisibility(View.GONE);
			findViewById(R.id.genre_cat_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);
			findViewById(R.id.create_btn).setVisibility(View.GONE);
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		}
		else if (mCurScreen == 4) {
			findViewById(R.id.about_screen).setVisibility(View.GONE);
			findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.add_sources_screen).setVisibility(View.VISIBLE);
        	TextView tv = (TextView) findViewById(R.id.action_name);
    		tv.setText(R.string.add_sources);
        	View create = findViewById(R.id.create_btn);
			updateTitleButtonItem(create,R.string.guide_add);
		}
		else if (mCurScreen == 5) {
			showShareScreen();
		}
		else if (mCurScreen == 6) {
			showCustomShareScreen();
		}
	}

	@Override
	protected boolean onCancelButtonClicked() {
		View out = null;
		View in = null;

		// From the about form, back leaves the dialog and drops every static adapter, so the next
		// open starts empty.
		if (mCurScreen == 0) {
			clearSelectionAdapters();
			clearSourceAdapters();
			clearShareAdapters();
			getActivity().finish();
		}
		else if (mCurScreen == 1) {
    		in = findViewById(R.id.about_screen);
    		// Genre top level back to the about form, restoring the Cancel/Create buttons and the
    		// form title.
    		out = findViewById(R.id.genre_top_screen);
			findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
    		findViewById(R.id.create_btn).setVisibility(View.VISIBLE);
    		findViewById(R.id.btn_back).setVisibility(View.GONE);
        	TextView tv = (TextView) findViewById(R.id.action_name);
        	if (mEditMode)
        		tv.setText(R.string.edit_channel);
        	else
        		tv.setText(R.string.create_channel);
    		mCurScreen = 0;
		}
		else if (mCurScreen == 2) {
			// genre_cat_screen is a stack of ListViews, one per level drilled into. Back pops the
			// top list, or returns to the genre top level when only one remains. The chosen genre
			// is cleared either way.
			FrameLayout frame = (FrameLayout)findViewById(R.id.genre_cat_screen);

			mGenre=null;
			int childCount = frame.getChildCount();
			if (childCount == 1) {
				in = findViewById(R.id.genre_top_screen);
				out = frame;
		        TextView tv = (TextView) findViewById(R.id.action_name);
				tv.setText(R.string.category);
				mCurScreen = 1;
			}
			else {
				// After popping, the previous list is made visible again and the title is set from
				// the bookmark of its adapter; for example, with 3 children the child at index 2
				// is removed and index 1 shown.
				frame.removeViewAt(childCount-1);
				
				ListView lv = (ListView)frame.getChildAt(childCount-2);
				ChannelGuideAdapter adapter = (ChannelGuideAdapter)lv.getAdapter();
				Bookmark bookmark = GroupDataCache.getCatalog().getBookmarkById(adapter.getBookmarkId());
				if (bookmark != null) {
		    		TextView tv = (TextView) findViewById(R.id.action_name);
					tv.setText(bookmark.getTitle());
				}
				lv.setVisibility(View.VISIBLE);
			}
		}
		else if (mCurScreen == 4) {
			// Leaving add sources discards the search adapters, while the selections made there
			// stay in the selection adapters.
			findViewById(R.id.search_bar).setVisibility(View.GONE);
    		out = findViewById(R.id.add_sources_screen);
    		in = findViewById(R.id.about_screen);

        	TextView tv = (TextView) findViewById(R.id.action_name);
        	if (mEditMode)
        		tv.setText(R.string.edit_channel);
        	else
        		tv.setText(R.string.create_channel);

        	int button_text_id;
        	if (mEditMode)
        		button_text_id = R.string.guide_save;
        	else
        		button_text_id = R.string.create;
	        View createBtn = findViewById(R.id.create_btn);
			updateTitleButtonItem(createBtn, button_text_id);
			
			// The Create button is re-enabled because the add-sources screen disables it until a
			// source is picked.
			clearSourceAdapters();
			
			enableTitleButton(createBtn,true);
    		mCurScreen = 0;
		}
		else if (mCurScreen == 6) {
			// Leaving custom share drops the Facebook friend and group adapters and restores the
			// form title and button.
			findViewById(R.id.search_bar).setVisibility(View.GONE);
    		out = findViewById(R.id.custom_share_screen);
    		in = findViewById(R.id.about_screen);

    		TextView tv = (TextView) findViewById(R.id.action_name);
        	if (mEditMode)
        		tv.setText(R.string.edit_channel);
        	else
        		tv.setText(R.string.create_channel);

        	int button_text_id;
        	if (mEditMode)
        		button_text_id = R.string.guide_save;
        	else
        		button_text_id = R.string.create;
	        View createBtn = findViewById(R.id.create_btn);
			updateTitleButtonItem(createBtn, button_text_id);
			
			clearShareAdapters();
			
			enableTitleButton(createBtn,true);
    		mCurScreen = 0;
		}
		
		// Back slides the incoming view in from the left (-1 parent width to 0) and the outgoing
		// view out to the right (0 to +1), the reverse of forward navigation, over 500 ms.
		if (in != null && out != null) {
	    	TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
	    	inanim.setDuration(500);
		
	    	TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			outanim.setDuration(500);
		
			out.startAnimation(outanim);
			out.setVisibility(View.GONE);
		
			in.startAnimation(inanim);
			in.setVisibility(View.VISIBLE);
		}
		
		return true;
	}

	/**
	 * Wires a genre pane to mOnClickGenreCat and loads its bitmap. Any exception is logged and
	 * GatewayApp.tryMemoryRecovery is called, leaving that pane without an image.
	 */
	private void setGenrePaneImage(GatewayPaneOverlay pane, int resid) {
        try {
    		pane.setOnClickListener(mOnClickGenreCat);
    		pane.setPaneMode(2);
    		Resources res = getContext().getResources();
            BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(resid);
        	pane.setImageBitmap(drawable.getBitmap());
        }
		catch (Exception e) {
    		Diagnostics.e(TAG, e);
        	GatewayApp.tryMemoryRecovery();
		}
	}

    /**
     * Phones get density-scaled bar heights, 10 to 14 pixel side margins and top padding on the
     * source tabs; extra-large devices get a 56 pixel name bar. Text sizes then follow the screen
     * class.
     */
    private void layoutAboutScreen() {
		int height;
    	View screen = findViewById(R.id.about_screen);
    	
    	if (!mIsTabletDevice) {
    		if (mIsMediumPhone || !mIsXHighDensity) {
    		}
    		
        	findViewById(R.id.name_bar).getLayoutParams().height = Utils.getDIP(40);
        	View v = screen.findViewById(R.id.sources_group_header);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        	params.height = Utils.getDIP(40);
        	params.leftMargin = 14;
        	params.rightMargin = 14;
        	
        	RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)screen.findViewById(R.id.indicator_group).getLayoutParams();
        	params1.leftMargin = 10;
        	params1.rightMargin = 10;
        	
        	params1 = (RelativeLayout.LayoutParams)screen.findViewById(R.id.selections_list).getLayoutParams();
        	params1.leftMargin = 14;
        	params1.rightMargin = 14;
        	
        	LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams)screen.findViewById(R.id.channel_description).getLayoutParams();
        	llparams.leftMargin = 14;
        	llparams.rightMargin = 14;

        	LinearLayout.LayoutParams llparams1 = (LinearLayout.LayoutParams)screen.findViewById(R.id.genre_btn).getLayoutParams();
        	if (mIsMediumPhone)
        		llparams1.bottomMargin = 10;
        	llparams1.leftMargin = 10;
        	llparams1.rightMargin = 10;

        	LinearLayout.LayoutParams llparams2 = (LinearLayout.LayoutParams)screen.findViewById(R.id.add_sources_btn).getLayoutParams();
        	llparams2.leftMargin = 10;
        	llparams2.rightMargin = 10;

        	LinearLayout.LayoutParams llparams3 = (LinearLayout.LayoutParams)screen.findViewById(R.id.delete_channel_btn).getLayoutParams();
        	llparams3.leftMargin = 10;
        	llparams3.rightMargin = 10;

        	LinearLayout.LayoutParams llparams4 = (LinearLayout.LayoutParams)screen.findViewById(R.id.shared_status_group).getLayoutParams();
        	llparams4.leftMargin = 14;
        	llparams4.rightMargin = 14;

        	LinearLayout.LayoutParams llparams5 = (LinearLayout.LayoutParams)screen.findViewById(R.id.shared_status_label).getLayoutParams();
        	llparams5.leftMargin = 14;

        	llparams5 = (LinearLayout.LayoutParams)screen.findViewById(R.id.name_bar).getLayoutParams();
        	llparams5.leftMargin = 14;
        	llparams5.rightMargin = 14;

    		screen.findViewById(R.id.keyword_tab).setPadding(0, Utils.getDIP(10), 0, 0);
    		screen.findViewById(R.id.twitter_tab).setPadding(0, Utils.getDIP(10), 0, 0);
    		screen.findViewById(R.id.youtube_tab).setPadding(0, Utils.getDIP(10), 0, 0);
    		screen.findViewById(R.id.flickr_tab).setPadding(0, Utils.getDIP(10), 0, 0);
    		screen.findViewById(R.id.rss_tab).setPadding(0, Utils.getDIP(10), 0, 0);
    	}
    	else if (mIsXLargeDevice) {
    		height = 56;
    		findViewById(R.id.name_bar).getLayoutParams().height = height;
    	}
    	
    	float textsize;
    	float smalltextsize;
    	RadioButton button;
    	
    	TextView tv = (TextView)screen.findViewById(R.id.name_label);
    	// Label text is 16 on extra-large or medium-density large screens and 12 elsewhere; the
    	// radio tabs use 20 or 14 under the same test.
    	if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
    		textsize = 16;
    	else
    		textsize = 12;
    	tv.setTypeface(Configuration.getHelveticaCondensedFont());
    	tv.setTextSize(textsize);
    	
    	tv = (TextView)screen.findViewById(R.id.shared_status_label);
    	tv.setTypeface(Configuration.getHelveticaCondensedFont());
    	tv.setTextSize(textsize);
    	
    	EditText etv = (EditText)screen.findViewById(R.id.name_text);
    	etv.setTextSize(textsize);
    	
    	etv = (EditText)screen.findViewById(R.id.channel_description);
    	etv.setTextSize(textsize);
    	
    	if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
    		smalltextsize = 20;
    	else
    		smalltextsize = 14;

    	button = (RadioButton)screen.findViewById(R.id.private_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    	button.setTextSize(smalltextsize);

    	button = (RadioButton)screen.findViewById(R.id.public_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    	button.setTextSize(smalltextsize);

    	button = (RadioButton)screen.findViewById(R.id.all_fb_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    	button.setTextSize(smalltextsize);

    	button = (RadioButton)screen.findViewById(R.id.all_fb_other_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    	button.setTextSize(smalltextsize);

    	button = (RadioButton)screen.findViewById(R.id.custom_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    	button.setTextSize(smalltextsize);    	
    }

    /**
     * Phones run the tab strip and list edge to edge with a white list background. Scrolling hides
     * the keyboard everywhere except extra-large devices in portrait.
     */
    private void layoutAddSourcesScreen() {
    	View screen = findViewById(R.id.add_sources_screen);
    	
    	if (!mIsTabletDevice) {
    		screen.findViewById(R.id.keyword_tab).setBackgroundResource(R.drawable.tab_middle_background);
    		screen.findViewById(R.id.rss_tab).setBackgroundResource(R.drawable.tab_middle_background);
    		screen.setPadding(0, 0, 0, 0);
    		
        	View v = screen.findViewById(R.id.sources_group_header);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        	params.height = Utils.getDIP(40);
        	params.leftMargin = 0;
        	params.rightMargin = 0;

        	screen.findViewById(R.id.keyword_tab).setPadding(0, Utils.getDIP(10), 0, 0);
        	screen.findViewById(R.id.twitter_tab).setPadding(0, Utils.getDIP(10), 0, 0);
        	screen.findViewById(R.id.youtube_tab).setPadding(0, Utils.getDIP(10), 0, 0);
        	screen.findViewById(R.id.flickr_tab).setPadding(0, Utils.getDIP(10), 0, 0);
        	screen.findViewById(R.id.rss_tab).setPadding(0, Utils.getDIP(10), 0, 0);

        	RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)screen.findViewById(R.id.indicator_group).getLayoutParams();
        	params1.leftMargin = 0;
        	params1.rightMargin = 0;
        	
        	v = screen.findViewById(R.id.sources_list);
        	v.setBackgroundColor(Color.WHITE);
        	params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        	params.leftMargin = 0;
        	params.rightMargin = 0;
    	}
    	
    	// On extra-large devices the scroll listener is attached only in landscape; all other
    	// devices always get it.
    	if (mIsXLargeDevice) {    		
    		if (!mIsPortrait) {
    			ListView lv = (ListView)screen.findViewById(R.id.sources_list);
    			lv.setOnScrollListener(mOnScrollListener);
    		}
    	}
    	else {
			ListView lv = (ListView)screen.findViewById(R.id.sources_list);
			lv.setOnScrollListener(mOnScrollListener);
    	}
    	
		float textsize;
		TextView tv = (TextView)screen.findViewById(R.id.source_message);
    	if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
    		textsize = 18;
    	else
    		textsize = 14;
    	if (!mIsTabletDevice)
    		tv.setPadding(10, 0, 10, 0);
    	tv.setTypeface(Configuration.getHelveticaCondensedFont());
    	tv.setTextSize(textsize);
    }

    /**
     * Same pattern as the add-sources screen for the Facebook share list: phone margins of 14
     * pixels, and a keyboard-hiding scroll listener except on extra-large devices in portrait.
     */
    private void layoutCustomShareScreen() {
    	View screen = findViewById(R.id.custom_share_screen);
    	
    	if (!mIsTabletDevice) {
        	View v = screen.findViewById(R.id.sources_group_header);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        	params.leftMargin = 14;
        	params.rightMargin = 14;

        	RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)screen.findViewById(R.id.indicator_group).getLayoutParams();
        	params1.leftMargin = 14;
        	params1.rightMargin = 14;
        	
        	params1 = (RelativeLayout.LayoutParams)screen.findViewById(R.id.share_list).getLayoutParams();
        	params1.leftMargin = 14;
        	params1.rightMargin = 14;
    	}
    	
    	if (mIsXLargeDevice) {    		
    		if (!mIsPortrait) {
    			ListView lv = (ListView)screen.findViewById(R.id.share_list);
    			lv.setOnScrollListener(mOnScrollListener);
    		}
    	}
    	else {
			ListView lv = (ListView)screen.findViewById(R.id.share_list);
			lv.setOnScrollListener(mOnScrollListener);
    	}
    	
    	RadioButton button;

    	button = (RadioButton)screen.findViewById(R.id.friends_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());

    	button = (RadioButton)screen.findViewById(R.id.groups_tab);
    	button.setTypeface(Configuration.getHelveticaCondensedFont());
    }

    private void layoutShareScreen() {
    }
    
	/**
	 * Builds one level of the genre category stack. Single choice mode lets mOnClickGenreItem mark
	 * the picked row with setItemChecked.
	 */
	private ListView createListView() {
		Context context = getContext();
		ListView lv=new ListView(context);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setVerticalScrollBarEnabled(false);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setPadding(Utils.getDIP(40), Utils.getDIP(20), Utils.getDIP(40), Utils.getDIP(5));
		return lv;
	}

	/**
	 * Submits the channel when the form is complete, or in share mode regardless. Otherwise it
	 * sends the user to the first missing piece: name, then sources, then genre.
	 */
	private void createTheChannel() {
		try {
	    	if (Diagnostics.getInstance().isEnabled(4))
	    		Diagnostics.d(TAG, "createTheChannel");
	    	
	    	// Set before validation, so that a later selectGenre call re-enters this method and
	    	// finishes the submit without another tap.
	    	mCreateTheChannel = true;
	    	View aboutScreen = findViewById(R.id.about_screen);
	    	// isAboutComplete also copies the name field into mChannelName; in share mode it is
	    	// skipped and the name comes from onCreate.
	    	if (mShareMode || isAboutComplete()) {
		    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(aboutScreen.getWindowToken(), 0);
		    	
		    	MppCreateChannel ps;
	    		// A new channel uses MppCreateChannel; edit and share mode use MppEditChannel on
	    		// the existing bookmark. Both go through the same setters below.
	    		if (!mEditMode && !mShareMode)
	    			ps = new MppCreateChannel(this);
	    		else
	    			ps = new MppEditChannel(this, mChannel.getBookmarkId());
	    		
		    	ps.setDescription(mChannelDesc);
		    	ps.setTitle(mChannelName);
		    	// Private checked sends makePrivate. Otherwise makePublic is sent for a new
		    	// channel or a channel that was not public; an already public channel gets neither
		    	// call.
		    	RadioButton privateBtn = (RadioButton) aboutScreen.findViewById(R.id.private_tab);
		    	if (privateBtn.isChecked())
		    		ps.makePrivate();
		    	else if (mChannel == null)
		    		ps.makePublic();
		    	else if (!mChannel.isPublic())
		    		ps.makePublic();
		    	ps.setPath(mChannelCategory);
		    	
		    	// Each non-null selection adapter appends its chosen URLs to the request; tabs the
		    	// user never opened contribute nothing.
		    	if (mKeywordSelections != null)
		    		mKeywordSelections.addSelectedUrls(ps);
		    	
		    	if (mTwitterSelections != null)
		    		mTwitterSelections.addSelectedUrls(ps);
		    	
		    	if (mFlickrSelections != null)
		    		mFlickrSelections.addSelectedUrls(ps);
		    	
		    	if (mYoutubeSelections != null)
		    		mYoutubeSelections.addSelectedUrls(ps);
		    	
		    	if (mRssSelections != null)
		    		mRssSelections.addSelectedUrls(ps);
		    	
		    	// Outside share mode the title switches to the updating or creating text with a
		    	// spinner until onFinishedProgress resets it.
		    	if (!mShareMode) {
		    		TextView tv = (TextView)findViewById(R.id.action_name);
		    		if (mEditMode)
		    			tv.setText(R.string.updating_elipsis);
		    		else
		    			tv.setText(R.string.creating_elipsis);

		    		findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
		    	}
		    	
		    	// The request runs off the UI thread and reports back through onFinishedProgress.
		    	new Thread(ps).start();
	    	}
	    	else {
				// Only the first missing item is acted on. A null view is passed to the listeners
				// because their onClick bodies ignore it.
				if (mChannelName.length() == 0) {
			    	new AlertDialog.Builder(getContext())
			    		.setTitle(R.string.error_title)
			        	.setMessage(R.string.no_channel_name)
			        	.setNegativeButton(R.string.close, null).show();
			    	aboutScreen.findViewById(R.id.name_text).requestFocus();
				}
				else if (getSelectedSourceCount() == 0) {
					mOnClickAddSources.onClick(null);
				}
				else if (mGenre == null) {
					mOnClickGenre.onClick(null);
				}
	    	}
		}
		catch (Exception e) {
			// Failures are only logged; the screen is left as it was.
			Diagnostics.e(TAG, "Unable to create the channel: " + e.getMessage());
		}
	}

	/**
	 * Asks the adapters of the current search screen to move their pending selections. It only
	 * acts on screens 4 and 6, so calls from other screens do nothing.
	 */
	private void movePendingSelections() {
		if (mCurScreen == 4) {
	    	if (mYoutubeAdapter != null)
	    		mYoutubeAdapter.movePendingSelections();
	    	if (mFlickrAdapter != null)
	    		mFlickrAdapter.movePendingSelections();
	    	if (mTwitterAdapter != null)
	    		mTwitterAdapter.movePendingSelections();
	    	if (mRssAdapter != null)
	    		mRssAdapter.movePendingSelections();
	    	if (mKeywordAdapter != null)
	    		mKeywordAdapter.movePendingSelections();
		}
		else if (mCurScreen == 6) {
	    	if (mFbFriendsAdapter != null)
	    		mFbFriendsAdapter.movePendingSelections();
	    	if (mFbGroupsAdapter != null)
	    		mFbGroupsAdapter.movePendingSelections();
		}
	}
	
	/**
	 * Nulls the Facebook share adapters so the next visit to the custom share screen rebuilds
	 * them.
	 */
	private void clearShareAdapters() {
		mFbFriendsAdapter=null;
		mFbGroupsAdapter=null;
	}
	
	/**
	 * Dropping these references discards every selected source held in the static fields.
	 */
	private void clearSelectionAdapters() {
		mYoutubeSelections=null;
		mFlickrSelections=null;
		mTwitterSelections=null;
		mRssSelections=null;
		mKeywordSelections=null;
	}
	
	/**
	 * Detaches the list first so it no longer shows an adapter that is about to be dropped, then
	 * clears each search and nulls the static reference.
	 */
	private void clearSourceAdapters() {
		View v = findViewById(R.id.add_sources_screen);
		ListView lv = (ListView)v.findViewById(R.id.sources_list);
		lv.setAdapter(null);
		
		if (mYoutubeAdapter != null) { 
			mYoutubeAdapter.clearSearch();
			mYoutubeAdapter=null;
		}
		if (mFlickrAdapter != null) {
			mFlickrAdapter.clearSearch();
			mFlickrAdapter=null;
		}
		if (mTwitterAdapter != null) { 
			mTwitterAdapter.clearSearch();
			mTwitterAdapter=null;
		}
		if (mRssAdapter != null) {
			mRssAdapter.clearSearch();
			mRssAdapter=null;
		}
		if (mKeywordAdapter != null) {
			mKeywordAdapter.clearSearch();
			mKeywordAdapter=null;
		}
	}
	
	/**
	 * Returns the adapter for a tab on one of three screens, creating it lazily. Search screens
	 * bind it to their ListView; the about screen reconciles the selection adapter with its source
	 * adapter and redraws the selections by hand.
	 */
	private AbsBaseSourceAdapter getTabAdapter(View screen, int tabId) {
		AbsBaseSourceAdapter adapter = null;

		// Add-sources screen: one search adapter per source tab, bound to sources_list.
		if (screen.getId() == R.id.add_sources_screen) {
	    	if (tabId == R.id.youtube_tab) {
	    		if (mYoutubeAdapter==null)
	    			mYoutubeAdapter = new YoutubeSourceAdapter(mAdapterListener);
	    		adapter = mYoutubeAdapter;
	    	}
	    	else if (tabId == R.id.flickr_tab) {
	    		if (mFlickrAdapter==null)
	    			mFlickrAdapter = new FlickrSourceAdapter(mAdapterListener);
	    		adapter = mFlickrAdapter;
	    	}
	    	else if (tabId == R.id.twitter_tab) {
	    		if (mTwitterAdapter==null)
	    			mTwitterAdapter = new TwitterSourceAdapter(mAdapterListener);
	    		adapter = mTwitterAdapter;
	    	}
	    	else if (tabId == R.id.rss_tab) {
	    		if (mRssAdapter==null)
	    			mRssAdapter = new RssSourceAdapter(mAdapterListener);
	    		adapter = mRssAdapter;
	    	}
	    	else if (tabId == R.id.keyword_tab) {
	    		if (mKeywordAdapter==null)
	    			mKeywordAdapter = new KeywordSourceAdapter(mAdapterListener);
	    		adapter = mKeywordAdapter;
	    	}
	    	
	    	ListView lv = (ListView)screen.findViewById(R.id.sources_list);
			lv.setAdapter(adapter);
		}
		else if (screen.getId() == R.id.custom_share_screen) {
	    	if (tabId == R.id.friends_tab) {
	    		if (mFbFriendsAdapter==null)
	    			mFbFriendsAdapter = new FacebookShareAdapter(mAdapterListener, 0);
	    		adapter = mFbFriendsAdapter;
	    	}
	    	else if (tabId == R.id.groups_tab) {
	    		if (mFbGroupsAdapter==null)
	    			mFbGroupsAdapter = new FacebookShareAdapter(mAdapterListener, 1);
	    		adapter = mFbGroupsAdapter;
	    	}
	    	
	    	ListView lv = (ListView)screen.findViewById(R.id.share_list);
			lv.setAdapter(adapter);
		}
		else {
	    	if (tabId == R.id.youtube_tab) {
	    		if (mYoutubeSelections==null)
	    			mYoutubeSelections = new YoutubeSelectedAdapter(mAdapterListener);
		    	// reconcileSources receives the matching search adapter, which may be null once
		    	// clearSourceAdapters has run.
		    	mYoutubeSelections.reconcileSources(getContext(), mYoutubeAdapter);
	    		adapter = mYoutubeSelections;
	    	}
	    	else if (tabId == R.id.flickr_tab) {
	    		if (mFlickrSelections==null)
	    			mFlickrSelections = new FlickrSelectedAdapter(mAdapterListener);
	    		mFlickrSelections.reconcileSources(getContext(), mFlickrAdapter);
	    		adapter = mFlickrSelections;
	    	}
	    	else if (tabId == R.id.twitter_tab) {
	    		if (mTwitterSelections==null)
	    			mTwitterSelections = new TwitterSelectedAdapter(mAdapterListener);
	    		mTwitterSelections.reconcileSources(getContext(), mTwitterAdapter);
	    		adapter = mTwitterSelections;
	    	}
	    	else if (tabId == R.id.rss_tab) {
	    		if (mRssSelections==null)
	    			mRssSelections = new RssSelectedAdapter(mAdapterListener);
	    		mRssSelections.reconcileSources(getContext(), mRssAdapter);
	    		adapter = mRssSelections;
	    	}
	    	else if (tabId == R.id.keyword_tab) {
	    		if (mKeywordSelections==null)
	    			mKeywordSelections = new KeywordSelectedAdapter(mAdapterListener);
	    		mKeywordSelections.reconcileSources(getContext(), mKeywordAdapter);
	    		adapter = mKeywordSelections;
	    	}

			// selections_list is a plain LinearLayout, so rows are inflated through
			// adapter.getView and added directly. A divider goes before every row but the first,
			// so 3 sources give 3 rows and 2 dividers.
			LinearLayout lv = (LinearLayout) screen.findViewById(R.id.selections_list);
	    	lv.removeAllViews();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (i>0) {
					ImageView divider = new ImageView(getContext());
					divider.setImageResource(R.drawable.divider_horizontal_bright);
					lv.addView(divider, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				View v=adapter.getView(i,null,lv);
				lv.addView(v, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		return adapter;
	}

	/**
	 * Fills a ShareHelper with the channel message and starts the chosen share action.
	 * Placeholders are replaced in the body, and the category uses the last path segment as in
	 * onCreate.
	 */
	private void sendChannelShare(ShareItem item) {
		Context context = getContext();
		ShareHelper helper = new ShareHelper();
		String msg = getContext().getString(R.string.share_mychannel_body);
		msg = msg.replace("CHANNELNAME", mChannelName);
		int pos = mChannelCategory.lastIndexOf('/') + 1;
		msg = msg.replace("CATERGORY", mChannelCategory.substring(pos));
		// Twitter gets an empty DESCRIPTION; every other action gets the channel description.
		if (item.getAction() == ShareItem.TwitterAction) {
			msg = msg.replace("DESCRIPTION", "");
		}
		else {
			msg = msg.replace("DESCRIPTION", mChannelDesc);
		}
		helper.setBody(msg);
		// Facebook shares get no title; Twitter and email get the subject with the channel name.
		if (item.getAction() != ShareItem.FaceBookAction) {
			helper.setTitle(context.getString(R.string.share_mychannel_email_subj).replace("CHANNELNAME", mChannelName));
		}
		helper.setTagline(context.getString(R.string.share_channel_email_tagline));
		helper.setUrl(context.getString(R.string.share_this_app_url));
		helper.startShareAction(context, item);
	}
	
	/**
	 * Reads the name field into mChannelName as a side effect. The form is complete only with a
	 * non-empty name, a genre and at least one selected source.
	 */
	private boolean isAboutComplete() {
    	View screen = findViewById(R.id.about_screen);
    	EditText et = (EditText)screen.findViewById(R.id.name_text);
    	mChannelName = et.getText().toString();
    	return mChannelName.length() != 0 && mGenre != null && getSelectedSourceCount() > 0;
	}
	
	/**
	 * Enables the Add button on the add-sources screen once any search adapter reports a source.
	 */
	private boolean isSourcesComplete() {
		return getFeedSourceCount() > 0;
	}
	
	/**
	 * Total across the search adapters; tabs never opened are null and count as 0.
	 */
	private int getFeedSourceCount() {
		int count = 0;
    	if (mYoutubeAdapter != null)
    		count += mYoutubeAdapter.getSourceCount();
    	if (mFlickrAdapter != null)
    		count += mFlickrAdapter.getSourceCount();
    	if (mTwitterAdapter != null)
    		count += mTwitterAdapter.getSourceCount();
    	if (mRssAdapter != null)
    		count += mRssAdapter.getSourceCount();
    	if (mKeywordAdapter != null)
    		count += mKeywordAdapter.getSourceCount();
		return count;
	}
	
	/**
	 * Total across the selection adapters; null ones count as 0.
	 */
	private int getSelectedSourceCount() {
		int count = 0;
    	if (mYoutubeSelections != null)
    		count += mYoutubeSelections.getSourceCount();
    	if (mFlickrSelections != null)
    		count += mFlickrSelections.getSourceCount();
    	if (mTwitterSelections != null)
    		count += mTwitterSelections.getSourceCount();
    	if (mRssSelections != null)
    		count += mRssSelections.getSourceCount();
    	if (mKeywordSelections != null)
    		count += mKeywordSelections.getSourceCount();
		return count;
	}
	
	/**
	 * Splits the channel content into feed ids (for example "a,b" gives two) and files each feed
	 * known to gMyChannels under a tab chosen from its key; unknown ids are skipped.
	 */
	private void populateSelectionAdapters(Channel channel) {
    	String [] feedids = channel.getContent().split(",");
		View screen = findViewById(R.id.about_screen);
    	BaseSelectedAdapter adapter = null;
    	for (String id : feedids) {
    		Feed feed = gMyChannels.getFeedById(id);
    		if (feed != null) {
    			String key = feed.getKey();
    			// Combined feeds always go to the keyword tab. An empty key is inferred from the
    			// YouTube, Twitter or Flickr attribute; for example an unkeyed YouTube feed
    			// becomes "youtube.video.channel" and lands on the youtube tab.
    			if (feed.hasAttribute(Group.Attributes.Combined)) {
    				key = "search";
    			}
    			else if (key.length() == 0) {
    		        if (feed.hasAttribute(Group.Attributes.YouTube))
    		        	key = "youtube.video.channel";
    		        else if (feed.hasAttribute(Group.Attributes.Twitter))
    		        	key = "twitter.search";
    		        else if (feed.hasAttribute(Group.Attributes.Flickr))
    		        	key = "flickr.public.images";
    			}
    			
    	        // A key still empty after inference means RSS; otherwise the prefix picks the tab.
    	        if (key.length() == 0)
    	        	adapter = (BaseSelectedAdapter) getTabAdapter(screen,R.id.rss_tab);
    	        else if (key.equals("search"))
    	        	adapter = (BaseSelectedAdapter) getTabAdapter(screen,R.id.keyword_tab);
    	        else if (key.startsWith("flickr"))
    	        	adapter = (BaseSelectedAdapter) getTabAdapter(screen,R.id.flickr_tab);
    	        else if (key.startsWith("twitter"))
    	        	adapter = (BaseSelectedAdapter) getTabAdapter(screen,R.id.twitter_tab);
    	        else if (key.startsWith("youtube"))
    	        	adapter = (BaseSelectedAdapter) getTabAdapter(screen,R.id.youtube_tab);
    	        
    	        if( adapter != null ) {
    	        	adapter.addFeed(getContext(), feed);
    	        } else {
    	        	Diagnostics.e(TAG, "populateSelectionAdapters - adapter == null");
    	        }
    		}
    	}
	}
	
	/**
	 * Hides the soft keyboard whenever a list's scroll state changes.
	 */
	AbsListView.OnScrollListener mOnScrollListener=new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
	};

	/**
	 * The title button's action depends on the screen: submit on the form, confirm selections on
	 * add sources, and finish on the share screen.
	 */
	View.OnClickListener mOnClickCreate=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
	    	if (mCurScreen == 0) {
	    		createTheChannel();
	    	}
	    	else if (mCurScreen == 4) {
	    		findViewById(R.id.search_bar).setVisibility(View.GONE);
	    		findViewById(R.id.add_sources_screen).setVisibility(View.GONE);
	    		findViewById(R.id.about_screen).setVisibility(View.VISIBLE);
	    		mCurScreen = 0;
	    		
	    		View screen = findViewById(R.id.about_screen);
	    		getTabAdapter(screen,R.id.rss_tab);
	    		getTabAdapter(screen,R.id.flickr_tab);
	    		getTabAdapter(screen,R.id.youtube_tab);
	    		getTabAdapter(screen,R.id.twitter_tab);
	    		getTabAdapter(screen,R.id.keyword_tab);
	        	int button_text_id;
	        	if (mEditMode)
	        		button_text_id = R.string.guide_save;
	        	else
	        		button_text_id = R.string.create;
		        View createBtn = findViewById(R.id.create_btn);
				updateTitleButtonItem(createBtn, button_text_id);
	        	TextView tv = (TextView) findViewById(R.id.action_name);
	        	if (mEditMode)
	        		tv.setText(R.string.edit_channel);
	        	else
	        		tv.setText(R.string.create_channel);
	    		screen.findViewById(R.id.selected_sources).setVisibility(View.VISIBLE);
	    		clearSourceAdapters();
            	// Checking the keyword tab redraws the keyword selections through
            	// mOnSourceTabChanged, since add_sources_screen is already hidden.
            	RadioGroup group = (RadioGroup)screen.findViewById(R.id.sources_group_header);
            	group.check(R.id.keyword_tab);
	    	}
	    	else if (mCurScreen == 5) {
				getActivity().finish();
		    	if (mNewChannelId != null) {
    				Intent intent = new Intent(getContext(), ChannelViewer.class);
		    		intent.putExtra("CHANNELID", mNewChannelId);
		    		intent.putExtra("BOOKMARKID", "G000");
		    		intent.putExtra("CACHETOUSE", GroupDataCache.MYCREATIONS);
		    		intent.putExtra("NEWCHANNEL", true);
		    		getActivity().startActivity(intent);
		    	}
	    	}
		}
	};
	
	/**
	 * Slides the add-sources screen in from the right, resets its indicators and search text, and
	 * starts a search on the keyword tab.
	 */
	View.OnClickListener mOnClickAddSources=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

	    	TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
	    	inanim.setDuration(500);
			
	    	TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			outanim.setDuration(500);
			
    		View in = findViewById(R.id.add_sources_screen);
    		View out = findViewById(R.id.about_screen);
    		
    		out.startAnimation(outanim);
    		out.setVisibility(View.GONE);
    		
    		in.startAnimation(inanim);
    		in.setVisibility(View.VISIBLE);

    		findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
    		findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
    		findViewById(R.id.btn_back).setVisibility(View.GONE);
        	
        	TextView tv = (TextView) findViewById(R.id.action_name);
    		tv.setText(R.string.add_sources);
    		
        	View create = findViewById(R.id.create_btn);
			updateTitleButtonItem(create,R.string.guide_add);
        	// Add stays disabled until onSourcesChanged finds at least one source.
        	enableTitleButton(create,false);

        	View screen = findViewById(R.id.add_sources_screen);
        	
        	View ind_group=screen.findViewById(R.id.indicator_group);
    		ind_group.findViewById(R.id.ind_keyword).setVisibility(View.INVISIBLE);
    		ind_group.findViewById(R.id.ind_flickr).setVisibility(View.INVISIBLE);
    		ind_group.findViewById(R.id.ind_rss).setVisibility(View.INVISIBLE);
    		ind_group.findViewById(R.id.ind_twitter).setVisibility(View.INVISIBLE);
    		ind_group.findViewById(R.id.ind_youtube).setVisibility(View.INVISIBLE);

        	// Clearing the text fires the search watcher while mCurScreen is still the old value,
        	// so its run call does nothing; the explicit run below, after mCurScreen is set to 4,
        	// starts the search.
        	mSearchText.setText("");
			mSearchText.setHint(R.string.createch_search_hint);

    		RadioGroup group = (RadioGroup)screen.findViewById(R.id.sources_group_header);
    		group.check(R.id.keyword_tab);
    		
    		mCurScreen = 4;
    		
    		mSearchRunnable.run();
		}
	};
	
	/**
	 * Empties the search field, which through the watcher moves pending selections and searches at
	 * once, and refocuses it for typing.
	 */
	View.OnClickListener mOnClickClearSearch=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
    		mSearchText.setText("");
    		mSearchText.requestFocus();
		}
	};
	
	/**
	 * Share buttons on the share screen each build a ShareItem for their action and hand it to
	 * sendChannelShare.
	 */
	View.OnClickListener mOnClickShareFacebook = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendChannelShare(new ShareItem(0, "", ShareItem.FaceBookAction, false));
		}
	};

	View.OnClickListener mOnClickShareTwitter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendChannelShare(new ShareItem(0, "", ShareItem.TwitterAction, true));
		}
	};

	View.OnClickListener mOnClickShareEmail = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendChannelShare(new ShareItem(0, "", ShareItem.EmailAction, false));
		}
	};

	View.OnClickListener mOnClickDeleteChannel=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
    		String message=getContext().getString(R.string.delete_channel_confirm_private);

    		if (mChannel != null) {
	    		if (mChannel.getSubscriberCount() > 1) {
	        		message=getContext().getString(R.string.delete_channel_confirm_public);
	        		message=message.replace("@COUNT@", ""+mChannel.getSubscriberCount());
	    		}
    		}
    		
            new AlertDialog.Builder(getContext())
    			.setTitle(R.string.delete_channel)
            	.setMessage(message)
        		.setPositiveButton(R.string.channel_delete, mOnClickDoDelete)
            	.setNegativeButton(R.string.cancel, null)
            	.show();
		}
	};

	/**
	 * Opens the genre top level, sliding it in from the right, and hides the keyboard raised by
	 * the name field. Cancel and Create give way to the back button.
	 */
	View.OnClickListener mOnClickGenre=new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
	    	inanim.setDuration(500);
			
	    	TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
			outanim.setDuration(500);
			
    		View in = findViewById(R.id.genre_top_screen);
    		View out = findViewById(R.id.about_screen);
    		
    		out.startAnimation(outanim);
    		out.setVisibility(View.GONE);
    		
    		in.startAnimation(inanim);
    		in.setVisibility(View.VISIBLE);
        	
    		View screen = findViewById(R.id.about_screen);
    		EditText et = (EditText)screen.findViewById(R.id.name_text);
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(et.getWindowToken(),0);
        	
        	findViewById(R.id.create_btn).setVisibility(View.GONE);
        	findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        	findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        	
        	TextView tv = (TextView) findViewById(R.id.action_name);
    		tv.setText(R.string.category);
    		
    		mCurScreen = 1;
		}
	};
	
	/**
	 * Maps the tapped pane to a catalog bookmark by attribute. A channel container is selected at
	 * once; otherwise a fresh category list stack is started with that bookmark.
	 */
	View.OnClickListener mOnClickGenreCat=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
    		GroupDataCache cache = GroupDataCache.getCatalog();
    		if (cache != null) {
    			String bookmarkId = "";
	    		Resources res = getContext().getResources();
	    		String title = "";
	    		Bookmark bookmark = null;
	    		if (v.getId() == R.id.local_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[local]");
	    			title = res.getString(R.string.local);
	    		}
	    		else if (v.getId() == R.id.oncampus_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[oncampus]");
	    			title = res.getString(R.string.oncampus);
	    		}
	    		else if (v.getId() == R.id.sports_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[sports]");
	    			title = res.getString(R.string.sports);
	    		}
	    		else if (v.getId() == R.id.news_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[news]");
	    			title = res.getString(R.string.news);
	    		}
	    		else if (v.getId() == R.id.entertainment_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[entertainment]");
	    			title = res.getString(R.string.entertainment);
	    		}
	    		else if (v.getId() == R.id.humor_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[humor]");
	    			title = res.getString(R.string.humor);
	    		}
	    		else if (v.getId() == R.id.life_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[life]");
	    			title = res.getString(R.string.life);
	    		}
	    		else if (v.getId() == R.id.misc_pane) {
	    			bookmark = cache.getBookmarkWithAttribute("[misc]");
	    			title = res.getString(R.string.misc);
	    		}
	    		
	    		if (bookmark != null) {
	    			bookmarkId = bookmark.getId();
	    			// A pane whose bookmark is itself a channel container needs no drill-down.
	    			if (GroupDataCache.getCatalog().isChannelContainer(bookmark)) {
						selectGenre(bookmark);
	    			}
	    			else {
				    	TranslateAnimation inanim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						inanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
				    	inanim.setDuration(500);
						
				    	TranslateAnimation outanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						outanim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
						outanim.setDuration(500);
						
			    		View in = findViewById(R.id.genre_cat_screen);
			    		View out = findViewById(R.id.genre_top_screen);
			    		
			    		out.startAnimation(outanim);
			    		out.setVisibility(View.GONE);
			    		
			    		in.startAnimation(inanim);
			    		in.setVisibility(View.VISIBLE);

			    		TextView tv = (TextView) findViewById(R.id.action_name);
			    		tv.setText(title);

			    		mCurScreen = 2;
			    		
			    		// The stack is emptied before the first list is added, so the back button
			    		// always finds this list at index 0.
			    		FrameLayout frame = (FrameLayout)findViewById(R.id.genre_cat_screen);
			    		frame.removeAllViews();
			    		
		        		ListView listview=createListView();
		    		    ChannelGuideAdapter adapter=new ChannelGuideAdapter(cache, bookmarkId);
		    		    adapter.setOnClickListener(mOnClickGenreItem);
		    		    listview.setAdapter(adapter);
		    		    
		    			frame.addView(listview);
	    			}
	    		}
    		}
		}
	};

	/**
	 * Handles a row in a category list: a non-container pushes a deeper list onto the stack, and a
	 * container becomes the genre.
	 */
	View.OnClickListener mOnClickGenreItem = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
    		Bookmark bItem = (Bookmark)v.getTag();
	
    		FrameLayout frame = (FrameLayout)findViewById(R.id.genre_cat_screen);
		    // The current top list slides out left and a new list for the tapped bookmark slides
		    // in; both stay in the frame so back can pop one level.
		    if (!GroupDataCache.getCatalog().isChannelContainer(bItem)) {
				ListView clv = (ListView)frame.getChildAt(frame.getChildCount()-1);
				TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				anim.setDuration(500);
				anim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
				clv.startAnimation(anim);
				clv.setVisibility(View.GONE);
		    	
	    		ListView lv=createListView();
	    		
	    		TranslateAnimation anim1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				anim1.setDuration(500);
				anim1.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);

	    		ChannelGuideAdapter adapter=new ChannelGuideAdapter(GroupDataCache.getCatalog(),bItem.getId());
	    		adapter.setOnClickListener(mOnClickGenreItem);
	    		lv.setAdapter(adapter);
	    		frame.addView(lv);
	    		
	    		lv.startAnimation(anim1);

	    		TextView tv = (TextView) findViewById(R.id.action_name);
				tv.setText(bItem.getTitle());
	    	}
	    	else {
	    		// The tapped view sits inside a row whose parent is the ListView, so two getParent
	    		// calls reach the list that marks the row checked.
	    		ListView parent = (ListView)v.getParent().getParent();
		    	if (parent == null)
		    		Diagnostics.w(TAG, "mOnClickItem, parent == null");
		    	else {
		   			int position = parent.getPositionForView((View)v.getParent());
		   			parent.setItemChecked( position, true );
		   			selectGenre(bItem);
		    	}
	    	}
		}
	};
	
	
	/**
	 * Debounces searching: each change cancels the pending run. Empty text moves pending
	 * selections and searches at once, and any other text searches after 1000 ms without further
	 * typing.
	 */
	BaseDialogController.LocalTextWatcher mSearchTextWatcher=new BaseDialogController.LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			mHandler.removeCallbacks(mSearchRunnable);
			if (mSearchText.getText().toString().length() == 0)
			{
				movePendingSelections();
				mSearchRunnable.run();
			}
			else
				mHandler.postDelayed(mSearchRunnable, 1000);
		}

	};

	/**
	 * Keeps the description at 255 characters. Setting the cut text re-enters this watcher, which
	 * then finds 255 and does not cut again; for 300 characters the first 255 are kept.
	 */
	BaseDialogController.LocalTextWatcher mDescTextWatcher=new BaseDialogController.LocalTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			View aboutScreen = findViewById(R.id.about_screen);
        	EditText edittext = (EditText)aboutScreen.findViewById(R.id.channel_description);
        	if (edittext.length() > 255)
        		edittext.setText(edittext.getText().toString().substring(0, 255));
        	mChannelDesc = edittext.getText().toString();
		}
	};

	/**
	 * Runs a search on the checked tab of the current search screen. It does nothing on screens
	 * other than 4 and 6.
	 */
	Runnable mSearchRunnable=new Runnable() {
		@Override
		public void run() {
	    	if (Diagnostics.getInstance().isEnabled(4))
	    		Diagnostics.d(TAG, "mSearchRunnable.run()");

	    	AbsBaseSourceAdapter adapter;
	    	View screen = null;
	    	if (mCurScreen==4) {
	    		screen = findViewById(R.id.add_sources_screen);
	    	}
	    	else if (mCurScreen==6) {
	    		screen = findViewById(R.id.custom_share_screen);
	    	}
	    	
	    	if (screen != null) {
	    		RadioGroup group = (RadioGroup)screen.findViewById(R.id.sources_group_header);
	    		// Pending selections are moved before the new search starts, so choices from the
	    		// previous results are kept.
	    		adapter = getTabAdapter(screen, group.getCheckedRadioButtonId());
	    		if (adapter!=null) {
		    		movePendingSelections();
	    			adapter.startSearch(getContext(), mSearchText.getText().toString());
	    		}
	    	}
		}
	};
	
	/**
	 * Private, public and all_fb_other need no action. all_fb starts a Facebook share action with
	 * an empty callback; custom starts one that opens the custom share screen when it completes.
	 */
	RadioGroup.OnCheckedChangeListener mOnSharedTabChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId != R.id.private_tab && checkedId != R.id.public_tab) {
				if (checkedId == R.id.all_fb_tab) {
					ShareHelper helper = new ShareHelper();
					ShareItem sItem = new ShareItem(0, "", ShareItem.FaceBookAction, false);
					helper.startShareAction(getContext(), new Runnable() {
						@Override
						public void run() {
						}
					}, sItem);
				}
				else if (checkedId != R.id.all_fb_other_tab) {
					if (checkedId == R.id.custom_tab) {
						ShareHelper helper = new ShareHelper();
						ShareItem sItem = new ShareItem(0, "", ShareItem.FaceBookAction, false);
						helper.startShareAction(getContext(), new Runnable() {
							@Override
							public void run() {
								showCustomShareScreen();
							}
						}, sItem);
					}
				}
			}
		}
	};
	
	/**
	 * Switching between friends and groups binds that adapter and searches it with the current
	 * text.
	 */
	RadioGroup.OnCheckedChangeListener mOnCustShareTabChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	View screen = findViewById(R.id.custom_share_screen);
			
	    	if (checkedId == R.id.friends_tab) {
	    	}
	    	else if (checkedId == R.id.groups_tab) {
	    	}
			
			AbsBaseSourceAdapter adapter = getTabAdapter(screen,checkedId);
			if (adapter!=null)
				adapter.startSearch(getContext(), mSearchText.getText().toString());
		}
	};
	
	/**
	 * Shared by the add-sources and about screens. While add sources is visible it updates the
	 * help text and searches the new tab; otherwise it redraws the selections of the checked tab.
	 */
	RadioGroup.OnCheckedChangeListener mOnSourceTabChanged=new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

	    	View screen = findViewById(R.id.add_sources_screen);
	    	if (screen.getVisibility()==View.VISIBLE) {
	    		if (!mIsTabletDevice) {
			    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(screen.getWindowToken(),0);
	    		}
    			TextView tv = (TextView)screen.findViewById(R.id.source_message);
	    		if (checkedId == R.id.keyword_tab) {
        			tv.setText(R.string.source1_message);
	    		}
	    		else if (checkedId == R.id.flickr_tab) {
        			tv.setText(R.string.source4_message);
	    		}
	    		else if (checkedId == R.id.youtube_tab) {
        			tv.setText(R.string.source3_message);
	    		}
	    		else if (checkedId == R.id.twitter_tab) {
        			tv.setText(R.string.source2_message);
	    		}
	    		else if (checkedId == R.id.rss_tab) {
	        		tv.setText(R.string.source5_message);
	    		}
	    		
	    		// The spinner is hidden on each tab switch; onSearchStarted shows it again for a
	    		// non-empty search.
	    		mProgressBar.setVisibility(View.GONE);
		    	AbsBaseSourceAdapter adapter = getTabAdapter(screen,checkedId);
		    	if (adapter!=null)
		    		adapter.startSearch(getContext(), mSearchText.getText().toString());
	    	}
	    	else {
	    		screen = findViewById(R.id.about_screen);
		    	getTabAdapter(screen, checkedId);
	    	}
		}
	};
	
	/**
	 * Confirmed delete runs MppDeleteChannel off the UI thread; onFinishedProgress closes the
	 * dialog on success.
	 */
	DialogInterface.OnClickListener mOnClickDoDelete=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
	    	if (Diagnostics.getInstance().isEnabled(4))
	    		Diagnostics.d(TAG, "deleteTheChannel");
	        MppDeleteChannel ps=new MppDeleteChannel(GatewayCreateChannel.this, mChannel.getBookmarkId());
	        new Thread(ps).start();
		}
	};

	/**
	 * Adapter callbacks: show or hide the search spinner and update the per-tab count badges.
	 */
	AbsBaseSourceAdapter.SourceAdapterListener mAdapterListener = new AbsBaseSourceAdapter.SourceAdapterListener() {
		@Override
		public void onSearchStarted(AbsBaseSourceAdapter adapter) {
			// Keyword searches never show the spinner, and other tabs show it only for a non-empty
			// term, with the clear button hidden meanwhile.
			switch (adapter.getAdapterId())
			{
			case BaseSourceAdapter.KEYWORD_ADAPTER:
				break;
			default:
				if (mProgressBar != null) {
					if (adapter.getSearchTerm().length() > 0) {
						findViewById(R.id.clear_search).setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
		
		// Restores the clear button in place of the spinner whatever the outcome.
		@Override
		public void onSearchFinished(AbsBaseSourceAdapter adapter) {
			if (mProgressBar != null) {
				findViewById(R.id.clear_search).setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onSourcesChanged(AbsBaseSourceAdapter adapter) {
			// Adapter ids 0 to 4 map to the youtube, flickr, twitter, rss and keyword indicators.
			// Any other id leaves indicatorId at 0, and no indicator is updated.
			int indicatorId=0;
			switch (adapter.getAdapterId())
			{
			case BaseSourceAdapter.YOUTUBE_ADAPTER:
				indicatorId = R.id.ind_youtube;
				break;
			case BaseSourceAdapter.FLICKR_ADAPTER:
				indicatorId = R.id.ind_flickr;
				break;
			case BaseSourceAdapter.TWITTER_ADAPTER:
				indicatorId = R.id.ind_twitter;
				break;
			case BaseSourceAdapter.RSS_ADAPTER:
				indicatorId = R.id.ind_rss;
				break;
			case BaseSourceAdapter.KEYWORD_ADAPTER:
				indicatorId = R.id.ind_keyword;
				break;
			}

			// Search adapters report to the add-sources indicators and selection adapters to the
			// about screen ones.
			View screen;
			if (adapter.isSourceAdapter()) {
				screen=findViewById(R.id.add_sources_screen);
			}
			else {
				screen=findViewById(R.id.about_screen);
			}
			View group = screen.findViewById(R.id.indicator_group);
			View indicator = null;
			if (group != null && indicatorId != 0)
				indicator = group.findViewById(indicatorId);
    		// The badge shows the count when it is above 0 and is hidden otherwise.
    		if (indicator != null) {
        		int count = adapter.getSourceCount();
        		if (count > 0) {
        			((TextView) indicator.findViewById(R.id.count)).setText(""+count);
        			indicator.setVisibility(View.VISIBLE);
        		}
        		else
        			indicator.setVisibility(View.INVISIBLE);
    		}
    		
    		// Only search adapters on screen 4 can enable Add, and only once some tab has a
    		// source.
    		if (adapter.isSourceAdapter()) {
        		if (mCurScreen == 4)
        			enableTitleButton(findViewById(R.id.create_btn),isSourcesComplete());
    		}
    	}
	};

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		final MppServerBase fps = ps;
		final int fcode = completionCode;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (fps.isResponeError()) {
					TextView tv = (TextView) findViewById(R.id.action_name);
		    		if (mEditMode)
		    			tv.setText(R.string.edit_channel);
		    		else
		    			tv.setText(R.string.create_channel);
					findViewById(R.id.action_progress).setVisibility(View.GONE);
					String message;
					// Completion codes 503 and 408 get the network-unavailable and timeout texts;
					// any other error shows the server's response string.
					if (fcode == 503) {
						message = getContext().getString(R.string.networkunavailable);
					} else if (fcode == 408) {
						message = getContext().getString(R.string.networktimeout);
					} else {
						message = fps.getResponeString();
					}
					try {
						new AlertDialog.Builder(getContext()).
						setMessage(message).setPositiveButton(R.string.ok, null).show();
					}
					catch (Exception e) {
						Diagnostics.e(TAG, e.getMessage());
					}
				}
				else if (mShareMode) {
					clearSelectionAdapters();
					clearSourceAdapters();
					Home.refresh(true, false);
					showShareScreen();
				}
				else if (fps.getCallId() == SuperCallConstants.MppDeleteChannel) {
					clearSelectionAdapters();
					clearSourceAdapters();
					clearShareAdapters();
					Home.refresh(true, false);
	        		MppRSS mf=new MppRSS(null, true);
	        		new Thread(mf).start();
					getActivity().finish();
				}
				else {
					View aboutScreen = findViewById(R.id.about_screen);
					RadioButton b = (RadioButton) aboutScreen.findViewById(R.id.public_tab);
					// MppRSS is the last step of a create or edit: a public channel goes to the
					// share screen, and a private one closes the dialog and, after a create, opens
					// the new channel.
					if (fps.getCallId() == SuperCallConstants.MppRSS) {
						clearSelectionAdapters();
						clearSourceAdapters();
						if (b.isChecked()) {
							showShareScreen();
						}
						else {
							getActivity().finish();
					    	if (mNewChannelId != null) {
					    		if (Diagnostics.getInstance().isEnabled(4))
					    			Diagnostics.e(TAG, "The new channelid = " + mNewChannelId);
								Intent intent = new Intent(getContext(), ChannelViewer.class);
					    		intent.putExtra("CHANNELID", mNewChannelId);
					    		intent.putExtra("BOOKMARKID", "G000");
					    		intent.putExtra("CACHETOUSE", GroupDataCache.MYCREATIONS);
					    		intent.putExtra("NEWCHANNEL", true);
					    		getActivity().startActivity(intent);
					    	}
						}
					}
					else if (fps.getCallId() == SuperCallConstants.MppCreateChannel) {
				    	MppCreateChannel cc=(MppCreateChannel)fps;
						mNewChannelId = cc.getNewChannelId();
				    	GroupDataCache.replaceInstance(GroupDataCache.MYCREATIONS,cc.getCatalogCache());
				    	Home.refresh(false, true);
		        		MppRSS mf=new MppRSS(GatewayCreateChannel.this, mNewChannelId, null);
		        		new Thread(mf).start();
					}
					else if (mChannel != null) {
						if (fps.getCallId() == SuperCallConstants.MppDeleteChannel) {
					    	MppDeleteChannel cc=(MppDeleteChannel)fps;
					    	GroupDataCache.replaceInstance(GroupDataCache.MYCREATIONS,cc.getCatalogCache());
						}
						Home.refresh(true, true);
		        		MppRSS mf=new MppRSS(GatewayCreateChannel.this, mChannel.getId(), null);
		        		new Thread(mf).start();
					}
				}
			}
		});
	}
	
    /**
     * Shows the result screen with a success message, with the text between the @ tokens in bold,
     * and sets mCurScreen to 5 so the create button becomes Done.
     */
    private void showShareScreen() {
		findViewById(R.id.about_screen).setVisibility(View.GONE);
		findViewById(R.id.share_screen).setVisibility(View.VISIBLE);
		findViewById(R.id.cancel_btn).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		findViewById(R.id.action_progress).setVisibility(View.GONE);
		
        View createBtn = findViewById(R.id.create_btn);
		updateTitleButtonItem(createBtn,R.string.done);

		TextView tv2 = (TextView) findViewById(R.id.success_message);
		String msg;
		
		if (mEditMode)
			msg = getContext().getString(R.string.update_success_message);
		else
			msg = getContext().getString(R.string.create_success_message);
		msg = msg.replace("CHANNELNAME", mChannelName);
		// As in onCreate, only the part after the last '/' of the category goes into the message.
		int pos = mChannelCategory.lastIndexOf('/') + 1;
		msg = msg.replace("CATERGORY", mChannelCategory.substring(pos));
		tv2.setText(setSpanBetweenTokens(msg, "@", new StyleSpan(Typeface.BOLD)));
		
		if (!mShareMode) {
			TextView tv1 = (TextView) findViewById(R.id.action_name);
			if (mEditMode)
				tv1.setText(R.string.channel_updated);
			else						
				tv1.setText(R.string.channel_created);
		}
		
		mCurScreen = 5;
    }
    
    /**
     * Opens the Facebook friends and groups picker with Save disabled, resets its indicators and
     * the search text, and searches the friends tab.
     */
    private void showCustomShareScreen() {
		findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.custom_share_screen).setVisibility(View.VISIBLE);
		findViewById(R.id.about_screen).setVisibility(View.GONE);
		findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.action_name);
		tv.setText(R.string.custom);
		
        View createBtn = findViewById(R.id.create_btn);
		updateTitleButtonItem(createBtn,R.string.guide_save);
    	enableTitleButton(createBtn,false);

    	View screen = findViewById(R.id.custom_share_screen);
    	
    	View ind_group=screen.findViewById(R.id.indicator_group);
		ind_group.findViewById(R.id.ind_friends).setVisibility(View.INVISIBLE);
		ind_group.findViewById(R.id.ind_groups).setVisibility(View.INVISIBLE);

    	mSearchText.setText("");
		mSearchText.setHint(R.string.search);
		mSearchText.requestFocus();

		RadioGroup group = (RadioGroup)screen.findViewById(R.id.sources_group_header);
		group.check(R.id.friends_tab);
		
		mCurScreen = 6;
		
		// Runs after mCurScreen is 6, so the search targets the custom share screen.
		mSearchRunnable.run();
    }
    
    /**
     * Makes the bookmark the genre, returns to the about form, and repaints the genre button with
     * the catalog color, or grey when the catalog reports -1.
     */
    private void selectGenre(Bookmark bItem) {
    	mGenre=bItem;
    	
		findViewById(R.id.about_screen).setVisibility(View.VISIBLE);
		findViewById(R.id.genre_top_screen).setVisibility(View.GONE);
		findViewById(R.id.genre_cat_screen).setVisibility(View.GONE);
		findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.create_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);
    	
    	TextView tv = (TextView) findViewById(R.id.action_name);
    	if (mEditMode)
    		tv.setText(R.string.edit_channel);
    	else
    		tv.setText(R.string.create_channel);
		mCurScreen = 0;
		
		mChannelColor = GroupDataCache.getCatalog().getChannelColor(mGenre);
		// The path comes from the catalog, the same cache that supplied the bookmark in both
		// pickers.
		mChannelCategory = mGenre.getFullFolderPath(GroupDataCache.getCatalog());
		
		if (mChannelColor == -1)
			mChannelColor = Color.rgb(68, 68, 68);
		
		View genre = findViewById(R.id.genre_btn);
		GatewayChannelOverlay overlay = (GatewayChannelOverlay) genre.findViewById(R.id.overlay);
		overlay.setChannelColor(mChannelColor);
		tv = (TextView)genre.findViewById(R.id.text);
		tv.setText(mGenre.getTitle());
		
    	enableTitleButton(findViewById(R.id.create_btn),true);
    	
    	// If a submit was attempted earlier and stopped for a missing genre, it is retried now.
    	if (mCreateTheChannel)
    		createTheChannel();
	}
    
    public static CharSequence setSpanBetweenTokens(CharSequence text,
            String token, CharacterStyle... cs) {
        // Start and end refer to the points where the span will apply
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        // With no token, indexOf gives -1, so start is 0 and end is -1; with a single token end is
        // -1 too. Either way the text is returned unchanged.
        if (start > -1 && end > -1) {
            // Copy the spannable string to a mutable spannable string
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }

            // Delete the tokens before and after the span
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);

            text = ssb;
        }

        return text;
    }
}
