/*
 * Builds and binds the rows of a sources list for an adapter whose subclasses fill the item data.
 * Each get*View method reuses convertView only when its root id matches the layout that row type
 * needs; otherwise it inflates that layout. Every call then rebinds the BaseAdapterItem's text,
 * selection state, image and click handlers. Each row's tag usually holds its item, and
 * onItemClicked and the image handler read it back. onItemClicked flips the item's selection,
 * notifies mListener and redraws the row the same way the binders do. Size and layout choices come
 * from the device flags mIsXLargeDevice, mIsLargeDevice, mIsMediumDensity and mIsMediumPhone, and
 * from mAlwaysDisplayImage.
 */
package com.handmark.gateway.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.quickaction.QuickActionPopover;

//
// sources list
//
public abstract class BaseSourceAdapter extends AbsBaseSourceAdapter {
	/**
	 * Log tag for Diagnostics messages from the image click handler.
	 */
	private static final String TAG = "BaseSourceAdapter";
    /**
     * Distinct integer codes for adapter kinds; the Facebook share value sits apart at 100 rather
     * than continuing the 0 to 4 run.
     */
    public static final int YOUTUBE_ADAPTER = 0;
    public static final int FLICKR_ADAPTER = 1;
    public static final int TWITTER_ADAPTER = 2;
    public static final int RSS_ADAPTER = 3;
    public static final int KEYWORD_ADAPTER = 4;
    public static final int FACEBOOK_SHARE_ADAPTER = 100;
    
    protected static final String KEYWORD = "@KEYWORD@";
    
