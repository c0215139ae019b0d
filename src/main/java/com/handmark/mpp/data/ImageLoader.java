/*
 * Binds asynchronous image loads to target views so that only the most recent request for a view
 * delivers its bitmap. displayImage cancels any callback already registered for the view, records
 * the new one in img_cbs and hands it to the kernel loader. When the load finishes, the callback's
 * ready or error removes its own entry and reaches the view only if it is still the registered
 * one. Locks are always taken view first, then img_cbs.
 */
package com.handmark.mpp.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.debug.Diagnostics;

import java.util.WeakHashMap;

public class ImageLoader {
	
	private static final String TAG = "ImageLoader";

	/**
	 * Only touched inside synchronized(img_cbs) in this class. Keys are held weakly.
	 */
	public static WeakHashMap<Object, LoadImageCallback> img_cbs = new WeakHashMap<Object, LoadImageCallback>();
	
	/**
	 * Detaches a view from its pending load: the callback is cancelled and its entry dropped, so
	 * any later delivery finds cancelled set.
	 */
	public static void removeView(Object view) {
		
		synchronized(view) {
			synchronized (img_cbs) {
				LoadImageCallback cb = img_cbs.get(view);
				if (cb != null) {
					cb.cancel();
					img_cbs.remove(view);
				}
			}
		}
		
	}
	
	/**
	 * Wraps a bare url in an Enclosure of type "image-direct" with an empty third field.
	 */
	public static void displayImage(String url, Activity a, Object view) {
		displayImage(new Enclosure("image-direct", url, ""), a, view);
	}
	
	public static void displayImage(Enclosure enc, Activity a, Object view) {
		displayImage(new AbsLoadImageCallback(enc, a, view), view);
	}
	
	/**
	 * Registration happens before loadImage, so a callback that completes immediately already
	 * finds itself mapped. Any exception is logged and swallowed, and the view keeps whatever was
	 * registered.
	 */
	public static void displayImage(LoadImageCallback cb, Object view) {
		
		try {
			
			synchronized (view) {
				
				synchronized (img_cbs) {
				LoadImageCallback prev_cb = img_cbs.get(view);
				if (prev_cb != null) {
					prev_cb.cancel();
				}
				
				img_cbs.put(view, cb);
				}

				GatewayApp.kernel.loadImage(cb);
			}
			
		} catch (Exception e) {
			
			Diagnostics.e(TAG, e);
			
		}
	}
	
	
	public static class AbsLoadImageCallback extends LoadImageCallback {

		protected Enclosure enc;
		protected Activity activity;
		protected Object view;
		/**
		 * Volatile because cancel writes it on one thread while ready reads it on the loader or ui
		 * thread.
		 */
		public volatile boolean cancelled;
		
		public AbsLoadImageCallback(Enclosure enc, Activity a, Object view) {
			this.enc = enc;
			this.activity = a;
			this.view = view;
		}
		
		@Override
		public String getUrl() {
			return enc != null ? enc.getUrl() : null;
		}

		/**
		 * There are three paths: with a live activity, delivery is posted to the ui thread; with
		 * no activity, delivery runs directly on the calling thread; otherwise (finishing activity
		 * or null bitmap) the entry is only unbound.
		 */
		@Override
		public void ready(final Bitmap bmp) {
			// bmp could be null
			if (activity != null && !activity.isFinishing() && bmp != null) {
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// skip if cancelled, and only deliver if the view is still bound to this callback
						if (cancelled == false) {
							synchronized(view) {
								LoadImageCallback cb;
								synchronized (img_cbs) {
									cb = img_cbs.get(view);
									// The identity check stops a superseded callback from
									// overwriting the image of a newer request for the same view.
									if (AbsLoadImageCallback.this.equals(cb)) {
										img_cbs.remove(view);
									}
								}
								if (AbsLoadImageCallback.this.equals(cb)) {
									onReady(bmp);
								}
							}
							view = null;
						}
					};
				});
				
			} else if (activity == null && bmp != null) {				
				if (cancelled == true) {
					return;
				}
				// no activity to post to, deliver directly
				synchronized (view) {
					LoadImageCallback cb;
					synchronized (img_cbs) {
						cb = img_cbs.get(view);
						if (AbsLoadImageCallback.this.equals(cb)) {
							img_cbs.remove(view);
						}
					}
					if (AbsLoadImageCallback.this.equals(cb)) {
						onReady(bmp);
					}
				}
				view = null;
				
			} else if (view != null) {
				// defunct callback, unbind it
				synchronized (view) {
					synchronized (img_cbs) {
						LoadImageCallback cb = img_cbs.get(view);
						if (AbsLoadImageCallback.this.equals(cb)) {
							img_cbs.remove(view);
						}
					}
				}
				view = null;
			}
			
			activity = null;
		}
		
		/**
		 * Unbinding and onError run on the thread that reports the error, not on the ui thread.
		 */
		@Override
		public void error(final int code) {
			// tell callback we're no longer interested
			if (cancelled == false) {
				synchronized (view) {
					synchronized (img_cbs) {
						LoadImageCallback cb = img_cbs.get(view);
						if (AbsLoadImageCallback.this.equals(cb)) {
							img_cbs.remove(view);
						}
					}
					onError(code);
				}
				view = null;
				activity = null;
			}
		}
		
		protected void onReady(Bitmap bmp) {
			if (enc != null) {
				enc.setLastError(0);
			}
			// subclasses may override; runs on the ui thread when an activity was given
			if (view instanceof ImageView) {
				((ImageView)view).setImageBitmap(bmp);
				((ImageView)view).setVisibility(View.VISIBLE);
			}
		}
		
		protected void onError(int code) {
			if (enc != null) {
				enc.setLastError(0);
			}
		}
		
		/**
		 * Clearing view and activity lets ready skip its unbind branch; the map entry itself is
		 * removed by removeView or replaced by displayImage.
		 */
		@Override
		public final synchronized void cancel() {
			// tell callback we're no longer interested
			cancelled = true;
			view = null;
			activity = null;
		}
		
	}
}
