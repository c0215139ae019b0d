/*
 * Shows photos in a full-screen pager (R.id.photo_content_layout, a ContentViewGroup) with a
 * thumbnail Gallery strip beneath it. One of the two setAdapterItems overloads fills both, either
 * from every image of one article or from one image per article of a list. When paging settles,
 * onFinishedScroll records the shown item id, writes "n of total" into the activity title and
 * moves the strip to match. Selecting in the strip moves the pager after a 500 ms pause. A tap on
 * an image hides or shows the strip together with the caption or title, and images load
 * asynchronously through ImageCallback.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.imagezoom.ImageViewTouch;

import java.util.ArrayList;

/**
 * PhotoViewer - The view for photos
 */
public class PhotoViewer extends RelativeLayout implements ContentViewGroup.ViewChangeListener
{

	private static final String TAG = "PhotoViewer";

	/**
	 * Picks caption over title for each screen; when false the title is shown instead.
	 */
	private boolean mCaptionsEnabled = false;
	/**
	 * Set only by the single-article overload of setAdapterItems; nothing in this class clears it.
	 */
	private boolean mArticleOnly = false;
	/**
	 * Id of the item on screen, copied from view tags on scroll and strip selection or given to
	 * setCurrentItemId.
	 */
	private String mItemID;
	/**
	 * True after a tap hid the strip; while set, getView shows neither caption nor title.
	 */
	private boolean mChromeHidden = false;
	/**
	 * API level; 8 or above selects the ImageViewTouch item layout and loader path, anything lower
	 * a plain ImageView.
	 */
	private int mSdkVersion = 0;

	/**
	 * Unlike the two-argument constructor this one inflates nothing, so the lookups by id in the
	 * other methods find no pager or strip.
	 */
	public PhotoViewer(Context context)
	{
		super(context, null);
	}

