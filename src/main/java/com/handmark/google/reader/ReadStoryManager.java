/*
 * Queues read and unread changes of Reader items and sends them through a chain of requests that
 * runs one at a time. onStoryRead filters items and calls queue. queue updates the queues under
 * csLock and calls sendNext, which picks the next request and pushes it to RunnableManager. When a
 * request finishes, onFinishedProgress updates the token or the queues and, on success, calls
 * sendNext again. mBusy ensures that only one request is ever out.
 */
package com.handmark.google.reader;

import com.handmark.google.GoogleOAuthRequestBase;
import com.handmark.google.GoogleServiceManager;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Carries read and unread marks of Google Reader stories to Reader. Marked stories wait in two
 * queues and go out in batches through Reader's edit-tag call, one request at a time. edit-tag
 * needs an action token, which is fetched before the first batch and reused until a batch fails.
 * Stories of a failed request stay queued and go out with the next mark.
 */
public class ReadStoryManager implements ISupportProgress {
	private static final String TAG = "ReadStoryManager";
	private static final String ORIG_ID = "origId";
	private static final String SOURCE = "source";
	/**
	 * The Reader tag for the read state: added with "a" to mark stories read, removed with "r" to
	 * mark them unread.
	 */
	private static final String READ_STATE = "user/-/state/com.google/read";

	private static ReadStoryManager mInstance = null;
	/**
	 * Guards instance creation and all mutable state: both queues, the token and mBusy.
	 */
	private static Object csLock = new Object();

	private ArrayList<ReaderStory> mMarkRead = new ArrayList<ReaderStory>();
	private ArrayList<ReaderStory> mMarkUnread = new ArrayList<ReaderStory>();
	/**
	 * "" means no token is held, so sendNext fetches one before any edit-tag.
	 */
	private String mActionToken = "";
	/**
	 * True from the moment a request is pushed until onFinishedProgress runs. While it is set,
	 * sendNext sends nothing.
	 */
	private boolean mBusy = false;

	private static ReadStoryManager getInstance() {
		synchronized (csLock) {
			if (mInstance == null)
				mInstance = new ReadStoryManager();
			return mInstance;
		}
	}

	/**
	 * Callers report the change before they set the item's own flag, so an item already in the
	 * wanted state is left alone. Only Reader items (they carry their Reader id as "origId") are
	 * sent, and only while signed in to Reader.
	 */
	public static void onStoryRead(BaseItem item, boolean read) {
		// For example, marking an item read that is already read returns at this point, and so
		// does any item that is not a Google item.
		if (!item.isGoogle() || item.isStoryRead() == read)
			return;
		String id = item.getExtendedProperty(ORIG_ID);
		if (id.length() == 0 || !GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader))
			return;

