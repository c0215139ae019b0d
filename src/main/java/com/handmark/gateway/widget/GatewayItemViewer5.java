/*
 * Builds gateway grid rows: for a LayoutContainer item, getView reuses the recycled row only when
 * its root id matches the layout type, else inflates the container's layout, then fills up to four
 * panes from the container's FacebookItem list. Each filled pane takes a picture,
 * video-without-picture or text-only path that sets the title, padding and overlay pane mode, and
 * then gets the poster's avatar and name. Panes past the item count are hidden, and other item
 * types are drawn by the superclass.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

public class GatewayItemViewer5 extends GatewayItemViewer1
{
	public GatewayItemViewer5(String channelId) {
		super(channelId);
	}

	/**
	 * Remember that these views are reused as needed.
	 */
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		Object mItem = getItem(position);
		Context context = parent.getContext();
		
		View newView = null;
		
		if (mItem instanceof LayoutContainer)
		{
			LayoutContainer layoutContainer = (LayoutContainer)mItem;
			
			// A recycled row is kept only when its root id matches this layout type, so it is
			// never refilled with another layout's panes; types outside this switch always
			// inflate. Example: type 12 with a recycled layout11 row leaves newView null.
			if (convertView != null)
			{
				switch(layoutContainer.layoutType)
				{
					case 1:
						if (convertView.getId() == R.id.layout1)
							newView = convertView;
					break;
					case 2:
						if (convertView.getId() == R.id.layout2)
							newView = convertView;
					break;
					case 3:
						if (convertView.getId() == R.id.layout3)
							newView = convertView;
					break;
					case 4:
						if (convertView.getId() == R.id.layout4)
							newView = convertView;
					break;
					case 5:
						if (convertView.getId() == R.id.layout5)
							newView = convertView;
					break;
					case 11:
						if (convertView.getId() == R.id.layout11)
							newView = convertView;
					break;
					case 12:
						if (convertView.getId() == R.id.layout12)
							newView = convertView;
					break;
					case 13:
						if (convertView.getId() == R.id.layout13)
							newView = convertView;
					break;
					case 14:
						if (convertView.getId() == R.id.layout14)
							newView = convertView;
					break;
				}
			}
			
			if (newView == null)
			{
				// A missing layout id is written back into the container as gateway_layout_1, so
				// later calls for the same container inflate that layout too.
				if(layoutContainer.layoutId<=0)
					layoutContainer.layoutId = R.layout.gateway_layout_1;
				newView = LayoutInflater.from(context).inflate(layoutContainer.layoutId, null);
			}
			
			int count = layoutContainer.mItems.size();
			
			// Walks at most four panes and stops at the first one the layout lacks: a two-pane
			// layout with three items fills pane1 and pane2, then breaks at i = 2, leaving the
			// third item unshown.
			for (int i=0; i<4; i++)
			{
				RelativeLayout pane = null;
				
				if (i == 0)
					pane = (RelativeLayout) newView.findViewById(R.id.pane1);
				else if (i == 1)
					pane = (RelativeLayout) newView.findViewById(R.id.pane2);
				else if (i == 2)
					pane = (RelativeLayout) newView.findViewById(R.id.pane3);
				else if (i == 3)
					pane = (RelativeLayout) newView.findViewById(R.id.pane4);
				
				if (pane == null)
					break;
				
				if (i < count)
				{
					FacebookItem sItem = (FacebookItem) layoutContainer.mItems.get(i);
					
					clearPane(pane, layoutContainer.layoutType, i, true);

					// The pane's tag must already hold a ViewHolder; its overlay bitmap is cleared
					// first so a recycled pane does not keep showing an earlier item's picture
					// while a new one loads.
					ViewHolder vh = (ViewHolder)pane.getTag();
						
					vh.overlay.setImageBitmap(null);
					vh.sItem = sItem;
					
					String title = sItem.getTitle();
					
					Enclosure image = sItem.getArticleImage();
					
					//load picture in first cycle only and then decide video/noimage separation
					if(image!=null && image.getImageDecodeAttempts()>1)
					{
						image = null;
					}
					
					if (image != null)
					{
						// Bitmaps are fetched only for the active channel. One already decoded at
						// the pane's size is shown at once, otherwise requestImage gets the
						// overlay and that size.
						if (mIsActiveChannel)
						{
							Rect rc = ImageFactory.getRectSizeForPane(vh.layoutType, vh.index);
							Bitmap bitmap = image.getBitmap(rc);
						
							if (bitmap != null)
							{
								ImageLoader.removeView(vh.overlay);
								vh.overlay.setImageBitmap(bitmap);
								vh.overlay.setVisibility(View.VISIBLE);
							}
							else
							{
								requestImage(image, vh.overlay, rc);
							}
						}

						if (layoutContainer.layoutType == 5)
							vh.image_title.setMaxLines(1);
						else
							vh.image_title.setMaxLines(2);
						vh.image_title.setText(title);
						vh.image_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, i));
						vh.image_title.setVisibility(View.VISIBLE);

						// Extra-large devices use fixed pixel padding of 25 and 10, all other
						// devices 12 and 5 converted by Utils.getDIP.
						if(mIsXLargeDevice)
						{
							vh.image_title.setPadding(25, 0, 25, 10);
							vh.video_ind.setPadding(25, 0, 0, 0);
						}
						else
						{
							int lrpaddint = Utils.getDIP(12.0);
							int btpadding = Utils.getDIP(5.0);
							vh.image_title.setPadding(lrpaddint, 0, lrpaddint, btpadding);
							vh.video_ind.setPadding(lrpaddint, 0, 0, 0);
						}

						if (sItem.isVideo() || sItem.isYouTube())
							vh.video_ind.setVisibility(View.VISIBLE);

						vh.overlay.setPaneMode(0);
					}
					else if (sItem.isVideo() || sItem.isYouTube())
					{
						vh.nonimage_background.setPaneMode(4);
						vh.nonimage_background.setVisibility(View.VISIBLE);
						
						if(layoutContainer.layoutType==5) {
							vh.image_title.setMaxLines(1);
						}else {
							vh.image_title.setMaxLines(2);
						}

						if(mIsXLargeDevice)
						{
							vh.image_title.setPadding(25, 0, 25, 10);
							vh.video_ind.setPadding(25, 0, 0, 0);
						}
						else
						{
							int lrpaddint = Utils.getDIP(12.0);
							int btpadding = Utils.getDIP(5.0);
							vh.image_title.setPadding(lrpaddint, 0, lrpaddint, btpadding);
							vh.video_ind.setPadding(lrpaddint, 0, 0, 0);
						}

						vh.image_title.setText(title);
						vh.image_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, i));
						vh.image_title.setVisibility(View.VISIBLE);

						vh.video_ind.setVisibility(View.VISIBLE);

						vh.overlay.setPaneMode(0);
					}
					else
					{
						vh.nonimage_background.setPaneMode(3);
						vh.nonimage_background.setVisibility(View.VISIBLE);

						Spanned abstractText = sItem.getAbstractTextPartial();
						
						// getAbstractTextPartial must not return null, since length() is called on
						// it directly. With an abstract, medium phones cap the title at 5 lines
						// for layout 2 and 4 for others; other devices keep the title's current
						// limit.
						if(abstractText.length() > 0)
						{
							if (mIsMediumPhone)
							{
								if(layoutContainer.layoutType==2) {
									vh.abstract_title.setMaxLines(5);
								}else {
									vh.abstract_title.setMaxLines(4);
								}
							}
							vh.abstract_title.setText(title);
							vh.abstract_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, i));
							vh.abstract_title.setVisibility(View.VISIBLE);
							
							vh.abstract_text.setText(abstractText);
							vh.abstract_text.setTextSize(getAbstractTextSize(layoutContainer.layoutType));
							vh.abstract_text.setVisibility(View.VISIBLE);
						}
						else
						{
							// Without an abstract the title gets more room; on extra-large devices
							// only layout 5 (5 lines) and index 0 of layouts above 5 (11 lines)
							// change the limit, so for example layout 3 keeps its current one.
							if (mIsXLargeDevice)
							{
								if (vh.layoutType == 5)
									vh.abstract_title.setMaxLines(5);
								else if (vh.layoutType > 5 && vh.index == 0)
									vh.abstract_title.setMaxLines(11);
							}
							else if (mIsLargeDevice)
							{
								vh.abstract_title.setMaxLines(7);
							}
							else if (mIsMediumPhone)
								vh.abstract_title.setMaxLines(3);
							else
								vh.abstract_title.setMaxLines(4);
							
							vh.abstract_title.setText(title);
							vh.abstract_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, i));
							vh.abstract_title.setVisibility(View.VISIBLE);
						}

						vh.overlay.setPaneMode(1);
					}

					// The avatar takes the same cache-or-request path as the article picture, but
					// with no target size.
					image = sItem.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);

					if(image != null && mIsActiveChannel){
						Bitmap bitmap = image.getBitmap(null);
						if(bitmap != null){
							ImageLoader.removeView(vh.avitar);
							vh.avitar.setImageBitmap(bitmap);
							vh.avitar.setVisibility(View.VISIBLE);
						}else{
							requestImage(image, vh.avitar, null);
						}
					}

					vh.screenname.setText(sItem.getName());
					vh.screenname.setTextSize(getUsernameTextSize(layoutContainer.layoutType, i));
					vh.screenname.setVisibility(View.VISIBLE);

					pane.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE rather than GONE keeps the empty pane's space, so the grid keeps
					// its shape with fewer items.
					pane.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			newView = super.getView(position, convertView, parent);
		}
		
		return newView;
	}
}
