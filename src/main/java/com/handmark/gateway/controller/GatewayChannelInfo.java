/*
 * Shows a dialog with one channel's details (title, author, genre path, rating or subscriber
 * count, description) and the buttons to subscribe, edit, view, share or flag it. onCreate reads
 * the intent extras to pick a GroupDataCache and find the Channel, and finishes the activity when
 * no channel is found. onResume then calls initializeScreen, which fills each section from the
 * shared channel, mCache, isMyChannel and isSubscribed fields. Rating, subscribe and unsubscribe
 * requests run on new threads, and their listeners post view updates through mHandler. Sharing
 * builds a message from the channel's catalog path and hands it to ShareHelper.
 */
package com.handmark.gateway.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.ChannelViewer;
import com.handmark.gateway.Home;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.MppUser;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppChannelSub;
import com.handmark.mpp.server.MppChannelUnsub;
import com.handmark.mpp.server.MppRateChannel;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppViewChannels;
import com.handmark.mpp.util.ShareHelper;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.ActionItem;
import com.handmark.quickaction.QuickActionPopover;

/**
 * Every section filler and button handler dereferences channel, so they all rely on onCreate
 * having located it.
 */
public class GatewayChannelInfo extends ChannelCasterBaseDialog {

	private static final String TAG = "GatewayChannelInfo";
	
	/**
	 * True when the intent's ALREADYVIEWING extra is set; setButtonBar then hides and skips the
	 * View button on chandet_button2.
	 */
	protected boolean bAlreadyViewing = false;
	/**
	 * Cache the channel was found in. It comes from the CACHETOUSE extra or from
	 * resolveCacheForChannelid, and it supplies the genre path and the View button's CACHETOUSE
	 * extra.
	 */
	protected GroupDataCache mCache;
	protected Channel channel;
	/**
	 * Raw CACHETOUSE extra, -1 when absent; it is also passed unchanged to MppRateChannel.
	 */
	protected int whichCache;
	protected boolean isMyChannel;
	/**
	 * Both flags are computed once in onCreate; isSubscribed is later re-read by refreshScreen
	 * after a subscribe or unsubscribe completes.
	 */
	protected boolean isSubscribed;
	/**
	 * When false, setTitleBar hides the share button instead of wiring it.
	 */
	protected boolean shareEnabled = true;
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		
		Intent intent = getIntent();
		// -1 means no cache was named, so the lookup below falls back to resolveCacheForChannelid.
		whichCache = intent.getIntExtra("CACHETOUSE", -1);
		if (whichCache != -1)
			mCache = GroupDataCache.getInstance(whichCache);
		