		getInstance().queue(new ReaderStory(id, item.getExtendedProperty(SOURCE)), read);
	}

	/**
	 * A story still waiting for the opposite mark is taken out of that queue, so the last mark
	 * wins.
	 */
	private void queue(ReaderStory story, boolean read) {
		synchronized (csLock) {
			// Removes the story from both queues, so even a repeated mark in the same direction is
			// queued only once.
			removeStory(mMarkRead, story.id);
			removeStory(mMarkUnread, story.id);
			if (read)
				mMarkRead.add(story);
			else
				mMarkUnread.add(story);
		}
		// Called outside the lock; sendNext takes the lock itself.
		sendNext();
	}

	private static void removeStory(ArrayList<ReaderStory> stories, String id) {
		Iterator<ReaderStory> iter = stories.iterator();
		// The iterator's remove is used so the list can be changed while it is being walked.
		while (iter.hasNext()) {
			if (iter.next().id.equals(id))
				iter.remove();
		}
	}

	/**
	 * Starts the next request unless one is running: the action token when none is held, else the
	 * waiting read marks, else the waiting unread marks.
	 */
	private void sendNext() {
		GoogleOAuthRequestBase request;
		synchronized (csLock) {
			// With both queues empty nothing is sent, not even a token request.
			if (mBusy || (mMarkRead.isEmpty() && mMarkUnread.isEmpty()))
				return;

			if (mActionToken.length() == 0)
				request = new ActionTokenRequest(this);
			else if (!mMarkRead.isEmpty())
				request = new EditTagRequest(this, mActionToken, new ArrayList<ReaderStory>(mMarkRead), true);
			else
				request = new EditTagRequest(this, mActionToken, new ArrayList<ReaderStory>(mMarkUnread), false);
			mBusy = true;
		}
		// Pushed outside the lock, so the request runs without holding csLock.
		RunnableManager.getInstance().pushRequest(request);
	}

	public void onFinishedProgress(MppServerBase ps, int responseCode) {
		boolean next = false;
		synchronized (csLock) {
			mBusy = false;
			if (ps instanceof ActionTokenRequest) {
				String token = ((ActionTokenRequest) ps).mToken;
				// A blank token counts as a failure: the token stays "", nothing more is sent now,
				// and the next mark retries the token request.
				if (responseCode == HttpURLConnection.HTTP_OK && token.length() > 0) {
					mActionToken = token;
					next = true;
				}
				else {
					Diagnostics.w(TAG, "no action token, code " + responseCode);
				}
			}
			else if (ps instanceof EditTagRequest) {
				EditTagRequest request = (EditTagRequest) ps;
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// Only the stories sent leave the queue; marks made meanwhile stay.
					(request.mRead ? mMarkRead : mMarkUnread).removeAll(request.mStories);
					// After a success the loop continues: a token leads to the read batch, and the
					// read batch leads to the unread batch, until both queues are empty.
					next = true;
				}
				else {
					// An expired token is a common cause, so a new one is fetched next time.
					Diagnostics.w(TAG, "edit-tag failed, code " + responseCode);
					// next stays false, so the failed batch is retried only when a new mark calls
					// sendNext.
					mActionToken = "";
				}
			}
		}
		if (next)
			sendNext();
	}

	/**
	 * The remaining ISupportProgress callbacks do nothing; only onFinishedProgress drives the
	 * queue.
	 */
	public void onStartProgress(MppServerBase ps) {
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onAccountError(MppServerBase ps) {
	}

	/**
	 * GET of Reader's action token; the answer is the token as plain text.
	 */
	private static class ActionTokenRequest extends GoogleOAuthRequestBase {
		private final static String url = "https://www.google.com/reader/api/0/token?";

		String mToken = "";

		ActionTokenRequest(ISupportProgress progress) {
			super(progress);
			// The answer is read as plain text, not gzip.
			mGzipEncoded = false;
		}

		@Override
		public String ConstructURL() {
			return super.ConstructURL(new StringBuilder(url));
		}

		@Override
		public boolean ProcessResponse() throws EOFException {
			// Turns the response bytes into text with the platform charset; trim removes
			// surrounding whitespace such as a trailing newline.
			mToken = new String(data).trim();
			return true;
		}

		@Override
		protected void addCustomConnectionInfo(HttpURLConnection connection) {
		}

		@Override
		public GoogleServiceManager.Service getService() {
			return GoogleServiceManager.Service.Reader;
		}

		@Override
		public boolean usePost() {
			return false;
		}

		@Override
		public int getCallId() {
			return SuperCallConstants.GoogleReaderActionToken;
		}

		@Override
		protected String TAG() {
			return "ReadStoryManager.ActionToken";
		}
	}

	/**
	 * POST to Reader's edit-tag with the form i=<id>&s=<feed> per story, then a=<read state> to
	 * mark read or r=<read state> to mark unread, then T=<action token>. Reader answers "OK".
	 */
	private static class EditTagRequest extends GoogleOAuthRequestBase {
		private final static String url = "https://www.google.com/reader/api/0/edit-tag?";

		ArrayList<ReaderStory> mStories;
		boolean mRead;
		private String mToken;

		EditTagRequest(ISupportProgress progress, String token, ArrayList<ReaderStory> stories, boolean read) {
			super(progress);
			mGzipEncoded = false;
			mToken = token;
			mStories = stories;
			mRead = read;
		}

		@Override
		public String ConstructURL() {
			return super.ConstructURL(new StringBuilder(url));
		}

		@Override
		protected String ConstructPOST() {
			StringBuilder sb = new StringBuilder();
			for (ReaderStory story : mStories) {
				addParam(sb, "i", story.id);
				// The s pair is left out for stories with no feed.
				if (story.feed.length() > 0)
					addParam(sb, "s", story.feed);
			}
			// For example, ids A (feed F) and B (no feed) marked read give i=A&s=F&i=B&a=<read
			// state>&T=<token>, with the values as addParam writes them.
			addParam(sb, mRead ? "a" : "r", READ_STATE);
			addParam(sb, "T", mToken);
			// addParam puts "&" before every pair; the form starts without one.
			return sb.substring(1);
		}

		@Override
		protected void addCustomConnectionInfo(HttpURLConnection connection) {
		}

		@Override
		public GoogleServiceManager.Service getService() {
			return GoogleServiceManager.Service.Reader;
		}

		@Override
		public boolean usePost() {
			return true;
		}

		@Override
		public int getCallId() {
			return SuperCallConstants.GoogleReaderEditTag;
		}

		@Override
		protected String TAG() {
			return "ReadStoryManager.EditTag";
		}
	}
}
