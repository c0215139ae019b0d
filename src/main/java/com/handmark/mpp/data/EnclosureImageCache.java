/*
 * The cache stores encoded image bytes in memory, under compact keys derived from URLs. A map
 * gives lookup and a list gives eviction order. addImage and getImage both stamp an access time.
 * When the byte total passes the limit, checkCacheSize empties the least recently accessed entries
 * until the total is at most half the limit. Emptied entries stay in the map with null bytes, and
 * a later addImage refills them even without overwrite. Each map and counter change happens inside
 * a block synchronized on imageMap.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EnclosureImageCache {

	private static final String TAG = "EnclosureImageCache";
	
	private static EnclosureImageCache _SingleInstance = null;
	/**
	 * Starts at 2 MB. getInstance lowers it to 1 MB for constrained devices when it creates the
	 * singleton.
	 */
	private static long MAX_CACHE_SIZE = 2 * 1024 * 1024;
	
	private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
	private ArrayList<ImageItem> imageArray = new ArrayList<ImageItem>();
	private long mTotalBytesInCache = 0;
	
	public static EnclosureImageCache getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new EnclosureImageCache();
			if (Configuration.isConstrainedDevice()) {
				MAX_CACHE_SIZE = 1024 * 1024;
			}
		}
		return _SingleInstance;
	}

	public void clear() {
	}
	
	public void addImage(String urlKey, byte [] data, boolean bPersist) {
		addImage(urlKey,data,bPersist,false);
	}
	public void addImage(String urlKey, byte [] data, boolean bPersist, boolean overwrite) {
		synchronized (imageMap) {
			String key = getKey(urlKey);
			// An entry that still has bytes is kept unless overwrite is set. An entry emptied by
			// eviction, or added with null data, is always replaced.
			if (imageMap.containsKey(key)) {
				ImageItem old_item = imageMap.get(key);
				if (old_item.ImageBytes == null || overwrite) {
					imageMap.remove(key);
					imageArray.remove(old_item);
					if (old_item.ImageBytes != null) {
						mTotalBytesInCache -= old_item.ImageBytes.length;
					}
				}
				else {
					return;
				}
			}
			ImageItem new_item = new ImageItem(data, bPersist);
			imageMap.put(key, new_item);
			imageArray.add(new_item);
			new_item.key = key;
			new_item.accessed = System.currentTimeMillis();
			// Null data is stored as a placeholder. It adds nothing to the byte total and triggers
			// no size check.
			if (data != null) {
				mTotalBytesInCache += data.length;
				checkCacheSize(1);
			}
		}
	}
	
	public byte [] getImage(String urlKey) {
		byte [] rs = null;
		synchronized (imageMap) {
			String key = getKey(urlKey);
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				// The access time is refreshed even when the entry's bytes were evicted, so the
				// result can be null for a key that exists.
				item.accessed = System.currentTimeMillis();
				rs = item.ImageBytes;
			}
		}
		return rs;
	}
	
	public Bitmap getBitmap(String urlKey) {
		byte [] bytes = getImage(urlKey);
		Bitmap bmp = null;
		if (bytes != null) {
			bmp = Utils.decodePurgeableByteArray(bytes);
		}
		return bmp;
	}

	// turn a URL key into a hash key
	private String getKey(String enclosureurl) {
		int length = enclosureurl.length();
		int tail = 16;
		if (tail > length) {
			tail = length;
		}
		int slashpos = enclosureurl.lastIndexOf("/") + 1;
		StringBuilder b = new StringBuilder();
		String s = enclosureurl.substring(Math.max(slashpos, length - tail));
		b.append(enclosureurl.hashCode());
		b.append("_");
		b.append(length);
		b.append("_");
		b.append(s.replace("?", "Q"));
		return b.toString();
	}

	private boolean checkCacheSize(int nPass) {
		boolean rs = false;
		// A pass above 1 always evicts again, even if the total has already fallen under the
		// limit.
		if (mTotalBytesInCache > MAX_CACHE_SIZE || nPass > 1) {
			rs = true;
			Collections.sort(imageArray, new SortChron());
			// The target is half the limit: with 2 MB, eviction stops once the total is at most
			// 1048576 bytes.
			int MAX_NEW_CACHE_SIZE = (int)(MAX_CACHE_SIZE >> 1);
			for (int x = 0; mTotalBytesInCache > MAX_NEW_CACHE_SIZE && x < imageArray.size(); x++) {
				ImageItem item = imageArray.get(x);
				if (item.ImageBytes != null) {
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
			}
			// If the target is still missed, the method runs again up to pass 4, then only logs.
			if (mTotalBytesInCache > MAX_NEW_CACHE_SIZE) {
				if (nPass < 4) {
					Diagnostics.w(TAG, "reduction insufficient, pass=" + nPass);
					checkCacheSize(nPass+1);
				}
				else {
					Diagnostics.e(TAG, "checkCacheSize failed to reduce cache");
				}
			}
		}
		return rs;
	}
	
	class SortChron implements Comparator<ImageItem>
	{
	    public int compare(ImageItem object1, ImageItem object2)
	    {
	    	// Sorts oldest access first, so eviction walks from the least recently used entry.
	    	return object1.accessed > object2.accessed ? 1 : (object1.accessed < object2.accessed ? -1 : 0);
		}
	}

	class ImageItem {
		/**
		 * null means the entry was evicted or was added as a placeholder.
		 */
		public byte [] ImageBytes = null;
		public String key = "";
		public long accessed = 0;
		
		public ImageItem(byte [] ImageBytes, boolean bPersist) {
			this.ImageBytes = ImageBytes;
		}
		
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(key);
			b.append(" ");
			if (ImageBytes != null) {
				b.append(ImageBytes.length);
			}
			else {
				b.append("0");
			}
			return b.toString();
		}
	}
}