	public PhotoViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.photo_viewer_layout, this, true);

		// Dims the strip background to alpha 40 of 255.
		View v = findViewById(R.id.media_scrubber);
		v.getBackground().setAlpha(40);
		// Build.VERSION.SDK holds the API level as a string; it is parsed once here for getView.
		mSdkVersion = Integer.parseInt(Build.VERSION.SDK);
	}

	public String getItemID()
	{
		return mItemID;
	}

	/**
	 * Flips the flag. Caption and title are swapped only on the current screen and its two
	 * neighbours; views built later read the flag in getView. While chrome is hidden only the flag
	 * changes, and the tap handler applies it when chrome comes back.
	 */
	public void toggleCaptions()
	{
		mCaptionsEnabled = !mCaptionsEnabled;

		if (!mChromeHidden)
		{
			View content = findViewById(R.id.photo_content_layout);
			ContentViewGroup viewGroup = (ContentViewGroup) content;
			View v;

			if (mCaptionsEnabled)
			{
				v = viewGroup.getCurrentScreenView();
				if (v != null)
				{
					showCaption(v);
					hideTitle(v);
				}

				v = viewGroup.getPrevScreenView();
				if (v != null)
				{
					showCaption(v);
					hideTitle(v);
				}

				v = viewGroup.getNextScreenView();
				if (v != null)
				{
					showCaption(v);
					hideTitle(v);
				}
			}
			else
			{
				v = viewGroup.getCurrentScreenView();
				if (v != null)
				{
					hideCaption(v);
					showTitle(v);
				}

				v = viewGroup.getPrevScreenView();
				if (v != null)
				{
					hideCaption(v);
					showTitle(v);
				}

				v = viewGroup.getNextScreenView();
				if (v != null)
				{
					hideCaption(v);
					showTitle(v);
				}
			}
		}
	}

	public boolean getCaptionsEnabled()
	{
		return mCaptionsEnabled;
	}

	/**
	 * Changes only the flag; views already built keep showing caption or title until they are
	 * rebuilt or toggled.
	 */
	public void setCaptionsEnabled(boolean value)
	{
		mCaptionsEnabled = value;
	}

	public boolean isArticleOnly()
	{
		return mArticleOnly;
	}

	/**
	 * Gives the pager one screen per article with an article image and the strip one thumbnail per
	 * article with images. Unlike the single-article overload, it doesn't move to a position, set
	 * mItemID or mark article-only mode.
	 */
	public void setAdapterItems(BaseItemsAdapter adapterItems)
	{
		View content = findViewById(R.id.photo_content_layout);
		ContentViewGroup viewGroup = (ContentViewGroup) content;

		if (viewGroup != null)
		{
			viewGroup.setAdapter(new PhotoAdapter(adapterItems));
			viewGroup.setViewChangeListener(this);
			Gallery mediaScrubber = (Gallery) findViewById(R.id.media_scrubber);
			mediaScrubber.setAdapter(new MediaImageAdapter(mediaScrubber, adapterItems));
			mediaScrubber.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows every image of one article, jumps to position and runs onFinishedScroll so the title
	 * and strip match. mItemID is assigned after that call, so it ends as the article id rather
	 * than the tag read from the screen.
	 */
	public void setAdapterItems(BaseItem article, int position)
	{
		View content = findViewById(R.id.photo_content_layout);
		ContentViewGroup viewGroup = (ContentViewGroup) content;

		if (viewGroup != null)
		{
			PhotoAdapter ap = new PhotoAdapter(article);
			viewGroup.setAdapter(ap);
			viewGroup.setViewChangeListener(this);

			Gallery mediaScrubber = (Gallery) findViewById(R.id.media_scrubber);
			mediaScrubber.setAdapter(new MediaImageAdapter(mediaScrubber, article));
			mediaScrubber.setVisibility(View.VISIBLE);

			viewGroup.setCurrentScreen(position);
			onFinishedScroll(viewGroup.getCurrentScreenView());
			mItemID = article.getId();
			mArticleOnly = true;
		}
	}

	/**
	 * Index of the pager's current screen; with a single article this is the image index.
	 */
	public int getCurrentEnclosurePosition()
	{
		View content = findViewById(R.id.photo_content_layout);
		ContentViewGroup viewGroup = (ContentViewGroup) content;
		return viewGroup.getCurrentScreen();
	}

	/**
	 * An id that no enclosure carries moves the pager to screen 0, while mItemID still keeps the
	 * given id.
	 */
	public void setCurrentItemId(String id)
	{
		View content = findViewById(R.id.photo_content_layout);
		ContentViewGroup viewGroup = (ContentViewGroup) content;
		mItemID = id;

		if (viewGroup != null)
		{
			PhotoAdapter adapter = (PhotoAdapter) viewGroup.getAdapter();
			viewGroup.setCurrentScreen(adapter.getItemPositionFromId(id));
			onFinishedScroll(viewGroup.getCurrentScreenView());
		}
	}

	/**
	 * The title view is looked up in the hosting Activity, so the context must be one. With screen
	 * index 2 of 7 the text is "3 of 7", with the word taken from R.string.of.
	 */
	public void updateTitleBar()
	{
		final ContentViewGroup viewGroup = (ContentViewGroup) findViewById(R.id.photo_content_layout);

		if (viewGroup != null)
		{
			PhotoAdapter adapter = (PhotoAdapter) viewGroup.getAdapter();

			int curIndex = viewGroup.getCurrentScreen();
			String of = getContext().getString(R.string.of);
			int total = adapter.getCount();

			Context context = viewGroup.getContext();
			Activity act = (Activity) context;
			TextView tv = (TextView) act.findViewById(R.id.itemtitle);
			tv.setText(String.valueOf(curIndex + 1) + " " + of + " " + String.valueOf(total));
		}
	}

	/**
	 * Called by the pager when paging settles and by this class after programmatic jumps. The tag
	 * read here is the item id set in PhotoAdapter.getView, and a null view keeps the old mItemID.
	 */
	public void onFinishedScroll(View v)
	{
		updateTitleBar();

		if (v != null)
		{
			mItemID = (String) v.getTag();
		}

		final ContentViewGroup viewGroup = (ContentViewGroup) findViewById(R.id.photo_content_layout);

		// Logged on every call, including the jumps made by setAdapterItems and setCurrentItemId.
		EventLog.trackEvent("photo_item_view");

		if (viewGroup != null)
		{
			Gallery mediaScrubber = (Gallery) findViewById(R.id.media_scrubber);
			// Keeps the strip on the same index as the pager.
			mediaScrubber.setSelection(viewGroup.getCurrentScreen(), true);
		}
	}

	/**
	 * Supplies the pager screens, one per Enclosure, each with its image loaded asynchronously and
	 * its caption and title text filled in.
	 */
	class PhotoAdapter extends BaseAdapter
	{

		ArrayList<Enclosure> mItems;

		/**
		 * Keeps the list returned by getImages, which replaces the empty list made first, and
		 * stamps the article title on each enclosure, so every screen shows the same title.
		 */
		public PhotoAdapter(BaseItem article)
		{
			mItems = new ArrayList<Enclosure>();

			mItems = article.getImages();
			for (Enclosure enc : mItems)
			{
				enc.setImageTitle(article.getTitle());
			}
		}

		/**
		 * Takes the article image of each BaseItem, skipping other entries and articles without
		 * one, and stamps it with the article id and title so screens can be found and tagged by
		 * article.
		 */
		public PhotoAdapter(BaseItemsAdapter adapterItems)
		{
			mItems = new ArrayList<Enclosure>();

			int nSize = adapterItems.getCount();
			for (int i = 0; i < nSize; i++)
			{
				Object obj = adapterItems.getItem(i);
				if (obj instanceof BaseItem)
				{
					BaseItem article = (BaseItem) obj;
					Enclosure enc = article.getArticleImage();
					if (enc != null)
					{
						enc.setItemId(article.getId());
						enc.setImageTitle(article.getTitle());
						mItems.add(enc);
					}
				}
			}
		}

		/**
		 * Linear search by item id. If nothing matches, including a null itemId, it returns 0, so
		 * the first screen is shown.
		 */
		public int getItemPositionFromId(String itemId)
		{
			int position = 0;

			for (Enclosure item : mItems)
			{
				if (item.getItemId().equals(itemId))
				{
					return position;
				}
				position++;
			}

			return 0;
		}

		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Prepares a pan/zoom screen on API 8 and above: it hooks the tap listener that toggles
		 * the chrome, recycles the bitmap a reused view still holds, clears the view, shows the
		 * spinner and starts an async load at the size from ImageFactory.getRectSizeForPane. Null
		 * inputs are only logged.
		 */
		void layoutImageViewFroyo(View newview, Enclosure item)
		{
			if (newview == null)
			{
				Diagnostics.e(TAG, "layoutImageViewFroyo, newview == null");
			}
			else if (item == null)
			{
				Diagnostics.e(TAG, "layoutImageViewFroyo, item == null");
			}
			else
			{
				ImageViewTouch iView = (ImageViewTouch) newview.findViewById(R.id.image);

				if (iView == null)
				{
					Diagnostics.e(TAG, "layoutImageViewFroyo, iView == null");
				}
				else
				{
					iView.setOnClickListener(mOnClickListener);

					// Frees the previous screen's pixels before the new load; the view is cleared
					// right after so it never draws the recycled bitmap.
					BitmapDrawable drawable = (BitmapDrawable) iView.getDrawable();
					if (drawable != null)
					{
						Bitmap oldBM = drawable.getBitmap();
						if (oldBM != null)
						{
							oldBM.recycle();
						}
					}

					Rect rc = ImageFactory.getRectSizeForPane(5, 0);
					iView.setImageBitmapReset(null, 0, true);
					View pbar = newview.findViewById(R.id.progressbar);
					pbar.setVisibility(View.VISIBLE);
					// ImageCallback.onReady later sets the bitmap and hides this spinner.
					ImageLoader.displayImage(new ImageCallback(item, iView, rc), iView);
				}
			}
		}

		/**
		 * Size in sp, the unit setTextSize(float) uses: 30 on extra-large screens, 20 on large
		 * medium-density screens and 16 otherwise.
		 */
		protected float getTitleTextSize()
		{
			float nTextSize = 16;

			if (Configuration.isXLargeLayout())
			{
				nTextSize = 30;
			}
			else if (Configuration.isLargeLayout() && Configuration.isMediumDensity())
			{
				nTextSize = 20;
			}

			return nTextSize;
		}

		/**
		 * Same steps as layoutImageViewFroyo, for the plain ImageView layout used below API 8.
		 */
		void layoutImageViewOlder(View newview, Enclosure item)
		{
			if (newview == null)
			{
				Diagnostics.e(TAG, "layoutImageViewOlder, newview == null");
			}
			else if (item == null)
			{
				Diagnostics.e(TAG, "layoutImageViewOlder, item == null");
			}
			else
			{
				ImageView iView = (ImageView) newview.findViewById(R.id.image);

				if (iView == null)
				{
					Diagnostics.e(TAG, "layoutImageViewOlder, iView == null");
				}
				else
				{
					iView.setOnClickListener(mOnClickListener);

					BitmapDrawable drawable = (BitmapDrawable) iView.getDrawable();
					if (drawable != null)
					{
						Bitmap oldBM = drawable.getBitmap();
						if (oldBM != null)
						{
							oldBM.recycle();
						}
					}

					Rect rc = ImageFactory.getRectSizeForPane(5, 0);
					iView.setImageBitmap(null);
					View pbar = newview.findViewById(R.id.progressbar);
					pbar.setVisibility(View.VISIBLE);
					ImageLoader.displayImage(new ImageCallback(item, iView, rc), iView);
				}
			}
		}
	

		/**
		 * A convert view is reused only when its id is R.id.photo_viewer_item. Otherwise the
		 * layout for the running API level is inflated, and the title font and size are set once
		 * on the new view.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View newview;
			Context context = parent.getContext();

			int resid = R.layout.photo_viewer_item;
			if (mSdkVersion < 8)
				resid = R.layout.photo_viewer_item_7;

			if (convertView != null && convertView.getId() == R.id.photo_viewer_item)
			{
				newview = convertView;
			}
			else
			{
				newview = LayoutInflater.from(context).inflate(resid, null, false);
				TextView title = (TextView) newview.findViewById(R.id.image_title);
				if (title != null)
				{
					title.setTypeface(Configuration.getHelveticaCondensedFont());
					title.setTextSize(getTitleTextSize());
				}
			}

			Enclosure item = (Enclosure) getItem(position);
			
			if (mSdkVersion >= 8)
			{
				layoutImageViewFroyo(newview, item);
			}
			else
			{
				layoutImageViewOlder(newview, item);
			}

			// Both texts are set, and shown as the flag and the chrome say, so a later toggle or tap
			// shows this item's own text.
			TextView tView = (TextView) newview.findViewById(R.id.caption);
			if (tView != null)
			{
				String caption = item.getContent();
				// An empty caption is replaced by the R.string.no_caption_available text.
				if (caption.length() == 0)
				{
					caption = getContext().getString(R.string.no_caption_available);
				}
				tView.setText(caption);
				tView.setVisibility(mCaptionsEnabled && !mChromeHidden ? View.VISIBLE : View.GONE);
			}
			tView = (TextView) newview.findViewById(R.id.image_title);
			if (tView != null)
			{
				tView.setText(item.getImageTitle());
				tView.setVisibility(!mCaptionsEnabled && !mChromeHidden ? View.VISIBLE : View.GONE);
			}
			// onFinishedScroll copies this tag into mItemID.
			newview.setTag(item.getItemId());
			return newview;
		}
	}

	/**
	 * Feeds the thumbnail strip and, as the strip's selection listener, moves the pager to follow
	 * it.
	 */
	class MediaImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener
	{

		private ArrayList<Enclosure> mItems;

		/**
		 * One thumbnail per small image of the article.
		 */
		public MediaImageAdapter(Gallery parent, BaseItem article)
		{
			mItems = article.getTinyImages();
			parent.setOnItemSelectedListener(this);
		}

		/**
		 * Takes the first small image of each article for which hasImages is true, stamps it with
		 * the article id, then selects position 0.
		 */
		public MediaImageAdapter(Gallery parent, BaseItemsAdapter adapterItems)
		{
			mItems = new ArrayList<Enclosure>();

			int nSize = adapterItems.getCount();
			for (int i = 0; i < nSize; i++)
			{
				Object obj = adapterItems.getItem(i);
				if (obj instanceof BaseItem)
				{
					BaseItem article = (BaseItem) obj;
					if (article.hasImages())
					{
						ArrayList<Enclosure> tinyimages = article.getTinyImages();
						Enclosure e = tinyimages.get(0);
						e.setItemId(article.getId());
						mItems.add(e);
					}
				}
			}

			parent.setOnItemSelectedListener(this);
			parent.setSelection(0);
		}

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public int getCount()
		{
			return mItems.size();
		}

		/**
		 * Returns null past the end instead of throwing, and getView then leaves that cell blank.
		 */
		public Object getItem(int i)
		{
			if (i < mItems.size())
			{
				return mItems.get(i);
			}
			else
			{
				return null;
			}
		}

		public long getItemId(int i)
		{
			return i;
		}

		/**
		 * Each cell's id is set to its position, so updateChildLayout can compare it with the
		 * Gallery's selected position to size and shade it.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View newview;

			if (convertView != null)
			{
				newview = convertView;
			}
			else
			{
				newview = LayoutInflater.from(parent.getContext()).inflate(R.layout.scrubber_item, null);
			}

			newview.setId(position);

			Enclosure item = (Enclosure) getItem(position);
			if (item != null)
			{
				ImageView iView = (ImageView) newview.findViewById(R.id.icon);
				iView.setImageBitmap(null);
				ImageLoader.displayImage(new ImageCallback(item, iView, new Rect(0, 0, 80, 80)), iView);
				newview.setTag(item.getItemId());
			}

			updateChildLayout(newview, ( (android.widget.Gallery) parent).getSelectedItemPosition());
			return newview;
		}

		/**
		 * Resizes every visible cell at once, but moves the pager only after 500 ms with no
		 * further selection, because each new selection first removes the pending run. For
		 * example, flinging past five thumbnails within half a second gives one pager jump.
		 */
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			if (v == null)
			{
				Diagnostics.e(TAG, "onItemSelected v == null");
			}
			else
			{
				Gallery g = (Gallery) parent;

				mHandler.removeCallbacks(mOnSelectedRunnable);
				mHandler.postDelayed(mOnSelectedRunnable, 500);

				int count = g.getChildCount();

				for (int i = 0; i < count; i++)
				{
					View child = g.getChildAt(i);
					updateChildLayout(child, v.getId());
				}
			}
		}

		/**
		 * Runs on the thread that built this view, through mHandler. It takes the selected cell's
		 * tag as the current item id, moves the pager to the same index and refreshes the title;
		 * it doesn't call onFinishedScroll, so no view event is logged.
		 */
		Runnable mOnSelectedRunnable = new Runnable()
		{
			public void run()
			{
				final ContentViewGroup viewGroup = (ContentViewGroup) findViewById(R.id.photo_content_layout);

				if (viewGroup != null)
				{
					Gallery mediaScrubber = (Gallery) findViewById(R.id.media_scrubber);
					View v = mediaScrubber.getSelectedView();
					mItemID = (String) v.getTag();
					viewGroup.setCurrentScreen(mediaScrubber.getSelectedItemPosition());
					updateTitleBar();
				}
			}
		};

		public void onNothingSelected(AdapterView<?> arg0)
		{

		}

		/**
		 * The selected cell is 60 dip with a fully transparent overlay. Every other cell is 40 dip
		 * with overlay alpha 128 of 255, which dims it.
		 */
		private void updateChildLayout(View child, int selectedId)
		{
			View overlay = child.findViewById(R.id.overlay);

			if (child.getId() == selectedId)
			{
				int size = com.handmark.mpp.util.Utils.getDIP(60f);
				Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(size, size);
				child.setLayoutParams(layoutparams);
				overlay.getBackground().setAlpha(0);
			}
			else
			{
				int size = com.handmark.mpp.util.Utils.getDIP(40f);
				Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(size, size);
				child.setLayoutParams(layoutparams);
				overlay.getBackground().setAlpha(128);
			}
		}
	}

	/**
	 * A tap on an image toggles the chrome, and the strip's visibility decides which way. Hiding
	 * fades out the strip and whichever of caption or title the flag picks on the three built
	 * screens; showing reverses that. getView reads mChromeHidden for screens built later.
	 */
	OnClickListener mOnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			View content = findViewById(R.id.photo_content_layout);
			ContentViewGroup viewGroup = (ContentViewGroup) content;

			View mediaScrubber = findViewById(R.id.media_scrubber);
			if (mediaScrubber.getVisibility() == View.VISIBLE)
			{
				mChromeHidden = true;
				if (mCaptionsEnabled)
				{
					hideCaption(viewGroup.getCurrentScreenView());
					hideCaption(viewGroup.getPrevScreenView());
					hideCaption(viewGroup.getNextScreenView());
				}
				else
				{
					hideTitle(viewGroup.getCurrentScreenView());
					hideTitle(viewGroup.getPrevScreenView());
					hideTitle(viewGroup.getNextScreenView());
				}
				mediaScrubber.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
				mediaScrubber.setVisibility(View.GONE);
			}
			else
			{
				mChromeHidden = false;
				if (mCaptionsEnabled)
				{
					showCaption(viewGroup.getCurrentScreenView());
					showCaption(viewGroup.getPrevScreenView());
					showCaption(viewGroup.getNextScreenView());
				}
				else
				{
					showTitle(viewGroup.getCurrentScreenView());
					showTitle(viewGroup.getPrevScreenView());
					showTitle(viewGroup.getNextScreenView());
				}
				mediaScrubber.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast));
				mediaScrubber.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Bound to the Looper of the thread that creates this view; used only for the delayed pager
	 * jump after a strip selection.
	 */
	Handler mHandler = new Handler();

	/**
	 * Null screens and screens without the view are skipped, so callers can pass previous or next
	 * screens that don't exist.
	 */
	void showTitle(View view)
	{
		if (view != null)
		{
			View v = view.findViewById(R.id.image_title);
			if (v != null)
			{
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast));
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fades out and removes the title; null screens are skipped as in showTitle.
	 */
	void hideTitle(View view)
	{
		if (view != null)
		{
			View v = view.findViewById(R.id.image_title);
			if (v != null)
			{
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out_fast));
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fades in the caption; null screens are skipped as in showTitle.
	 */
	void showCaption(View view)
	{
		if (view != null)
		{
			View v = view.findViewById(R.id.caption);
			if (v != null)
			{
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast));
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fades out and removes the caption; null screens are skipped as in showTitle.
	 */
	void hideCaption(View view)
	{
		if (view != null)
		{
			View v = view.findViewById(R.id.caption);
			if (v != null)
			{
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out_fast));
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Load callback for both pager screens and strip thumbnails; rc is the size reported through
	 * getScaledRect, 80 by 80 for thumbnails.
	 */
	class ImageCallback extends ImageLoader.AbsLoadImageCallback
	{
		Rect rc;

		public ImageCallback(Enclosure e, View v, Rect rc)
		{
			// The view's context must be an Activity, or this cast throws ClassCastException.
			super(e, ((Activity) v.getContext()), v);
			this.rc = rc;
		}

		@Override
		public Rect getScaledRect()
		{
			return rc;
		}

		@Override
		protected void onReady(Bitmap bitmap)
		{
			try
			{
				if (view instanceof ImageViewTouch)
				{
					ImageViewTouch iView = (ImageViewTouch) view;
					iView.setImageBitmapReset(bitmap, 0, true);
				}
				else
				{
					ImageView iView = (ImageView) view;
					iView.setImageBitmap(bitmap);
				}
			}
			catch (OutOfMemoryError oom)
			{
				oom.printStackTrace();
				GatewayApp.tryMemoryRecovery();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			View v = (View) view;
			if (v.getId() == R.id.image)
			{
				View parent = (View) v.getParent();
				parent.findViewById(R.id.progressbar).setVisibility(View.GONE);
			}
		}
	}

}
