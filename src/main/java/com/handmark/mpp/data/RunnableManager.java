/*
 * getInstance creates the single instance and starts its daemon worker; pushRequest and
 * pushRequestAtFront add to the shared queue under its monitor and wake the worker, which takes
 * requests from the head and runs them outside the lock. removeRequestsWithTag prunes under the
 * same lock, so a request the worker has already taken still runs.
 */
package com.handmark.mpp.data;

import android.text.TextUtils;

import com.handmark.mpp.debug.Diagnostics;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The app's background queue: one worker thread runs the queued requests one after another, from
 * the front. Each request is tagged with the channel that was active when it was queued, so the
 * requests of a channel the user has left can be dropped before they run.
 */
public class RunnableManager
{
	private static final String TAG = "RunnableManager";

	private static RunnableManager mInstance = null;

	private final LinkedList<Request> mQueue = new LinkedList<Request>();

	private static class Request
	{
		final Runnable runnable;
		final String tag;

		Request(Runnable r, String t)
		{
			runnable = r;
			tag = t;
		}
	}

	private RunnableManager()
	{
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Request request;
					synchronized (mQueue)
					{
						// A loop rather than a single wait, so a wakeup with nothing queued goes
						// back to waiting.
						while (mQueue.isEmpty())
						{
							try
							{
								mQueue.wait();
							}
							catch (InterruptedException e)
							{
								// Interrupting the worker ends it for good; nothing here starts
								// another.
								return;
							}
						}
						request = mQueue.removeFirst();
					}
					try
					{
						// Run outside the lock, so pushes and removals never wait for a long
						// request.
						request.runnable.run();
					}
					catch (Throwable t)
					{
						// one failing request must not stop the queue
						Diagnostics.e(TAG, t);
					}
				}
			}
		}, TAG);
		// A daemon thread does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized RunnableManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RunnableManager();
		}
		return mInstance;
	}

	public void pushRequest(Runnable r)
	{
		// The tag is the channel active at push time, not when the request runs.
		Request request = new Request(r, AppSettings.getInstance().getActiveChannel());
		synchronized (mQueue)
		{
			mQueue.addLast(request);
			mQueue.notify();
		}
	}

	public void pushRequestAtFront(Runnable r)
	{
		Request request = new Request(r, AppSettings.getInstance().getActiveChannel());
		synchronized (mQueue)
		{
			// Goes ahead of everything waiting, so it runs next once the current request finishes.
			mQueue.addFirst(request);
			mQueue.notify();
		}
	}

	/**
	 * Drops the queued (not yet started) requests that were queued while channel tag was active.
	 */
	public void removeRequestsWithTag(String tag)
	{
		synchronized (mQueue)
		{
			Iterator<Request> it = mQueue.iterator();
			while (it.hasNext())
			{
				// TextUtils.equals treats two nulls as equal, so a null tag removes the requests
				// queued with no active channel.
				if (TextUtils.equals(it.next().tag, tag))
					it.remove();
			}
		}
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "removeRequestsWithTag " + tag);
	}
}