		String channelId = intent.getStringExtra("CHANNELID");
		bAlreadyViewing = intent.getBooleanExtra("ALREADYVIEWING", false);
		// Only a non-empty CHANNELID triggers the lookup; otherwise channel stays null.
		if (channelId != null && channelId.length() > 0) {
		    isMyChannel = GroupDataCache.isCreatedByMe(channelId);
	        isSubscribed = GroupDataCache.getInstance().channelIsSubscribed(channelId);

	        if (mCache == null)
			    mCache = resolveCacheForChannelid(channelId);
	        if (mCache != null) {
                // The user's own channels are always read from the my-channels cache, even when
                // the intent named a different cache.
                if (isMyChannel) {
                    channel = GroupDataCache.getMyChannels().getChannelById(channelId);
                } else {
                    channel = mCache.getChannelById(channelId); 
                }
	        }
	        if (channel == null && isMyChannel) {
	            // couldn't find the channel in mycoll so try and resolve channelid to channel object another way
	            channel = GroupDataCache.resolveChannel(channelId);
	            // The background refresh is allowed three retries; on success its result replaces
	            // the MYCREATIONS cache.
	            new RefreshMyChannelsTask(3).execute(); // refresh my channels
	        }
	        // Without a channel none of the screen can be filled, so the activity is closed.
	        if (channel == null) {
	            Diagnostics.e(TAG, "Unable to locate channel '" + channelId + "'");
	            getActivity().finish();
	        }
		}
	}
	
	@Override
	public void onResume() {
		// The screen is refilled on every resume, so values changed elsewhere, for example in the
		// edit dialog, appear when this dialog returns to the front.
		initializeScreen();
	}

	/**
	 * Finds a cache that holds the channel. The user's own channels go to the my-channels cache.
	 * Others are checked in favorites, then the catalog, then the public catalog, taking the first
	 * whose channelIsSubscribed is true. For example, a channel found only in the public catalog
	 * fails the first two checks and returns getPublicCatalog(). It returns null when no cache
	 * reports the channel.
	 */
	GroupDataCache resolveCacheForChannelid(String channelid) {
	    GroupDataCache cache = null;
	    
        if (GroupDataCache.isCreatedByMe(channelid)) {
            cache = GroupDataCache.getMyChannels();
            
        } else {
            // try favorites first
            cache = GroupDataCache.getInstance(); // favorites
            if (!cache.channelIsSubscribed(channelid)) {
                
                // try catalog next
                cache = GroupDataCache.getCatalog();
                // A null catalog counts as not holding the channel, so the search moves on instead
                // of dereferencing it.
                if (cache == null || !cache.channelIsSubscribed(channelid)) {

                    // try public catalog last
                    cache = GroupDataCache.getPublicCatalog();
                    if (cache == null || !cache.channelIsSubscribed(channelid))
                        cache = null; // couldn't find the cache
                }
            }
        }
	    
	    return cache;
	}
	
	protected void initializeScreen() {
		
		if (mIsMediumPhone) {
			
			// prevent scrollview from overlapping bottom of screen
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.chandet_scroll).getLayoutParams();
			// The existing LayoutParams object is changed in place, so the new margins apply at
			// the next layout pass.
			params.topMargin = 10;
			params.bottomMargin = 5;
		}
		
		// Sections are filled top to bottom, and each reads channel, so this must not run before
		// onCreate has set it.
		setTitleBar();
		addChannelName();
		addChannelAuthor();
		addGenre();
		addRatingRow();
		addDescription();
		setButtonBar();
	}

	protected void setTitleBar() {
		TextView title = (TextView) findViewById(R.id.chandet_title);
		title.setTextSize(getTitleTextSize());
		title.setTypeface(Configuration.getHelveticaCondensedFont());

		View close = findViewById(R.id.chandet_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		// Close button width is a fixed 70 pixels on medium phones and 67 dip on
		// extra-high-density screens; other devices keep the layout's width.
		if (mIsMediumPhone) {
			close.getLayoutParams().width = 70;
		}
		else if (mIsXHighDensity) {
			close.getLayoutParams().width = Utils.getDIP(67);
		}
		updateTitleButtonItem(close, R.string.close);
		
		View share = findViewById(R.id.chandet_share);
		if (shareEnabled) {
			// isMyChannel is copied into a final local for the listener. The public check runs at
			// click time, so a channel made public after the dialog opened shares directly.
			final boolean isCreatedByMe = isMyChannel;
			share.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
				    
				    // if the channel is yours but not public, prompt user to make it public
				    if (isCreatedByMe && GroupDataCache.isPublicChannel(channel.getId()) == false) {

                        // The Make public button opens the create-channel dialog for this channel
                        // with dialogmode "share"; Cancel only closes the prompt.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.share_private_channel_prompt)
                                .setPositiveButton(R.string.make_public,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface arg0, final int arg1) {
                                                final Intent intent = Home.getDialogIntent();
                                                intent.putExtra(
                                                        "ACTIVITYCONTROLLER",
                                                        "com.handmark.gateway.controller.GatewayCreateChannel");
                                                intent.putExtra("LAYOUT_ID",
                                                        R.layout.gateway_create_channel);
                                                intent.putExtra("CHANNELID", channel.getId());
                                                intent.putExtra("dialogmode", "share");                                                
                                                getActivity().startActivity(intent);
                                            }
                                        }).setNegativeButton(R.string.cancel, null).show();

				    } else {
				        shareChannel(v, channel);
				    }
				}
			});
		}
		else {
			share.setVisibility(View.GONE);
		}
	}

	protected void addChannelName() {
		TextView title = (TextView) findViewById(R.id.chandet_chantitle);
		title.setTextSize(getTitleTextSize());
		title.setText(channel.getTitle());
		title.setTypeface(Configuration.getHelveticaCondensedFont());
	}

	/**
	 * Shared by the author name and the avatar. It shows a popover with the author's avatar, name
	 * and bio, all looked up in UserCache by the channel's author string.
	 */
	protected View.OnClickListener mOnShowAuthor = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == null) {
				Diagnostics.e(TAG, "mOnShowAuthor, v == null");
				return;
			}
			
			final QuickActionPopover qa = new QuickActionPopover(v);
			View rView = LayoutInflater.from(getActivity()).inflate(R.layout.quickaction_author, null);

			// Popover sizing: on medium phones it is 267 square in portrait and 320 square in
			// landscape. Elsewhere only the landscape width is set, to 520, and portrait keeps the
			// layout's size.
			if (mIsMediumPhone) {
			    if (mIsPortrait) {
			        rView.findViewById(R.id.scroll_container).getLayoutParams().width = 267;
			        rView.findViewById(R.id.scroll_container).getLayoutParams().height = 267;
			    } else {
			        rView.findViewById(R.id.scroll_container).getLayoutParams().width = 320;
			        rView.findViewById(R.id.scroll_container).getLayoutParams().height = 320;
			    }
			} else if (mIsPortrait == false) {
			    rView.findViewById(R.id.scroll_container).getLayoutParams().width = 520;
			}

			wireAvatar((ImageView) rView.findViewById(R.id.qa_avatar));
			
			final String author = channel.getAuthor();
			final TextView authorView = (TextView) rView.findViewById(R.id.qa_author);
			authorView.setText(author);
			
			final TextView bio = (TextView) rView.findViewById(R.id.qa_bio);
			MppUser user = UserCache.getInstance().getUser(author);
			bio.setText(user.getBio());
			
			qa.setSingleActionView(rView);
			qa.show();
		}
	};

	protected void addChannelAuthor() {
		findViewById(R.id.chandet_author_container).setVisibility(View.VISIBLE);
		
		TextView author = (TextView) findViewById(R.id.chandet_author);
		author.setText(channel.getAuthor());
		author.setTypeface(Configuration.getHelveticaCondensedFont());
		author.setOnClickListener(mOnShowAuthor);
		// Text size is 16 by default and 24 on extra-large devices or medium-density large
		// devices; addGenre, addRatingRow and addDescription repeat the same rule.
		float textSize = 16;
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textSize = 24;
		author.setTextSize(textSize);

		final ImageView avatar = (ImageView) findViewById(R.id.chandet_avatar);
		avatar.setOnClickListener(mOnShowAuthor);
		wireAvatar(avatar);
	}

	/**
	 * Hides the avatar view first, then loads the author's icon into it only when the user exists
	 * and the icon URL is non-empty; in every other case the view stays hidden.
	 */
	private void wireAvatar(ImageView avatar) {
		MppUser user = UserCache.getInstance().getUser(channel.getAuthor());
		avatar.setVisibility(View.GONE);
		if (user != null && user.getIconUrl() != null)
	        if (user.getIconUrl().length() > 0)
	            ImageLoader.displayImage(user.getIconUrl(), getActivity(), avatar);
	}

	protected void addGenre() {
		TextView genre = (TextView) findViewById(R.id.chandet_genre);
		// A layout without the genre view skips this section entirely.
		if (genre != null) {
			genre.setVisibility(View.VISIBLE);

			// The genre text is the bookmark's full folder path in mCache. With no matching
			// bookmark the text is left as the layout set it, but the color is still taken from
			// the channel.
			Bookmark bookmark = mCache.getBookmarkById(channel.getBookmarkId());
			if (bookmark != null)
				genre.setText(bookmark.getFullFolderPath(mCache));
			
			genre.setTextColor(GroupDataCache.resolveChannelColor(channel.getId()));
			genre.setTypeface(Configuration.getHelveticaCondensedFont());

			float textSize = 16;
			if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
				textSize = 24;
			genre.setTextSize(textSize);
		}
	}

	protected void addRatingRow() {
	    final Resources res = getActivity().getResources();
	    final View ratingView = findViewById(R.id.chandet_rating);
		final TextView ratingCountView = (TextView) findViewById(R.id.chandet_ratinglabel);
        float textSize = 16;
		
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textSize = 24;

        // if this is mine then show the subscriber count
        if (isMyChannel && GroupDataCache.isPublicChannel(channel.getId())) {
            final TextView subscribersView = (TextView) findViewById(R.id.chandet_subscribers);
            subscribersView.setVisibility(View.VISIBLE);
            subscribersView.setTextSize(textSize);
            subscribersView.setTypeface(Configuration.getHelveticaCondensedFont());
            
            if (channel.getSubscriberCount() == 1)
                subscribersView.setText(R.string.one_subscriber);
            else
                subscribersView.setText(channel.getSubscriberCount() + " " + res.getString(R.string.subscribers));
        }
        
        // An owned private channel shows the private marker instead of the rating row, and the
        // rating view gets no click listener.
        if (isMyChannel && GroupDataCache.isPublicChannel(channel.getId()) == false) {
            findViewById(R.id.chandet_private).setVisibility(View.VISIBLE);
            ratingCountView.setVisibility(View.GONE);
            ratingView.setVisibility(View.GONE);
            
        } else {
            
            ratingView.setVisibility(View.VISIBLE);
    		
    		int ratingCount = channel.getRatingCount();
    		// Count label: 0 asks the user to rate and 1 uses a singular string. Larger counts are
    		// formatted into the ratings string, so 12 puts "12" into its placeholder.
    		if (ratingCount == 0) {
    			ratingCountView.setText(res.getString(R.string.tap_to_rate));
    		} else if (ratingCount == 1) {
    			ratingCountView.setText(res.getString(R.string.one_rating));
    		} else {
    			ratingCountView.setText(String.format(res.getString(R.string.ratings), String.valueOf(ratingCount)));
    		}
    
    		ratingCountView.setTextSize(textSize);
    		ratingCountView.setTypeface(Configuration.getHelveticaCondensedFont());
    		
    		
    		if (!mIsTabletDevice) {
    			ratingView.setPadding( 5 , 0, 0, 0);
    		}
    		
    		
    		// Stars are filled by truncating the average, so 3.8 fills star1 through star3. The
    		// remaining stars keep the layout's image, and indices past 4 match no case and are
    		// skipped.
    		float rating = channel.getAvgRating();
    		final ImageView star1 = (ImageView) ratingView.findViewById(R.id.star1);
    		final ImageView star2 = (ImageView) ratingView.findViewById(R.id.star2);
    		final ImageView star3 = (ImageView) ratingView.findViewById(R.id.star3);
    		final ImageView star4 = (ImageView) ratingView.findViewById(R.id.star4);
    		final ImageView star5 = (ImageView) ratingView.findViewById(R.id.star5);
    		for (int i = 0; i < (int) rating; i++) {
    			ImageView star = null;
    			switch (i) {
    				case 0: star = star1; break;
    				case 1: star = star2; break;
    				case 2: star = star3; break;
    				case 3: star = star4; break;
    				case 4: star = star5; break;
    			}
    			
    			if (star != null)
    			    star.setImageResource(R.drawable.star);
    		}
    		
    		// Tapping the row opens a popover whose RatingBar starts at the current user's own
    		// rating for this channel.
    		ratingView.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    			    
    				if (v == null) {
    					Diagnostics.e(TAG, "ratingView.onClick, v == null");
    					return;
    				}
    				
    				final QuickActionPopover qa = new QuickActionPopover(v);
    				View rView = LayoutInflater.from(getActivity()).inflate(R.layout.quickaction_rating, null);
    				final RatingBar ratingbar = (RatingBar) rView.findViewById(R.id.ratingbar);
    				
    				com.handmark.mpp.data.MppCurrentUser user = UserCache.getInstance().getCurrentUser();
    				ratingbar.setRating(user.getRating(channel.getId()));
    
    				ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
    					@Override
    					public void onRatingChanged(RatingBar root, float rating, boolean fromTouch) {
    						MppRateChannel mpp = new MppRateChannel(new ISupportProgress() {
          						@Override
          						public void onStartProgress(MppServerBase ps){}
          						
          						@Override
          						public void onFinishedProgress(MppServerBase ps, int completionCode) {
    								// The request runs on its own thread, so view updates are
    								// posted through mHandler. All five stars are reset to empty
    								// before being refilled, so a lower average leaves no stale
    								// full stars.
    								mHandler.post(new Runnable() {
    									public void run() {
    										// rebuild rating view
    										star1.setImageResource(R.drawable.star_empty);
    										star2.setImageResource(R.drawable.star_empty);
    					        			star3.setImageResource(R.drawable.star_empty);
    					        			star4.setImageResource(R.drawable.star_empty);
    					        			star5.setImageResource(R.drawable.star_empty);
											// Uses the same truncation rule as the first fill,
											// reading the channel's average and count at callback
											// time.
											for (int i = 0; i < (int) channel.getAvgRating(); i++) {
												ImageView star = null;
												switch (i) {
												case 0:
													star = star1;
													break;
												case 1:
													star = star2;
													break;
												case 2:
													star = star3;
													break;
												case 3:
													star = star4;
													break;
												case 4:
													star = star5;
													break;
												}
												if (star != null)
													star.setImageResource(R.drawable.star);
											}
    										
    										// rebuild rating count view
    										int ratingCount = channel.getRatingCount();
    		    									if (ratingCount == 0) {
    		    										ratingCountView.setText(getResources().getString(R.string.tap_to_rate));
    		    									} else if (ratingCount == 1) {
    		    										ratingCountView.setText(getResources().getString(R.string.one_rating));
    		    									} else {
    		    										ratingCountView.setText(String.format(getResources().getString(R.string.ratings), String.valueOf(ratingCount)));
    		    									}
    		    									
    	    									ratingCountView.invalidate();	
    	    									ratingView.invalidate();
    									}
    								});
    							}
						
          						@Override
          						public void onAccountError(MppServerBase ps) {}
          						
          						@Override
          						public void onCommandCompleted(ISupportSupercall sc) {}
          						
          						@Override
          						public void onCommandError(ISupportSupercall sc) {}
    						}, channel.getId(), rating, whichCache);
    						Thread t = new Thread(mpp);
    						t.start();
    						
    						root.setOnRatingBarChangeListener(null);
    						qa.dismiss();
    					}
    				});
    				
    				qa.setSingleActionView(rView);
    				qa.show();
    			}
    		});
        }	
	}

	protected void addDescription() {
		TextView description = (TextView) findViewById(R.id.chandet_description);
		description.setTypeface(Configuration.getHelveticaCondensedFont());
		
		float textSize = 16;
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textSize = 24;
		
		description.setText(channel.getDescription());
		description.setTextSize(textSize);
	}

	/**
	 * Owners get Edit instead of Add/Remove on chandet_button1. The View button on chandet_button2
	 * is wired unless the dialog was opened while already viewing the channel, in which case that
	 * button is hidden.
	 */
	protected void setButtonBar() {
		boolean showAddRemoveButton = true;
		boolean showViewButton = true;
		boolean showEditButton = false;

		if (isMyChannel) {
			showAddRemoveButton = false; 
			showEditButton = true;
		}
		
		if (bAlreadyViewing)
			showViewButton = false;
		
		if (bAlreadyViewing)
			findViewById(R.id.chandet_button2).setVisibility(View.GONE);
		
		// wire add/remove by default
		wireAddRemoveButton();
		
		// For owners, wireEditButton replaces the listener and label that the default call above
		// put on chandet_button1.
		if (showAddRemoveButton) { // add/remove favorite
			wireAddRemoveButton();
		} else if (showEditButton) { // edit
			wireEditButton();
		}
		
		if (showViewButton) { // view
			wireViewButton();
		}
	}

	/**
	 * Puts a caller-supplied action and the Logout label on chandet_button1, replacing whatever
	 * the button held; wireLoginButton does the same with the Login label.
	 */
	protected void wireLogoutButton(final Runnable onClickRun) {
		View login = findViewById(R.id.chandet_button1);
		login.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickRun.run();
			}
		});
		updateButtonItem(login, R.string.logout);
	}

	protected void wireLoginButton(final Runnable onClickRun) {
		View login = findViewById(R.id.chandet_button1);
		login.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickRun.run();
			}
		});
		updateButtonItem(login, R.string.login);
	}
	
	/**
	 * Opens the create-channel dialog for this channel without a dialogmode extra, unlike the
	 * share prompt, then closes this dialog.
	 */
	protected void wireEditButton() {

		View edit = findViewById(R.id.chandet_button1);
		edit.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
				intent.putExtra("LAYOUT_ID", R.layout.gateway_create_channel);
				intent.putExtra("CHANNELID", channel.getId());
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		});
		
		updateButtonItem(edit, R.string.edit_channel);
	}
	
	/**
	 * Opens ChannelViewer on this channel with its bookmark's parent id (null when mCache has no
	 * such bookmark) and mCache's cache type, then closes this dialog.
	 */
	protected void wireViewButton() {
		View view = findViewById(R.id.chandet_button2);
		view.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String bookmarkid = null;
				Bookmark bookmark = mCache.getBookmarkById(channel.getBookmarkId());
				if (bookmark != null)
					bookmarkid = bookmark.getParentId();
					
				// View
				Intent intent = new Intent(getActivity(), ChannelViewer.class);
				intent.putExtra("CHANNELID", channel.getId());
				intent.putExtra("BOOKMARKID", bookmarkid);
				intent.putExtra("CACHETOUSE", mCache.getCacheType());
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		});
		updateButtonItem(view, R.string.view);
	}

	/**
	 * Shared by subscribe and unsubscribe. A completion code of 503 also posts the
	 * network-unavailable toast. A response error only logs a warning; otherwise refreshScreen is
	 * posted to mHandler.
	 */
	ISupportProgress mFavoriteProgressListener = new ISupportProgress() {
		@Override
		public void onStartProgress(MppServerBase ps){}
		
		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
		    if (completionCode == 503) {
		        mHandler.post(Utils.getNetworkUnavailableToast(getActivity()));
		    }		    
		    
		    if (ps.isResponeError()) {
		        Diagnostics.w(TAG, "Unable to complete");
		    } else {
	    		mHandler.post(refreshScreen);
		    }
		}

		@Override
		public void onAccountError(MppServerBase ps) {}
		
		@Override
		public void onCommandCompleted(ISupportSupercall sc) {}
		
		@Override
		public void onCommandError(ISupportSupercall sc) {}
	};

	/**
	 * Hides the favorite progress view, re-reads subscription state from the favorites cache and
	 * relabels chandet_button1, so the next tap performs the opposite action.
	 */
	Runnable refreshScreen = new Runnable() {
		public void run() {
			findViewById(R.id.chandet_fav_progress).setVisibility(View.GONE);
			isSubscribed = GroupDataCache.getInstance().channelIsSubscribed(channel.getId());
			wireAddRemoveButton();
		}
	};

	/**
	 * The label follows isSubscribed at wiring time, while the click checks the field again when
	 * tapped. Either request reports back through mFavoriteProgressListener.
	 */
	protected void wireAddRemoveButton() {
		View button = findViewById(R.id.chandet_button1);
		updateButtonItem(button, isSubscribed ? R.string.remove_from_favorites : R.string.add_to_favorites);
		button.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (isSubscribed) {
					MppChannelUnsub ps = new MppChannelUnsub(mFavoriteProgressListener, channel.getId());
					Thread t = new Thread(ps);
					t.start();
			    } else {
					MppChannelSub ps = new MppChannelSub(mFavoriteProgressListener, channel.getId());
					Thread t = new Thread(ps);
					t.start();
			    }
			}
		});
	}
	
	/**
	 * Returns the bookmark's folder path from the catalog, otherwise from the public catalog,
	 * otherwise an empty string. The cache the dialog found the channel in is not consulted.
	 */
	private static String getChannelPath(Channel channel) {
		String path = "";

		GroupDataCache cache = GroupDataCache.getCatalog();
		if (cache != null) {
			Bookmark bm = cache.getBookmarkById(channel.getBookmarkId());
			if (bm != null)
				path =  bm.getFullFolderPath(cache);
		}
		if (path.length() == 0) {
			cache = GroupDataCache.getPublicCatalog();
			if (cache != null) {
				Bookmark bm = cache.getBookmarkById(channel.getBookmarkId());
				if (bm != null)
					path =  bm.getFullFolderPath(cache);
			}			
		}
		
		return path;
	}

	/**
	 * Builds the share popover: email always, SMS only on devices with telephony, Twitter and
	 * Facebook always, and Flag only for channels the user did not create.
	 */
	private void shareChannel(View v, final Channel channel) {
		if (v == null) {
			Diagnostics.e(TAG, "shareChannel, v == null");
			return;
		}
		
		final Context context = v.getContext();
		final QuickActionPopover qa = new QuickActionPopover(v);
		
		ActionItem shareEmail = new ActionItem(context.getString(R.string.share_email), context.getResources().getDrawable(R.drawable.ic_email));
		shareEmail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each option builds a ShareItem with its matching action; only the Twitter item
				// passes true as the last argument.
				sendChannelShare(context, new ShareItem(0, "", ShareItem.EmailAction, false), channel);
				qa.dismiss();
			}
		});

		ActionItem shareSMS = new ActionItem(context.getString(R.string.text_message_sms), context.getResources().getDrawable(R.drawable.ic_messaging));
		shareSMS.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendChannelShare(context, new ShareItem(0, "", ShareItem.SMSAction, false), channel);
				qa.dismiss();
			}
		});

		ActionItem shareTwitter = new ActionItem(context.getString(R.string.tweet), context.getResources().getDrawable(R.drawable.ic_tweet));
		shareTwitter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendChannelShare(context, new ShareItem(0, "", ShareItem.TwitterAction, true), channel);
				qa.dismiss();
			}
		});

		ActionItem shareFacebook = new ActionItem(context.getString(R.string.share_via_facebook), context.getResources().getDrawable(R.drawable.ic_facebook));
		shareFacebook.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendChannelShare(context, new ShareItem(0, "", ShareItem.FaceBookAction, false), channel);
				qa.dismiss();
			}
		});

		ActionItem flagChannel = new ActionItem(context.getString(R.string.flag), context.getResources().getDrawable(R.drawable.flag_idle));
		flagChannel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	final Intent intent = Home.getDialogIntent();
		    	intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayFlagChannel");
		    	intent.putExtra("LAYOUT_ID", R.layout.gateway_flag_channel);
		    	intent.putExtra("CHANNELID", channel.getId());
		    	// The flag dialog receives the full catalog path, whereas sharing drops the path's
		    	// last segment.
		    	intent.putExtra("CHANNELPATH", getChannelPath(channel));
				getActivity().startActivity(intent);
				qa.dismiss();
			}
		});

		qa.addActionItem(shareEmail);
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			qa.addActionItem(shareSMS);
		qa.addActionItem(shareTwitter);
		qa.addActionItem(shareFacebook);
		
		if (!isMyChannel) // you can't flag your own channels
			qa.addActionItem(flagChannel);
		
		qa.show();
	}
	
	/**
	 * Fills the share_channel_body template by replacing the literal placeholders CHANNELNAME,
	 * CATERGORY and DESCRIPTION. For Twitter, DESCRIPTION is replaced with an empty string; every
	 * other action gets the channel description.
	 */
	private static void sendChannelShare(Context context, ShareItem item, Channel channel) {
        ShareHelper helper = new ShareHelper();

        String path = getChannelPath(channel);		
        // The last path segment is dropped, so "News/Sports/Local" becomes "News/Sports"; a path
        // with no '/', including an empty one, is kept whole.
        int pos = path.lastIndexOf('/');
        if (pos != -1)
        	path = path.substring(0, pos);
        
        String msg = context.getString(R.string.share_channel_body);
        msg = msg.replace("CHANNELNAME", channel.getTitle()).replace("CATERGORY", path);
        if (item.getAction() == ShareItem.TwitterAction)
        	msg = msg.replace("DESCRIPTION", "");
        else
        	msg = msg.replace("DESCRIPTION", channel.getDescription());
        helper.setBody(msg);

        helper.setChannelId(channel.getId());
        helper.setTagline(context.getString(R.string.share_channel_email_tagline));
        helper.setTitle(context.getString(R.string.share_channel_email_subj).replace("CHANNELNAME", channel.getTitle()));
        helper.setUrl(context.getString(R.string.share_this_app_url));

        helper.startShareAction(context, item);	
	}


    //
    // AsyncTask to refresh contents of my channels
    //
    private static class RefreshMyChannelsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept as a field so onPostExecute can read the finished request's error state and catalog
         * cache.
         */
        MppViewChannels ps;
        int mRetriesRemaining;

        /**
         * retry is the number of further attempts allowed after this one; onCreate passes 3, so at
         * most four requests are made.
         */
        public RefreshMyChannelsTask(int retry) {
            mRetriesRemaining = retry;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Diagnostics.getInstance().isEnabled(4))
                Diagnostics.e(TAG, "RefreshMyChannelsTask.doInBackground");

            // run is called directly, so the request executes on this AsyncTask's background
            // thread rather than on a new Thread.
            ps = new MppViewChannels(null);
            ps.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Diagnostics.getInstance().isEnabled(4))
                Diagnostics.e(TAG, "RefreshMyChannelsTask.onPostExecute");

            // Each failure starts a new task with one fewer retry, but only while retries remain
            // and the network is connected. Starting at 3, failures launch tasks with 2, 1 and 0,
            // and a failure in that last task stops the chain.
            if (ps.isResponeError()) {
                // retry
                if ((mRetriesRemaining > 0) && Utils.isNetworkConnected()) {
                    Diagnostics.e("RefreshMyChannelsTask", "request failed, retrying");
                    mRetriesRemaining--;
                    (new RefreshMyChannelsTask(mRetriesRemaining)).execute();
                }

            } else {
                // On success the returned cache replaces the MYCREATIONS instance; a null cache
                // leaves the existing one unchanged.
                GroupDataCache cache = ps.getCatalogCache();
                if (cache != null)
                    GroupDataCache.replaceInstance(GroupDataCache.MYCREATIONS, cache);

            }
            super.onPostExecute(result);
        }
    }    
}
