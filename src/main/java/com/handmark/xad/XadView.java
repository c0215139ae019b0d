/*
 * Shows one ad listing and reacts to taps on it. requestNewAd clears the current listing and
 * starts RequestTask, which runs an XadRequest off the UI thread. Back on the UI thread, the task
 * either reports failure to the listener or takes the top listing and calls updateView to fill in
 * the name, description, distance, call button, map thumbnail and stars. Each tap handler opens
 * the dialer, a browser or a map, tells the listener, and starts an XadNotification thread with
 * the partner id saved by requestNewAd.
 */
package com.handmark.xad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.HashMap;

public class XadView extends FrameLayout
{
	private static final String TAG = "XAD";

	public static final String COUNTRY = "co";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "long";
	public static final String KEYWORDS = "i";
	
	private XadViewListener mListener = null;
	private XadListing mListing = null;
	private String mPartnerId = null;
	/**
	 * Set once in the constructor from the telephony feature; updateView hides the call button
	 * when it is false.
	 */
	private boolean mDialEnabled = false;
	
	public XadView(Context context)
	{
		super(context);
		PackageManager manager = context.getPackageManager();
		if (manager != null)
		{
			mDialEnabled = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
		LayoutInflater.from(context).inflate(R.layout.xad_phone, this, true);
		
		TextView tView = (TextView)findViewById(R.id.name);
		if (tView != null)
		{
			tView.setTypeface(Configuration.getHelveticaCondensedFont());
			tView.setTextSize(getNameTextSize());
		}

		tView = (TextView)findViewById(R.id.s_desc);
		if (tView != null)
		{
			tView.setTypeface(Configuration.getHelveticaCondensedFont());
			tView.setTextSize(getDescTextSize());
		}

		tView = (TextView)findViewById(R.id.s_dist);
		if (tView != null)
		{
			tView.setTypeface(Configuration.getHelveticaCondensedFont());
			tView.setTextSize(getDescTextSize());
		}

		Button button = (Button)findViewById(R.id.call_contact);
		if (button != null)
		{
			button.setTypeface(Configuration.getHelveticaCondensedFont());
			// The listener fields are instance initializers, which Java runs before the
			// constructor body, so they are already set here.
			button.setOnClickListener(mOnClickPhone);
		}


		ImageView imageView = (ImageView)findViewById(R.id.thumbimage);
		if (imageView != null)
		{
			imageView.setOnClickListener(mOnClickMap);
		}
		
		this.setOnClickListener(mOnClickAd);
		this.setPadding(0, 0, 0, 0);
	}

	// overrides the base url used for XAD requests
	public void setBaseUrl(String baseURL)
	{
    	// Changes the static base URL, so the change affects every XadView and notification in the
    	// process.
    	XadRequest.setBaseUrl(baseURL);
	}

	public void setListener(XadViewListener listener)
	{
		mListener = listener;
	}
	public Object getListingContent()
	{
		return mListing;
	}
	public void setListingContent(XadListing listing, boolean debug)
	{
		mListing = listing;
		updateView();
	}
	
	OnClickListener mOnClickPhone = new android.view.View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// getProperty returns an empty string for a missing phone, so the dial URI would
				// then be just "tel:"; updateView hides this button in that case.
				Uri url = Uri.parse("tel:" + mListing.getProperty(XadListing.phone));
				intent.setData(url);

				if (mListener != null)
				{
					mListener.onClickAd(XadView.this, url.toString());
				}
				context.startActivity(intent);
	
				XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {XadNotification.CALL, XadNotification.CLICK});
				new Thread(notify).start();
			}
		}
	};

	OnClickListener mOnClickAd = new android.view.View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Tries url types in a fixed order (profile, business, details, then more_info)
				// and does nothing when the listing has none of them.
				XadUrl url = mListing.getUrl("profile");
				if (url == null)
				{
					url = mListing.getUrl("business");
				}
				if (url == null)
				{
					url = mListing.getUrl("details");
				}
				if (url == null)
				{
					url = mListing.getUrl(XadListing.more_info);
				}
				if (url != null)
				{
					if (mListener != null)
					{
						mListener.onClickAd(XadView.this, url.getClick());
					}

					intent.setData(Uri.parse(url.getClick()));
					
			    	context.startActivity(intent);
			    	
			        // A click notification is sent for every chosen type except profile.
			        if (!url.getType().equals("profile"))
				    {
				    	XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {XadNotification.CLICK});
				    	new Thread(notify).start();
				    }
				}
			}
		}
	};

	OnClickListener mOnClickMap = new android.view.View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// With lat 40.7 and long -74.0 this gives "geo:40.7,-74.0?z=20".
				String uri = "geo:" + mListing.getLatLong() + "?z=20";
				intent.setData(Uri.parse(uri));
				
				// A phone with no maps app has nothing to open, and no click is reported.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Diagnostics.w(TAG, e);
					return;
				}

				// The listener and the server hear of the map tap only after an app has accepted
				// it.
				if (mListener != null)
				{
					mListener.onClickAd(XadView.this, uri);
				}
				
		    	XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {XadNotification.MAP, XadNotification.CLICK});
		    	new Thread(notify).start();
			}
		}
	};

	/**
	 * Sizes go to TextView.setTextSize(float), which reads them as scaled pixels: 16 normally and
	 * 24 on extra-large layouts; getDescTextSize gives 12 and 16.
	 */
	protected float getNameTextSize()
	{
		float size = 16.0F;
		if (Configuration.isXLargeLayout())
		{
			size = 24.0F;
		}
		return size;
	}

	protected float getDescTextSize()
	{
		float size = 12.0F;
		if (Configuration.isXLargeLayout())
		{
			size = 16.0F;
		}
		return size;
	}

	/**
	 * Called after the listing changes. With no listing the whole view is hidden; otherwise most
	 * children are found by id and skipped when the layout lacks them.
	 */
	private void updateView()
	{
		if (mListing != null)
		{
			if (!Configuration.isTabletLayout()) {
				View cView = findViewById(R.id.content_layout);
				RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams)cView.getLayoutParams();
				cParams.leftMargin = 10;
			}
			TextView tView = (TextView)findViewById(R.id.name);
			if (tView != null)
			{
				tView.setText(mListing.getProperty(XadListing.l_name));
			}

			tView = (TextView)findViewById(R.id.s_desc);
			if (tView != null)
			{
				tView.setText(mListing.getProperty(XadListing.s_desc));
			}
			
			tView = (TextView)findViewById(R.id.s_dist);
			if (tView != null)
			{	
				String dist = mListing.getProperty(XadListing.dist);
				// An empty string means no distance arrived, since setProperty keeps only
				// non-empty values, so the label is removed from the layout.
				if (dist.length() > 0)
				{
					tView.setText(dist);
					tView.setVisibility(View.VISIBLE);
				}
				else
				{
					tView.setVisibility(View.GONE);
				}
			}

			Button button = (Button)findViewById(R.id.call_contact);
			if (button != null)
			{
				if (!mDialEnabled || (mListing.getProperty(XadListing.phone).length() == 0))
				{
					button.setVisibility(View.GONE);
				}
				else
				{
					if (Configuration.isPortrait())
					{
						if (Configuration.isTabletLayout()) {
							button.setText("Call");
						} else {
							// On phones in portrait the button gets a fixed 50-pixel height and no
							// text; tablets in portrait show "Call", and landscape shows "Call
							// Now".
							button.getLayoutParams().height=50;
							button.setText("");
							button.setPadding(8, 0, 8, 0);
						}
					}
					else
					{
						button.setText("Call Now");
					}
					button.setVisibility(View.VISIBLE);
				}
			}
			
			ImageView iView = (ImageView)findViewById(R.id.thumbimage);
			if (iView != null)
			{
				if (mListing.hasLatLong())
				{
					if (Configuration.isTabletLayout() || Configuration.isLandscape())
					{
						iView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					}
					else
					{
						iView.getLayoutParams().width = 50;
					}
				}
				else
				{
					// A zero width hides the thumbnail, and with it the map tap, when the listing
					// has no coordinates.
					iView.getLayoutParams().width = 0;
				}
			}

			View view = findViewById(R.id.stars_container);
			if (view != null) 
			{
				int rating = mListing.getRating();
				if (rating > 0) 
				{
					ImageView star;
					int[] starids = { R.id.star_1,
									R.id.star_2,
						 			R.id.star_3,
									R.id.star_4,
						 			R.id.star_5};
	
					// Fills the first rating stars and empties the rest: a rating of 3 fills stars
					// 1 to 3, and a rating above 5 fills all five.
					for (int i = 0; i < 5; i++)
					{
						star = (ImageView)findViewById(starids[i]);
						if (i < rating)
						{
				    		star.setImageResource(R.drawable.star);
						}
						else
						{
				    		star.setImageResource(R.drawable.star_empty);
						}
					}
					view.setVisibility(View.VISIBLE);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
			}

			this.setVisibility(View.VISIBLE);
		}
		else
		{
			this.setVisibility(View.GONE);
		}
	}
	
	public void requestNewAd(HashMap<String, String> targetParams,  String partnerId) 
    {
        if (Diagnostics.getInstance().isEnabled(Log.INFO))
        {
	    	Diagnostics.d(TAG, "requestNewAd");
        }

        mPartnerId = partnerId;
        // The old content stays visible, since updateView is not called here; mPartnerId is kept
        // for the notifications that later taps send.
        mListing = null;
        
        new RequestTask(targetParams, partnerId).execute();
    }
    
    private class RequestTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
    	 * doInBackground completes.
    	 */
    	XadRequest request;
    	HashMap<String, String> targetParams;
    	String partnerId;
    	
    	public RequestTask(HashMap<String, String> targetParams, String partnerId)
    	{
    		this.targetParams = targetParams;
    		this.partnerId = partnerId;
    	}

    	/**
    	 * This runs off the UI thread, so onRequestAd is called there. mListing was cleared on the
    	 * UI thread before the task started, so a click during the request does nothing.
    	 */
    	protected Void doInBackground(Void... args)
    	{
            if (Diagnostics.getInstance().isEnabled(Log.INFO))
            {
        		Diagnostics.e(TAG, "RequestTask.doInBackground");
            }
            
			if (mListener != null)
			{
			    mListener.onRequestAd(XadView.this);
			}
			
			request = new XadRequest(partnerId, targetParams);
			
			request.run();
    		return null;
    	}
    	
    	protected void onPostExecute(Void arg)
    	{
            if (Diagnostics.getInstance().isEnabled(Log.INFO))
            {
        		Diagnostics.e(TAG, "RequestTask.onPostExecute");
            }
            
            // On failure the listener gets 0 and the server's e_code. A successful response with
            // no listing calls neither listener method and leaves the view as it was.
            if (request.isResponeError())
            {
    			if (mListener != null)
    			{
    			    mListener.onFailedToReceiveAd(XadView.this, 0, request.getResponseCode());
    			}
            }
            else
            {
                mListing = request.getTopListing();
                if (mListing != null)
                {
        			if (mListener != null)
        			{
        			    mListener.onReceiveAd(XadView.this);
        			}
        			updateView();
                }
            }
    	}
    }
}