    /**
     * Sets the icon view id in the base class and builds the shared image click handler before any
     * row is bound.
     */
    public BaseSourceAdapter(SourceAdapterListener listener) {
	
    	super(listener);

    	// Matches the item_icon view that the link, contained-link and container rows fill with
    	// the item image.
    	imageViewIconId = R.id.item_icon;
    	
    	// Attached to row icons that have an image; opens a quick action popover showing the
    	// tagged item's avatar, name and a view-profile action.
    	mOnClickImage = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {

                // A null view is only logged, and nothing is shown.
                if (v == null) {
                	Diagnostics.e(TAG, "mOnClickImage, v == null");
                }
                else if (v.getTag() instanceof BaseAdapterItem) {
                    final BaseAdapterItem item = (BaseAdapterItem) v.getTag();

                    // The context comes from the clicked view, so the popover, image load and
                    // activity launch all use the row's own context.
                    final Context context = v.getContext();

            		// use quick action
            		final LayoutInflater inflater = LayoutInflater.from(context);
            		// Inflated with no parent; the popover becomes its host through
            		// setSingleActionView below.
            		final View rView = inflater.inflate(R.layout.quickaction_profile, null);
            		final QuickActionPopover qa = new QuickActionPopover(v);
            		final View container = rView.findViewById(R.id.content_layout);
            		// The first matching flag sets the width: xlarge 475, then large 415, then
            		// medium phone 260, otherwise 400. A large device that is also flagged as a
            		// medium phone therefore gets 415.
            		if (mIsXLargeDevice) {
            			container.getLayoutParams().width = 475;
            		}
            		else if (mIsLargeDevice) {
            			container.getLayoutParams().width = 415;
            		}
            		else if (mIsMediumPhone) {
            			container.getLayoutParams().width = 260;
            		}
            		else {
            			container.getLayoutParams().width = 400;
            		}
            		// On anything smaller than xlarge the name lines shrink to 16 and 12.
            		if (!mIsXLargeDevice) {
            			((TextView) rView.findViewById(R.id.qa_name1)).setTextSize(16);
            			((TextView) rView.findViewById(R.id.qa_name2)).setTextSize(12);
            		}        		
            		final TextView titleView = (TextView) rView.findViewById(R.id.qa_title);
            		titleView.setText(R.string.view_profile);
            		
            		String image = item.mItemImage;
            		
            		// The avatar is loaded only for a non-empty image string, and the cast means
            		// the view's context must be an Activity.
            		if (image != null && image.length() > 0) {
            			final ImageView avatar = (ImageView) rView.findViewById(R.id.qa_avatar);
            			ImageLoader.displayImage(item.mItemImage, (Activity)context, avatar);
            		}
            		final TextView name1 = (TextView) rView.findViewById(R.id.qa_name1);
            		name1.setText(item.mItemText);
            		final View button = rView.findViewById(R.id.qa_button);
            		BaseDialogController.updateButtonItem(button, R.string.view_profile);
            		// Tapping the overlay opens the item's profile URL with an ACTION_VIEW intent
            		// from the row's context.
            		rView.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
				            final Intent intent = new Intent(Intent.ACTION_VIEW);
				            final Uri uri = Uri.parse(item.mProfileUrl);
				            intent.setData(uri);
				            context.startActivity(intent);							
						}	        			
	        		});
            		// The popover is shown with the profile view as its single action.
            		qa.setSingleActionView(rView);
            		qa.show();
                }
            }
    	};
    }
    
    //
    // returns the about view
    //
    @Override
	protected View getAboutView(BaseAdapterItem item, View convertView, Context context) {
        
        // A recycled view is reused only if its root id is the about layout's id, so rows of other
        // types are never rebound into the wrong layout.
        View v = convertView;
        
		if (v == null || v.getId() != R.id.addch_keyword_source_item) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_keyword_source_item, null);
		}
		// The base text size is 14; it rises to 18 on xlarge, or on large with medium density,
		// because && binds tighter than ||.
		float textsize = 14;
		if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
			textsize = 18;
		}

		final TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());
		tv.setTextSize(textsize);
		tv.setText(item.mItemText);
		final ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
		// Selected rows show a checked box and blue text (0, 96, 138) in a source adapter;
		// otherwise they show a clickable remove icon tagged with the item.
		if (item.mSelected) {
			if (isSourceAdapter()) {
				iv.setImageResource(R.drawable.chk_on);
				tv.setTextColor(Color.rgb(0, 96, 138));
			}
			else {
				iv.setOnClickListener(mOnClickSelected);
		    	iv.setImageResource(R.drawable.remove_icon);
		    	iv.setTag(item);
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
			iv.setVisibility(View.VISIBLE);
		}
		else {
			// Clearing the listener matters because a recycled view may still carry the
			// remove-icon listener from an earlier selected binding.
			iv.setImageResource(R.drawable.chk_off);
			iv.setOnClickListener(null);
			iv.setClickable(false);
			// mItemTerm1 must be non-null. When it is empty, the checkbox stays hidden but keeps
			// its space (INVISIBLE) and the text turns gray, marking an item that cannot be
			// picked.
			if (item.mItemTerm1.length() == 0) {
				iv.setVisibility(View.INVISIBLE);
				tv.setTextColor(Color.rgb(146, 146, 146));
			}
			else {
				iv.setVisibility(View.VISIBLE);
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
		}
		
		// The row is clickable only when it has a term or is already selected.
		if (item.mItemTerm1.length() > 0 || item.mSelected) {
			v.setOnClickListener(mOnClickSelected);
		}

		v.setTag(item);

		return v;
    }
    
    
    //
    // returns the link view
    //
    @Override
	protected View getLinkView(BaseAdapterItem item, View convertView, Context context) {
        
    	View v = convertView;
    	TextView tv;
    	
        
		// Font and sizes are set only when inflating, so a recycled row keeps the values it got
		// when it was first created.
		if (v == null || v.getId() != R.id.addch_feed_source_item) {
			float textsize = 14;
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_feed_source_item, null);
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 18;
				// On big screens the icon is fixed at 60 by 60.
				v.findViewById(R.id.item_icon).getLayoutParams().width = 60;
				v.findViewById(R.id.item_icon).getLayoutParams().height = 60;
			}
			tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
			// The second line uses 10, or 12 on the same big-screen condition.
			textsize = 10;
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 12;
			}
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
		}
		
		tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);
		// mItemText2 must be non-null; an empty value removes the second line from the layout
		// entirely (GONE).
		if (item.mItemText2.length() > 0) {
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setText(item.mItemText2);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			v.findViewById(R.id.item_text2).setVisibility(View.GONE);
		}
		
		final TextView tv1 = (TextView)v.findViewById(R.id.item_text);
		final ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
		// Same selection drawing as the about row, but the second line is also colored: blue when
		// selected in a source adapter, gray (102, 102, 102) otherwise.
		if (item.mSelected) {
			if (isSourceAdapter()) {
				iv.setImageResource(R.drawable.chk_on);
				tv1.setTextColor(Color.rgb(0, 96, 138));
				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(0, 96, 138));
			}
			else {
				iv.setOnClickListener(mOnClickSelected);
		    	iv.setImageResource(R.drawable.remove_icon);
		    	iv.setTag(item);
				tv1.setTextColor(Color.rgb(0, 0, 0));
				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(102, 102, 102));
			}
			iv.setVisibility(View.VISIBLE);
		}
		else {
			iv.setImageResource(R.drawable.chk_off);
			iv.setOnClickListener(null);
			iv.setClickable(false);
			tv1.setTextColor(Color.rgb(0, 0, 0));
			final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
			tv2.setTextColor(Color.rgb(102, 102, 102));
		}

		// The icon is reset to GONE on every bind so a recycled row never shows a stale image;
		// only rows with an image URL load one and get the image click handler.
		final ImageView iv1 = (ImageView) v.findViewById(R.id.item_icon);
		iv1.setVisibility(View.GONE);

		final String image = item.mItemImage;
		if (image != null && image.length() > 0) {
			ImageLoader.displayImage(item.mItemImage, (Activity)context, iv1);
			iv1.setOnClickListener(mOnClickImage);
			iv1.setTag(item);
		}

		// The whole row always toggles selection, unlike the about row.
		v.setOnClickListener(mOnClickSelected);

		v.setTag(item);

		return v;
    }
    
    //
    // returns the contained link view
    //
    @Override
	protected View getContainedLinkView(BaseAdapterItem item, View convertView, Context context) {
        
    	View v = convertView;
    	
		// Same reuse rule and one-time sizing as the link row, keyed on the contained-link layout
		// id.
		if (v == null || v.getId() != R.id.addch_containedlink_item) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_containedlink_item, null);
			float textsize = 14;
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 18;
				v.findViewById(R.id.item_icon).getLayoutParams().width = 60;
				v.findViewById(R.id.item_icon).getLayoutParams().height = 60;
			}
			TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
			textsize = 10;
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 12;
			}
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
		}

		// Rows without an image column get a light gray background (0xffebebeb); rows shown with
		// an image, or pending, get white.
		if (!mAlwaysDisplayImage && !item.mPending) {
			v.setBackgroundColor(0xffebebeb);
		}
		else {
			v.setBackgroundColor(0xffffffff);			
		}
		
		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);
		if (item.mItemText2.length() > 0) {
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setText(item.mItemText2);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			v.findViewById(R.id.item_text2).setVisibility(View.GONE);
		}
		
		final TextView tv1 = (TextView)v.findViewById(R.id.item_text);
		final ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
		// Selection colors follow the link row exactly.
		if (item.mSelected) {
			if (isSourceAdapter()) {
				iv.setImageResource(R.drawable.chk_on);
				tv1.setTextColor(Color.rgb(0, 96, 138));
				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(0, 96, 138));
			}
			else {
				iv.setOnClickListener(mOnClickSelected);
		    	iv.setImageResource(R.drawable.remove_icon);
		    	iv.setTag(item);
				tv1.setTextColor(Color.rgb(0, 0, 0));
				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(102, 102, 102));
			}
			iv.setVisibility(View.VISIBLE);
		}
		else {
			iv.setImageResource(R.drawable.chk_off);
			iv.setOnClickListener(null);
			iv.setClickable(false);
			tv1.setTextColor(Color.rgb(0, 0, 0));
			final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
			tv2.setTextColor(Color.rgb(102, 102, 102));
		}

		final ImageView iv1 = (ImageView) v.findViewById(R.id.item_icon);
		// With an image column, the text gets a small left padding (5 on medium phones, else 10)
		// and the icon keeps its space as INVISIBLE. Without one, the padding grows to 30 or 40
		// and the icon is GONE.
		if (mAlwaysDisplayImage || item.mPending) {
			if (mIsMediumPhone) {
				v.findViewById(R.id.item_text_container).setPadding(5, 0, 0, 0);
			}
			else {
				v.findViewById(R.id.item_text_container).setPadding(10, 0, 0, 0);
			}
			iv1.setVisibility(View.INVISIBLE);
			
			// Only a non-empty image string is loaded and made clickable.
			final String image = item.mItemImage;
			if (image != null && image.length() > 0) {
				ImageLoader.displayImage(item.mItemImage, (Activity)context, iv1);
				iv1.setOnClickListener(mOnClickImage);
				iv1.setTag(item);
			}
		}
		else {
			if (mIsMediumPhone) {
				v.findViewById(R.id.item_text_container).setPadding(30, 0, 0, 0);
			}
			else {
				v.findViewById(R.id.item_text_container).setPadding(40, 0, 0, 0);
			}
			iv1.setVisibility(View.GONE);
		}

		v.setOnClickListener(mOnClickSelected);

		v.setTag(item);


		return v;
    }
    
    //
    // returns the header view
    //
    @Override
	protected View getHeaderView(BaseAdapterItem item, View convertView, Context context) {
    	
        View v = convertView;

		// Headers use the smaller sizes 12 or 14 and keep the layout's default font.
		if (v == null || v.getId() != R.id.addch_header_source_item) {
			float textsize = 12;
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_header_source_item, null);
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 14;
			}
			final TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTextSize(textsize);
		}

		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);

		return v;
    }
    
    //
    // returns the container view
    //
    @Override
	protected View getContainerView(BaseAdapterItem item, View convertView, Context context) {
        
    	View v = convertView;
    	
		// Same reuse and big-screen sizing as the link row, keyed on the container layout id.
		if (v == null || v.getId() != R.id.addch_container_source_item) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_container_source_item, null);
			float textsize = 14;
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 18;
				v.findViewById(R.id.item_icon).getLayoutParams().width = 60;
				v.findViewById(R.id.item_icon).getLayoutParams().height = 60;
			}
			TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
			textsize = 10;
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 12;
			}
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
		}
		
		// The icon starts GONE each bind; only a non-empty image URL triggers a load and the image
		// click handler.
		final ImageView iv1 = (ImageView) v.findViewById(R.id.item_icon);
		iv1.setVisibility(View.GONE);

		final String image = item.mItemImage;
		if (image != null && image.length() > 0) {
			ImageLoader.displayImage(item.mItemImage, (Activity)context, iv1);
			iv1.setOnClickListener(mOnClickImage);
			iv1.setTag(item);
		}

		final ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
		// The arrow shows the expanded state, up when open and down when closed. This binder
		// attaches no row click handler and sets no tag.
		if (item.mExpanded) {
	    	iv.setImageResource(R.drawable.arrow_up_off);
		}
		else {
	    	iv.setImageResource(R.drawable.arrow_dwn_off);			
		}
		
		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);

		if (item.mItemText2.length() > 0) {
			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setText(item.mItemText2);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			v.findViewById(R.id.item_text2).setVisibility(View.GONE);
		}

		return v;
    }
    
    //
    // returns the simple text view
    //
    @Override
	protected View getSimpleTextView(BaseAdapterItem item, View convertView, Context context) {
        
    	View v = convertView;

		// Plain text row with the condensed font at 14, or 18 on big screens.
		if (v == null || v.getId() != R.id.addch_simpletext_source_item) {
			float textsize = 14;
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_simpletext_source_item, null);
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 18;
			}
			final TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
		}

		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);

		return v;
    }
    
    //
    // returns the more view
    //
    @Override
	protected View getMoreView(BaseAdapterItem item, View convertView, Context context) {
        
    	View v = convertView;

		// Same sizing as the simple text row, keyed on the more-item layout id.
		if (v == null || v.getId() != R.id.addch_more_item) {
			float textsize = 14;
			final LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.addch_more_item, null);
			if (mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
				textsize = 18;
			}
			final TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);
		}

		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);

		// The tag is item.mTag rather than the item, unlike the selectable rows, so the item-based
		// handlers in this class do not apply to it.
		v.setTag(item.mTag);

		return v;
    }
    
    /**
     * Flips the tapped row's selection and redraws it. A row whose tag is not a BaseAdapterItem
     * causes a ClassCastException, while a null tag is ignored. For example, an unselected item in
     * a source adapter becomes selected, shows chk_on and turns its text blue.
     */
    @Override
    protected void onItemClicked(View v) {

    	final BaseAdapterItem item = (BaseAdapterItem) v.getTag();
    	if (item != null) {
    		item.mSelected = !item.mSelected;

    		// The listener hears of every change before the row is repainted.
    		if (mListener != null) {
    			mListener.onSourcesChanged(this);
    		}

    		// A tap on the remove icon reaches this method with the icon itself, so its parent is
    		// used to find the sibling views. This assumes the icon sits directly inside the row.
    		if (v instanceof ImageView) {
    			v = (View) v.getParent();
    		}
    		final ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
    		final TextView tv = (TextView)v.findViewById(R.id.item_text);
    		if (item.mSelected) {
    			if (isSourceAdapter()) {
    				iv.setImageResource(R.drawable.chk_on);
    				tv.setTextColor(Color.rgb(0, 96, 138));
    				// About rows have no second text line, so item_text2 may be missing and is
    				// checked before coloring.
    				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
    				if (tv2 != null) {
    					tv2.setTextColor(Color.rgb(0, 96, 138));
    				}
    			}
    			else {
    				iv.setOnClickListener(mOnClickSelected);
    		    	iv.setImageResource(R.drawable.remove_icon);
    		    	iv.setTag(item);
    				tv.setTextColor(Color.rgb(0, 0, 0));
    				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
    				if (tv2 != null) {
    					tv2.setTextColor(Color.rgb(102, 102, 102));
    				}
    			}
    			iv.setVisibility(View.VISIBLE);
    		}
    		else {
    			// Deselecting resets the checkbox and colors but leaves any click listener already
    			// on the icon.
    			iv.setImageResource(R.drawable.chk_off);
				tv.setTextColor(Color.rgb(0, 0, 0));
				final TextView tv2 = (TextView)v.findViewById(R.id.item_text2);
				if (tv2 != null) {
					tv2.setTextColor(Color.rgb(102, 102, 102));
				}
    		}     
    	}
    }
}
