/*
 * Loads images for LoadImageCallback users through EnclosureImageCache. The cache key is the URL,
 * plus the target size when the callback supplies a rect. On a hit, the bytes are decoded and
 * passed to ready on the calling thread. On a miss, stub is called and an ImageRunnable is queued
 * with RunnableManager. That runnable checks the cache again, downloads through MppImage, decodes
 * the result, stores the bytes under the same key and calls ready, or calls error with a response
 * code.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.util.Utils;

/**
 * Context dependent tool for handling misc. "on-the-fly" operations.
 */
public class Kernel {
    private static final String TAG = "Kernel";
    public final Context context;

    //--------------------------------------------------------------------------
    // BEGIN CONSTRUCTION STUFF
    //--------------------------------------------------------------------------

    public Kernel(Context context) {
        this.context = context;
    }

    public void onDestroy() {
    }

    //--------------------------------------------------------------------------
    // END CONSTRUCTION STUFF
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // BEGIN OTHER STUFF
    //--------------------------------------------------------------------------

    /**
     * Loads an enclosure image, calling back when it's successfully loaded or there is an error.
     */
    public void loadImage(LoadImageCallback callback) {
        String url = callback.getUrl();
        // A null or empty URL is reported as error 500 without looking in the cache.
        if (url == null || url.length() <= 0) {
            callback.error(500);
            return;
        }

        Rect rc = callback.getScaledRect();
        String key = null;

        // The size is part of the key, so one URL scaled to different sizes gets separate cache
        // entries. For example, "a.jpg" with a 100x50 rect becomes "a.jpg_100_50".
        if (rc != null) {
            //incase same image is used for different pages
            key = url + "_" + rc.width() + "_" + rc.height();
        } else {
            key = callback.getUrl();
        }

        byte[] data = EnclosureImageCache.getInstance().getImage(key);
        if (data == null) {
            // stub lets the caller show a placeholder until the asynchronous download finishes.
            callback.stub();
            // Needs to download. Download async.
            RunnableManager.getInstance().pushRequest(new ImageRunnable(callback));
        } else {
            // Decode byte[] into Bitmap.
            Bitmap bmp = Utils.decodePurgeableByteArray(data);

            if (bmp == null) {
                return;
            }
            callback.ready(bmp);
        }
    }

    /**
     * Runs on whatever thread RunnableManager provides. It rebuilds the key the same way loadImage
     * does, and the two must stay in step or downloaded images would never be found in the cache.
     */
    static class ImageRunnable implements Runnable {

        LoadImageCallback callback;

        public ImageRunnable(LoadImageCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Cancellation only stops delivery: a cancelled callback is dropped here, before
                // the download, and checked again before decoding.
                if (callback.isCanceled()) {
                    return;
                }

                try {
                    Rect rc = callback.getScaledRect();
                    String url = callback.getUrl();

                    if (url == null) {
                        Diagnostics.w(TAG, "ImageRunnable.run() url == null");
                        callback.error(500);
                        return;
                    }

                    String key;

                    if (rc != null) {
                        //incase same image is used for different pages
                        key = url + "_" + rc.width() + "_" + rc.height();
                    } else {
                        key = url;
                    }

                    // The cache is checked again because another queued request for the same key
                    // may have filled it since loadImage looked.
                    byte[] data = EnclosureImageCache.getInstance().getImage(key);
                    if (data == null) {
                        MppImage ps;
                        // Without a rect, the full image is fetched with gzip disabled. With a
                        // rect, a square is requested from the largest side plus 20%, so 100x50
                        // asks for 120x120.
                        if (rc == null) {
                            ps = new MppImage(url);
                            ps.disableGzipEncoding();
                        } else {
                            //get biggest side and request 20% more pixels than needed.
                            int biggest = Math.max(rc.width(), rc.height());
                            biggest = (int) (biggest * 1.2);
                            if (Diagnostics.getInstance().isEnabled(3)) {
                                Diagnostics.i(TAG, "ImageRunnable.run() requested(" + biggest + "x" + biggest + ")");
                            }
                            ps = new MppImage(null, url, biggest, biggest);
                        }
                        // The 10-second connect and 20-second read limits bound how long one
                        // download can occupy the worker.
                        ps.setConnectTimeout(10 * 1000);
                        ps.setReadTimeout(20 * 1000);
                        ps.run();

                        if (ps.isResponeError()) {
                            callback.error(ps.getResponseCode());
                            return;
                        }
                        if (ps.Image == null) {
                            Diagnostics.e(TAG, "MppImage ps.Image == null");
                            callback.error(ps.getResponseCode());
                            return;
                        }

                        data = ps.Image;
                    }

                    if (callback.isCanceled()) {
                        return;
                    }

                    // Decode byte[] into Bitmap.
                    Bitmap bmp = Utils.decodePurgeableByteArray(data);

                    if (bmp == null) {
                        return;
                    }

                    // Store byte[] to cache.
                    EnclosureImageCache.getInstance().addImage(key, data, true);

                    // Notify callback.
                    callback.ready(bmp);
                } catch (Exception e) {
                    // Any other failure is logged and reported as error 500.
                    Diagnostics.e(TAG, e);
                    callback.error(500);
                }
            } finally {
                // Clearing the reference lets the callback be collected even while the runnable
                // object is still held.
                callback = null;
            }
        }
    }

    //--------------------------------------------------------------------------
    // END OTHER STUFF
    //--------------------------------------------------------------------------
}
