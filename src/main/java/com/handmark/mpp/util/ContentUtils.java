/*
 * Static helpers launch video, browser, dialer and map activities, pull a URL out of text,
 * abbreviate counts and drive one process-wide MediaPlayer. playAudio creates the player lazily,
 * and mAudioFile holds the URL it has loaded. isPlayingAudio, both pauseAudio methods and
 * playAudio compare a URL against mAudioFile to choose between resuming, pausing and reloading. An
 * empty value forces a reload.
 */
package com.handmark.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.IOException;
import java.net.URLEncoder;

public class ContentUtils {
	
	private static final String TAG = "ContentUtils";
	private static final String HTTPS = "https://";
	private static final String HTTP = "http://";
	private static final String SUFFIX_THOUSANDS = "k";
	private static final String NINETY_NINE_PLUS = "99+";
	
	private static ContentUtils mInstance = new ContentUtils();
	private static MediaPlayer mPlayer = null;
	private static String mAudioFile = "";
	private static MediaListener mMediaListener = null;
	
	public static void playVideo(Context ctx, String videoUrl) {
		if (videoUrl != null) {
			Intent i = new Intent();
			i.setAction("com.handmark.mpp.dev.VIEW_VIDEO");
			i.putExtra("media_url", videoUrl);
			ctx.startActivity(i);
		}
	}

	public static boolean isPlayingAudio(String url) {
		if (mPlayer != null && mAudioFile.equals(url) && mPlayer.isPlaying()) {
			return true;
		}
		return false;
	}

	/**
	 * Passing the loaded URL resumes it with start and no re-preparing. Any other URL stops or
	 * resets the player and loads the new URL with the blocking prepare(). The completion listener
	 * is replaced on each call, and argument, state and IO exceptions are printed and swallowed.
	 */
	public static void playAudio(Context ctx, String url, final MediaPlayer.OnCompletionListener listener) {
		if (url != null) {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
		    	mMediaListener = mInstance.new MediaListener();
		    	mPlayer.setOnErrorListener(mMediaListener);
			}
			try {
				mPlayer.setOnCompletionListener(listener);
				if (mAudioFile.equals(url)) {
					mPlayer.start();
				} else {
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
						mPlayer.reset();
					} else {
						mPlayer.reset();
					}
					// This is cleared first so that if setDataSource or prepare throws, no URL is
					// recorded and a retry reloads rather than starting an unprepared player.
					mAudioFile = "";
					mPlayer.setDataSource(url);
					mPlayer.prepare();
					mAudioFile = url;
					mPlayer.start();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void pauseAudio() {
		if (mPlayer != null) {
			mAudioFile = "";
			mPlayer.stop();
		}		
	}
	
	/**
	 * Only the loaded url is paused, and mAudioFile is kept so that playAudio resumes it. Any
	 * other url stops the player and clears the loaded URL.
	 */
	public static void pauseAudio(Context ctx, String url) {
		if (url != null && mPlayer != null) {
			if (mAudioFile.equals(url)) {
				mPlayer.pause();
			} else {
				mAudioFile = "";
				mPlayer.stop();
			}
		}		
	}
	
	public static void openInBrowser(Context context, BaseItem item) {
		if (item != null) {
			try {
				String itemurl = "";
				itemurl = item.getItemLink().replace("wap://", HTTP);
				if (itemurl.length() == 0 && item.isYouTube()) {
	        		itemurl = item.getVideoUrl();	
				}
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				Uri url = Uri.parse(itemurl);
				myIntent.setData(url);
				context.startActivity(myIntent);
			} catch (Exception ex) {
				Diagnostics.e(TAG, ex);
			}
		}
    }
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Any
	 * context other than a BaseActivity, including the application-context fallback, gets
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void dialPhone(String phn) {
		if (phn != null) {
			
			Context context = Configuration.getActivityContext();
			
			if (context == null) {
				context = Configuration.getApplicationContext();
			}
			
	        Intent myIntent = new Intent(Intent.ACTION_DIAL);
	        
    		if (!(context instanceof BaseActivity)) {
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		}
    		
	        Uri url = Uri.parse("tel:" + phn);
	        myIntent.setData(url);
	        context.startActivity(myIntent);
		}
    }

	public static void mapLatLong(String latlong) {
		map(latlong, null);
	}
	
	public static void mapAddress(String address) {
		map(null, address);
	}

	/**
	 * A latlong of "40.7,-74.0" yields "geo:40.7,-74.0?&z=20", and an address "1 Main St" yields
	 * "geo:0,0?q=1+Main+St&z=20". With neither argument it logs and returns. NEW_TASK is set only
	 * when falling back to the application context.
	 */
	private static void map(String latlong, String address) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		StringBuilder uri = new StringBuilder();
		uri.append("geo:");
		if (latlong != null) {
			uri.append(latlong).append("?");
		} else if (address != null) {
			uri.append("0,0?q=").append(URLEncoder.encode(address));
		} else {
			Diagnostics.e(TAG, "No valid specification for map request");
			return;
		}
		uri.append("&z=20");
		intent.setData(Uri.parse(uri.toString()));

    	Context context = Configuration.getActivityContext();
		if (context == null) {
			context = Configuration.getApplicationContext();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	public static String extractUrl(String strFromDesc) {
		String retUrl = "";
		try {
			if (strFromDesc != null && strFromDesc.length() != 0) {
				int curIndex = -1;
				String matchedString = null;
				
				curIndex = strFromDesc.indexOf(HTTP);
				if (curIndex != -1) {
					matchedString = HTTP;
				} else {
					curIndex = strFromDesc.indexOf(HTTPS);
					if (curIndex != -1) {
						matchedString = HTTPS;
					}
				}
				
				if (matchedString != null) {
					int byIndex = curIndex;
					int i = byIndex + matchedString.length();
					int max = strFromDesc.length();
					while (i < max) {
						if (Character.isWhitespace(strFromDesc.charAt(i))) {
							retUrl = strFromDesc.substring(byIndex, i);
							break;
						}
						i++;
					}
					if (retUrl == "") retUrl = strFromDesc.substring(byIndex);
				}
			}
		} catch (Exception ex) {
			Diagnostics.e(TAG, ex);
			retUrl = "";
		}
		return retUrl;
	}
    
    /**
     * <p>Returns a short string representing count: the count itself up to 99,
     * "99+" up to 999, and thousands with a "k" suffix above that.</p>
     */
    public static String getCountAbbrev(long count) {
    	// Division truncates, so 1999 gives "1k" and 12345 gives "12k". Values up to 99, negatives
    	// included, are printed as they are.
    	String ret = "";
    	if(count <= 99) {
    		ret = String.valueOf(count);
    	} else if(count > 999) {
    		ret = (count / 1000) + SUFFIX_THOUSANDS;
    	} else if(count > 99) {
    		ret = NINETY_NINE_PLUS;
    	}
    	return ret;
    }
    
    class MediaListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
		
    	@Override
		public void onPrepared(MediaPlayer mp) {
    		Diagnostics.d(TAG, "MediaListener.onPrepared");
			mp.start();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
    		Diagnostics.d(TAG, "MediaListener.onError - what=" + what);
    		Toast.makeText(Configuration.getApplicationContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
    		mAudioFile = "";
    		
    		return false;
		}
    }
}
