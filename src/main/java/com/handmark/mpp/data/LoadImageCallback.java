/*
 * Abstract receiver for Kernel.loadImage. Subclasses supply the URL and an optional target rect,
 * then get ready with a bitmap or error with a response code, and stub signals that a download is
 * starting. cancel and isCanceled share a synchronized flag, so the worker thread sees a cancel
 * made on another thread.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives image load notifications.
 */
public abstract class LoadImageCallback {

    private boolean cancelled;

    /**
     * Notification that the image is ready.
     */
    public abstract void ready(Bitmap bmp);

    /**
     * Notification that the image could not be loaded.
     */
    public abstract void error(int responseCode);

    /**
     * Override this method to signal imminent image download.
     */
    public void stub() {
    }

    /**
     * Normally the image URL is used as a cache key, but you might want to disambiguate.
     *
     * @return null
     */
    public Rect getScaledRect() {
        return null;
    }

    public abstract String getUrl();

    /**
     * Note that cancellation doesn't actually STOP anything,
     * it just lets the caller know the callback isn't interested anymore.
     */
    public synchronized void cancel() {
        cancelled = true;
    }

    /**
     * Call this to see if the callback has been cancelled.
     */
    public synchronized boolean isCanceled() {
        return cancelled;
    }
}
