/*
 * Shows a quick-action popover anchored to a tapped view, offering share and state-changing
 * actions for one feed item. Each public method inflates a layout and sets button text size, icons
 * and labels from the item's current state. It then attaches click listeners and hands the
 * inflated view to a QuickActionPopover, which it shows. Listeners either route work through
 * ShareHelper.startShareAction with a ShareItem naming the service, or call the item's own remote
 * methods with a SimpleApiResponseHandler whose error callback opens an alert through
 * showErrorDialog.
 */
package com.handmark.gateway.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.gateway.Home;
import com.handmark.google.reader.ReadStoryManager;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.util.ShareHelper;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.twitter.TwitterItem;

/**
 * Holds only static methods and a log tag, so callers never create an instance and no state is
 * shared between popovers.
 */
public class ShareContent {

	final static String TAG = "ShareContent";
	
	/**
	 * Needs a non-null item, because getClassName is called on it before any other check. A null
	 * anchor view is logged and ignored. If the item yields no tweet, no popover appears.
	 */
	public static void shareTwitterItem(final View v, final BaseItem item) {
		if (v == null) {
			Diagnostics.e(TAG, "shareTwitterItem, v == null");
			return;
		}
		
		TwitterItem tempItem;
    	// Compares exact class names rather than using instanceof, so a subclass of TwitterItem
    	// takes the parsed-content path instead of being cast directly.
    	if (item.getClassName().equals(TwitterItem.class.getName())) {
    		tempItem = (TwitterItem) item;
    	} else {
    		tempItem = (TwitterItem) item.getParsedContent("twitter");
    	}

    	if (tempItem == null) {
    		return;
    	}
    	// Final copy so the anonymous listeners below can capture the resolved tweet.
    	final TwitterItem twItem = tempItem;
    	
        final QuickActionPopover qa = new QuickActionPopover(v);
        Context context = v.getContext();
        View rView = LayoutInflater.from(context).inflate(R.layout.quickaction_share_twitter, null);
        // When inflation yields nothing, no listeners are attached and no popover is shown.
        if (rView != null) {
            Button reply = (Button) rView.findViewById(R.id.reply);
            // setTextSize(float) is in scaled pixels, so buttons drop to 10sp on layouts that are
            // not extra large.
            if (!Configuration.isXLargeLayout()) {
                reply.setTextSize(10);
            }
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reply opens the dialog activity with a controller name and layout id. The
                    // item's channel id and id tell that controller which story to reply to.
                    final Intent intent = Home.getDialogIntent();
                    intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.ReplyToThread");
                    intent.putExtra("LAYOUT_ID", R.layout.gateway_add_fb_comment);
                    intent.putExtra("BOOKMARKID", item.getChannelId());
                    intent.putExtra("STORY_ID", item.getId());
                    
                	ShareHelper helper = new ShareHelper();
                	ShareItem sItem = new ShareItem(0, "", ShareItem.TwitterAction, false);
                	helper.startShareAction(context, intent, sItem);
                    qa.dismiss();
                }
            });

            final Button retweet = (Button) rView.findViewById(R.id.retweet);
            if (!Configuration.isXLargeLayout()) {
            	retweet.setTextSize(10);
            }
            // Icon and label reflect the retweet state when the popover opens. A retweeted tweet
            // that cannot be undone keeps its retweet label but shows the retweeted icon.
            if (twItem.isRetweetedByMe()) {
            	Drawable drawable = context.getResources().getDrawable(R.drawable.ic_rtd);
            	retweet.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            	if (twItem.canUndoRetweet()) {
            		retweet.setText(R.string.undo);
            	}
            }
            retweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        	        SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
        	    	// Rechecks isRetweetedByMe when the runnable runs rather than using the state
        	    	// from popover creation. If the tweet is retweeted but canUndoRetweet is
        	    	// false, the runnable does nothing.
        	    	Runnable r = new Runnable() {
        	    		public void run() {
        	    			if (twItem.isRetweetedByMe()) {
        	        			Runnable errorToRun = new Runnable() {
        	        				public void run() {
        	    	                	// handler.error is read only when this callback fires,
        	    	                	// after the request has failed, so it carries that
        	    	                	// failure.
        	    	                	showErrorDialog(context, R.string.unable_to_undo_retweet, handler.error, -1);
        	        				}
        	        			};
        	        			if (twItem.canUndoRetweet()) {
        	        				handler.onErrorRun(errorToRun);
        	        				twItem.deleteRetweet(handler);
        	        			}
        	    			} else {
        	        			Runnable errorToRun = new Runnable() {
        	        				public void run() {
       	    	                	showErrorDialog(context, R.string.unable_to_retweet, handler.error, -1);	
        	        				}
        	        			};
        	        			handler.onErrorRun(errorToRun);
        	    				twItem.retweet(handler);
        	    			}
        	    		}
        	    	};
        	    	
    	        	ShareHelper helper = new ShareHelper();
    	        	ShareItem sItem = new ShareItem(0, "", ShareItem.TwitterAction, false);
    	        	// Passes the runnable instead of an intent, so ShareHelper decides when the
    	        	// retweet or undo request is made.
    	        	helper.startShareAction(context, r, sItem);
                    qa.dismiss();
                }
            });
            
            qa.setSingleActionView(rView);
            qa.show();
        }
    	
	}
	
	/**
	 * The item is cast to FacebookItem without a check, so callers must pass a Facebook item or a
	 * ClassCastException is thrown.
	 */
	public static void shareFacebookItem(final View v, final BaseItem item) {
		if (v == null) {
			Diagnostics.e(TAG, "shareFacebookItem, v == null");
			return;
		}
		
		final QuickActionPopover qa = new QuickActionPopover(v);
        final Context context = v.getContext();
        final FacebookItem fbItem = (FacebookItem) item;
        
        View rView = LayoutInflater.from(context).inflate(R.layout.quickaction_share_facebook, null);
        if (rView != null) {
            Button comment = (Button) rView.findViewById(R.id.comment);
            if (!Configuration.isXLargeLayout()) {
                comment.setTextSize(10);
            }
            
            // Uses the same reply controller and comment layout as the Twitter reply, but with the
            // Facebook action.
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	final Intent intent = Home.getDialogIntent();
                	intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.ReplyToThread");
                	intent.putExtra("LAYOUT_ID", R.layout.gateway_add_fb_comment);
                	intent.putExtra("BOOKMARKID", fbItem.getChannelId());
                	intent.putExtra("STORY_ID", fbItem.getId());
                
                	ShareHelper helper = new ShareHelper();
                	ShareItem sItem = new ShareItem(0, "", ShareItem.FaceBookAction, false);
                	helper.startShareAction(context, intent, sItem);
                    qa.dismiss();
                }
            });
            
            final Button like = (Button) rView.findViewById(R.id.like);
            if (!Configuration.isXLargeLayout()) {
            	like.setTextSize(10);
            }
            // Any liked item shows the liked icon and the unlike label.
            if (fbItem.isLikedByMe()) {
            	Drawable drawable = context.getResources().getDrawable(R.drawable.ic_liked);
            	like.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            	like.setText(R.string.unlike);
            	
            }
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// When not logged in, the tap opens the Facebook login controller with
                	// LAYOUT_ID -1 instead of liking. Nothing here retries the like afterwards.
                	if (!FacebookSDK.isLoggedIn()) {
                		final Intent intent = Home.getDialogIntent();
                    	intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
                    	intent.putExtra("LAYOUT_ID", -1);
                    	context.startActivity(intent);
                        qa.dismiss();
                	} else {
                		final SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
                		// Both success callbacks are empty, so a successful like or unlike changes
                		// nothing on screen from this code.
                		final Runnable afterUnLikeRun = new Runnable() {
    	    				public void run() {
    	    				}
    	    			};
                		final Runnable afterLikeRun = new Runnable() {
    	    				public void run() {
    	    				}
    	    			};
    	    			// Chooses like or unlike from the state at tap time, and attaches the
    	    			// matching error message before starting the request.
    	    			if (fbItem.isLikedByMe()) {
    	    				final Runnable errorToRun = new Runnable() {
    	    					public void run() {
	    	                    	showErrorDialog(context, R.string.unable_to_unlike, handler.error, -1);
    	    					}
    	    				};
    	    				handler.onSuccessRun(afterUnLikeRun);
    	    				handler.onErrorRun(errorToRun);
    	    				fbItem.unlike(handler);
    	    			} else {
    	    				Runnable errorToRun = new Runnable() {
    	    					public void run() {
    	    	                	showErrorDialog(context, R.string.unable_to_like, handler.error, -1);
    	    					}	
    	    				};
    	    				handler.onSuccessRun(afterLikeRun);
    	    				handler.onErrorRun(errorToRun);
    	    				fbItem.like(handler);
    	    			}
                        qa.dismiss();
                	}
                }
            });
            
            qa.setSingleActionView(rView);
            qa.show();
		}
	}
	
	/**
	 * One ShareHelper, filled once with thumbnail, tagline, title and link, serves every share
	 * button. Each button is optional in the layout. buttonCount starts at 1 and grows for each
	 * button present, but copy, mark read and mark unread count only when left visible.
	 */
	public static void shareItemWithLink(final View v, final BaseItem item, final String channelId) {
		if (v == null) {
			Diagnostics.e(TAG, "shareItemWithLink, v == null");
			return;
		}
		
        final QuickActionPopover qa = new QuickActionPopover(v);
        final Context context = v.getContext();
    	final ShareHelper helper = new ShareHelper();
    	// An item without a thumbnail leaves the helper's thumbnail URL unset.
    	Enclosure thumb = item.getThumbnail();
    	if (thumb != null) {
    		helper.setThumbUrl(thumb.getUrl());
    	}
    	helper.setTagline(context.getString(R.string.share_this_story_email_tagline));
        helper.setTitle(item.getTitle());
        helper.setUrl(item.getItemLink());
        
        int buttonCount = 1;
        
        View rView = LayoutInflater.from(context).inflate(R.layout.quickaction_share_withlink, null);
        if (rView != null) {
        	Button button = (Button) rView.findViewById(R.id.email);
        	if (button != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		button.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// Inside this listener, item is the new ShareItem, shadowing the method's
        				// BaseItem parameter.
        				ShareItem item = new ShareItem(0, "", ShareItem.EmailAction, false);
            			helper.startShareAction(context, item);
        				qa.dismiss();
        			}	
        		});
        	}
        	
        	button = (Button) rView.findViewById(R.id.other);
        	if (button != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		button.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {  
        				ShareItem item = new ShareItem(0, "", ShareItem.SystemAction, false);
        				helper.startShareAction(context, item);
        				qa.dismiss();
        			}  
        		});   
        	}
        	
        	button = (Button) rView.findViewById(R.id.tweet);
        	if (button != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		button.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {  
        				ShareItem item = new ShareItem(0, "", ShareItem.TwitterAction, true);
        				helper.startShareAction(context, item);
        				qa.dismiss();
        			}  
        		});
        	}

        	button = (Button) rView.findViewById(R.id.share);
        	if (button != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		button.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {
        				ShareItem item = new ShareItem(0, "", ShareItem.FaceBookAction, false);
        				helper.startShareAction(context, item);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	button = (Button) rView.findViewById(R.id.send);
        	if (button != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		button.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {  
        				ShareItem item = new ShareItem(0, "", ShareItem.InstapaperAction, false);
        				helper.startShareAction(context, item);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button saveButton = (Button) rView.findViewById(R.id.save);
        	if (saveButton != null) {
        		buttonCount++;
        		
        		if (!Configuration.isXLargeLayout()) {
        			saveButton.setTextSize(10);
        		}
                // Save acts as a toggle: a saved item shows the unsave icon and label.
                // Utils.SaveStory is called in either case with the channel id.
                if (item.isSaved()) {
                	Drawable drawable = context.getResources().getDrawable(R.drawable.ic_unsave);
                	saveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                	saveButton.setText(R.string.unsave_story);
                }
                saveButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {
        				Utils.SaveStory(context, item, channelId);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button copyButton = (Button) rView.findViewById(R.id.copy);
        	if (copyButton != null) {
        		if (!Configuration.isXLargeLayout()) {
        			copyButton.setTextSize(10);
        		}
        		// Copy is hidden and left uncounted when the full story link is null or empty,
        		// though its listener is still attached.
        		if (item.getFullStoryLink() != null && item.getFullStoryLink().length() != 0) {
        			buttonCount++;
        		} else {
        			copyButton.setVisibility(View.GONE);
        		}
        		copyButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View v) {
        	            // Uses the older android.text.ClipboardManager, which copies the link as
        	            // plain text.
        	            ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        	            clipManager.setText(item.getFullStoryLink());
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button markReadButton = (Button) rView.findViewById(R.id.markread);
        	if (markReadButton != null) {
        		if (!Configuration.isXLargeLayout()) {
        			markReadButton.setTextSize(10);
        		}
        		if (item.isGoogle() && !item.isStoryRead()) {
        			buttonCount++;
        		} else {
        			markReadButton.setVisibility(View.GONE);
        		}
        		markReadButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View vi) {
        				// The click parameter is named vi so that v still means the anchor view.
        				// The anchor's parent tag must be a GatewayItemViewer1.ViewHolder, or the
        				// cast fails. The row titles turn gray (153,153,153) before the read state
        				// is recorded.
        				View parent = (View) v.getParent();
        				GatewayItemViewer1.ViewHolder vh = (GatewayItemViewer1.ViewHolder) parent.getTag();
        				vh.image_title.setTextColor(Color.rgb(153, 153, 153));
        				vh.abstract_title.setTextColor(Color.rgb(153, 153, 153));
        				ReadStoryManager.onStoryRead(item, true);
        				item.setStoryRead(true);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button markUnreadButton = (Button) rView.findViewById(R.id.markunread);
        	if (markUnreadButton != null) {
        		if (!Configuration.isXLargeLayout()) {
        			markUnreadButton.setTextSize(10);
        		}
        		// Exactly one of mark read or mark unread stays visible, and only for a Google
        		// story. For example, a read Google story keeps mark unread, adds one to the count
        		// and hides mark read.
        		if (item.isGoogle() && item.isStoryRead()) {
        			buttonCount++;
        		} else {
        			markUnreadButton.setVisibility(View.GONE);
        		}
        		markUnreadButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View vi) {
        				View parent = (View) v.getParent();
        				GatewayItemViewer1.ViewHolder vh = (GatewayItemViewer1.ViewHolder) parent.getTag();
        				// White titles (255,255,255) undo the gray that the mark-read path applies
        				// to the same row.
        				vh.image_title.setTextColor(Color.rgb(255, 255, 255));
        				vh.abstract_title.setTextColor(Color.rgb(255, 255, 255));
        				ReadStoryManager.onStoryRead(item, false);
        				item.setStoryRead(false);
        				qa.dismiss();
        			}  
        		});
        	}
        
        	// widen the popover to fit all visible buttons
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rView.findViewById(R.id.content_layout).getLayoutParams();
        	// Widens the content only in landscape at extra-high density, at 90 pixels per counted
        	// button. For example, email, other, tweet, share, send and save present, plus a
        	// visible copy and mark read, give 1+8 = 9, so the width is 810 pixels. The cast
        	// requires content_layout to sit in a FrameLayout.
        	if (params != null && Configuration.isLandscape() && Configuration.isXHighDensity()) {
        		params.width = (90 * buttonCount);
        	}

        	qa.setSingleActionView(rView);
        	qa.show();
        }
        
	}
	
	/**
	 * Offers only save and read-state actions, with no ShareHelper. Unlike the linked variant,
	 * saving swaps only the label, and marking read leaves the row colours unchanged.
	 */
	public static void shareItemWithoutLink(final View v, final BaseItem item, final String channelId) {
		if (v == null) {
			Diagnostics.e(TAG, "shareItemWithoutLink, v == null");
			return;
		}
		
        final QuickActionPopover qa = new QuickActionPopover(v);
        final Context context = v.getContext();
        
        View rView = LayoutInflater.from(context).inflate(R.layout.quickaction_share_nolink, null);
        if (rView != null) {
        	Button button = (Button) rView.findViewById(R.id.save);
        	if (button != null) {
        		if (!Configuration.isXLargeLayout()) {
        			button.setTextSize(10);
        		}
        		if (item.isSaved()) {
        			button.setText(R.string.unsave_story);
        		}
        		button.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View vi) {
        				Utils.SaveStory(context, item, channelId);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button markReadButton = (Button) rView.findViewById(R.id.markread);
        	if (markReadButton != null) {
        		if (!Configuration.isXLargeLayout()) {
        			markReadButton.setTextSize(10);
        		}
        		// Hidden unless the item is a Google story not yet read; mark unread below uses
        		// the opposite read test.
        		if (!item.isGoogle() || item.isStoryRead()) {
        			markReadButton.setVisibility(View.GONE);
        		}
        		markReadButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View vi) {
        				ReadStoryManager.onStoryRead(item, true);
        				item.setStoryRead(true);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	Button markUnreadButton = (Button) rView.findViewById(R.id.markunread);
        	if (markUnreadButton != null) {
        		if (!Configuration.isXLargeLayout()) {
        			markUnreadButton.setTextSize(10);
        		}
        		if (!item.isGoogle() || !item.isStoryRead()) {
        			markUnreadButton.setVisibility(View.GONE);
        		}
        		markUnreadButton.setOnClickListener(new View.OnClickListener() {  
        			@Override  
        			public void onClick(View vi) {
        				ReadStoryManager.onStoryRead(item, false);
        				item.setStoryRead(false);
        				qa.dismiss();
        			}  
        		});
        	}
        	
        	qa.setSingleActionView(rView);
        	qa.show();
        }
        
	}
	
    /**
     * Resolves the message resource, then formats it with the throwable's detail through the
     * String overload.
     */
    private static void showErrorDialog(Context context, int message_id, Throwable t, int title_id) {
        String message = context.getResources().getString(message_id);
        showErrorDialog(context, message, t, title_id);
    }

    /**
     * Builds the text as the message followed by ": " and the failure detail. The detail is the
     * localized message, else getMessage, else toString. A null throwable shows the message alone.
     */
    private static void showErrorDialog(Context context, String message, Throwable t, int title_id) {
        StringBuilder buffer = new StringBuilder(message);
        if (t != null) {
            String m = t.getLocalizedMessage();
            if (m == null || m.length() == 0)
                m = t.getMessage();
            if (m == null || m.length() == 0) {
                m = t.toString();
            }
            if (m != null && m.length() > 0) {
                buffer.append(":").append(" ");

                int indx = 0;
                int lastIndx = m.length();
                // A rate-limit failure shows the app's own rate-limit text instead of the raw
                // detail.
                if (m.indexOf("Rate limit exceeded") != -1) {
                    buffer.append(context.getResources().getString(R.string.rate_limit_exceeded));
                } else if (lastIndx > 150) {
                    // shorten long messages to their first sentence
                    indx = m.indexOf("Relevant discussions");
                    if (indx == -1) {
                        // Without the marker, the cut falls at the first ". " at or after index
                        // 100, else at 100. For example, a 200-character detail with ". " at 130
                        // keeps characters 0 to 130, ending on the period. With no ". " after 100,
                        // it keeps the first 101 characters.
                        indx = m.indexOf(". ", 100);
                    }
                    if (indx == -1) {
                        indx = 100;
                    }
                    buffer.append(m.substring(0, indx + 1));
                } else {
                    buffer.append(m);
                }
            }
        }

        // A title id of zero or below selects the default error title; every caller here passes
        // -1. A failure to show the dialog is logged instead of thrown.
        try {
        	new AlertDialog.Builder(context)
        		.setTitle(title_id <= 0 ? R.string.error_title : title_id)
	            .setMessage(buffer.toString())
	            .setNegativeButton(R.string.cancel, null)
	            .show();
        } catch(Exception e) {
        	Diagnostics.e(TAG, e.getMessage());
        }
    }    
	
}
