/*
 * Wraps one twitter4j client in a process-wide singleton that holds the OAuth login state and
 * keeps it across runs through TwOauthStore. Most API calls are wrapped in Runnables and queued on
 * RunnableManager; password login uses its own thread instead, and results come back through
 * SimpleApiResponseHandler or TwitterResponseHandler callbacks on that worker thread. The user
 * counts as logged in exactly when accessToken is non-null. Login, logout and cancel each send a
 * broadcast Intent and then notify the registered LoginListeners. For the PIN flow, getAuthUrl
 * must run before authorize(pin), because it stores the request token that authorize exchanges.
 */
package com.handmark.twitter;

import android.content.Intent;

import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterSDK {

    private static final String TAG = "TwitterSDK";

    public static final String TWITTER_LOGIN_ACTION = "twitterLoginAction";
    public static final String TWITTER_LOGOUT_ACTION = "twitterLogoutAction";
    public static final String TWITTER_TIMELINE_UPDATED_ACTION = "twitterTimelineUpdated";
    public static final String TWITTER_LOGIN_CANCEL_ACTION = "twitterLoginCancelAction";

    /**
     * Null until the first getInstance call. destroyInstance resets it, so the next call builds a
     * fresh client and restores the stored tokens again.
     */
    private static TwitterSDK instance = null;

    /**
     * Created lazily by addMeDetailListener; onMeDetailReady does nothing while it is still null.
     */
    private CleanWeakReferenceArray<TwitterMeDetailListener> meDetailListener;

    public static TwitterSDK getInstance() {
    	if(null == instance) {
    		instance = new TwitterSDK();
            // The static field is set before restore runs, so any getInstance call made during
            // restore gets this same object instead of building a second one.
            TwOauthStore.restore(instance, Configuration.getApplicationContext());

        	instance.me = new Me();
    	}
        return instance;
    }

    public static void destroyInstance() {
    	instance = null;
    }

    /**
     * Static, so it outlives destroyInstance: listeners registered earlier still hear events from
     * a newly built instance.
     */
    private static CleanWeakReferenceArray<LoginListener> loginListeners = new CleanWeakReferenceArray<LoginListener>();

    private Twitter twitter;
    private RequestToken requestToken;
    private AccessToken accessToken;
    private Me me;
    /**
     * Keyed by status id. requestStatus fills it on a worker thread and
     * getStatus/isStatusAvailable read it, so every access locks on the map itself.
     */
    private HashMap<Long, Status> statusItems = new HashMap<Long, Status>();

    /**
     * Applies a stored token; on failure the session is logged out.
     *
     * @param token
     * @param tokenSecret
     */
    public void setAccessToken(String token, String tokenSecret) {
        try {
            accessToken = new AccessToken(token, tokenSecret);
            twitter.setOAuthAccessToken(accessToken);
        } catch(Exception e) {
            Diagnostics.e(TAG, e);
            onLoggedOut();
        }
    }

    private TwitterSDK(){
        init();
    }
    
    private void init() {
        // Set before TwitterFactory builds the client, so the new client's configuration includes
        // these properties.
        System.setProperty("twitter4j.includeEntities", "true");

        if (Diagnostics.getInstance().isEnabled(4)) {
            System.setProperty("twitter4j.debug", "true");
            System.setProperty("twitter4j.loggerFactory", "twitter4j.internal.logging.StdOutLoggerFactory");
        }

        // Each call makes a new client that has only the consumer key and secret and no access
        // token. onLoggedOut relies on this to drop the session.
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(Configuration.twitterKey(),Configuration.twitterSecret());
    }
    
    public static String getMyFullName() {
    	// me is assigned in getInstance, so it is non-null here.
    	return getInstance().me.getName();
    }

    public void addMeDetailListener(TwitterMeDetailListener listener) {
    	if(null == meDetailListener) {
    		 meDetailListener = new CleanWeakReferenceArray<TwitterMeDetailListener>();
    	}
        meDetailListener.add(listener);
    }
    
    /**
     * Called by outside code once the user's details are available; it only forwards the event to
     * each registered listener.
     */
    public void onMeDetailReady() {
    	if(null != meDetailListener) {
    		for(TwitterMeDetailListener l : meDetailListener.getItems()) {
    			l.onTwUserDetailsReady();
    		}
    	}
    }
    
    public static String getMyAvatarUrl() {
    	// Without an access token this returns an empty string and never asks me.
    	if(!isAuthorized()) {
    		return "";
    	}

    	return getInstance().me.getMyAvatarUrl();
    }

    /**
     * Network call on the calling thread. It stores the request token on the singleton for a later
     * authorize(pin). A TwitterException is rethrown; any other failure is only logged, and the
     * caller gets "" back.
     */
    public static String getAuthUrl() throws TwitterException {
		String url = "";
		try {
			TwitterSDK _inst = getInstance();
			_inst.requestToken = getInstance().twitter.getOAuthRequestToken();
			url = _inst.requestToken.getAuthorizationURL();
		} catch(TwitterException e) {
			throw e;
		} catch(Exception e) {
			Diagnostics.e(TAG, e);
		}
		return url;
    }
    
    /**
     * 
     * @param pin
     * @throws TwitterException
     */
    public static void authorize(String pin) throws TwitterException {
        TwitterSDK _inst = getInstance();
        // Uses the request token saved by getAuthUrl. If the exchange throws, accessToken keeps
        // its old value and nothing is saved or broadcast.
        _inst.accessToken = _inst.twitter.getOAuthAccessToken(_inst.requestToken, pin);

        // Saved before onLoggedIn, so the stored tokens are already written when listeners react.
        TwOauthStore.save(Configuration.getApplicationContext());
        _inst.onLoggedIn();
    }

    public boolean isStatusAvailable(long id) {
        boolean r = false;
        synchronized(statusItems) {
            r = statusItems.containsKey(id);
        }
    	return r;
    }

    public Status getStatus(long id) {
        Status s = null;
        synchronized(statusItems) {
            // Returns null for an id that requestStatus has not fetched yet.
            s = statusItems.containsKey(id) ? statusItems.get(id) : null;
        }
    	return s;
    }

    public static void followUs() {
        // No handler is passed, so the outcome of this follow is only logged.
        follow(Configuration.getOurTwitterId(), null);
    }

    public static void follow(final long id, final SimpleApiResponseHandler handler) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    twitter4j.User user = getInstance().twitter.createFriendship(id);
                    // A returned user whose id differs from the requested one counts as a failure.
                    if(user.getId() == id) {
                        if(null != handler) {
                            handler.onSuccess();
                        }
                    } else {
                        if(null != handler) {
                            handler.onError(new Exception("Unable to follow user " + id));
                        }
                    }
                } catch(Exception ex) {
                    Diagnostics.e(TAG, ex);
                    if(null != handler) {
                        handler.onError(ex);
                    }
                }
            }
        };

        RunnableManager.getInstance().pushRequest(request);
    }

    /**
     * Runs synchronously on the caller's thread. It returns null when not logged in and also on
     * any failure.
     */
    public static User requestUser(String userName) {
        try {
            if(isAuthorized()) {
                return getInstance().twitter.showUser(userName);
            }
        } catch(Exception e) {
            Diagnostics.e(TAG, e);
        }
        return null;
    }

    /**
     * On success the status is cached before the handler runs, so getStatus(id) inside onSuccess
     * already returns it.
     */
    public void requestStatus(final long id, final SimpleApiResponseHandler handler) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Status status = getInstance().twitter.showStatus(id);
                    synchronized(statusItems) {
                        statusItems.put(id, status);
                    }
                    if(null != handler) {
                        handler.onSuccess();
                    }
                } catch(Exception ex) {
                    Diagnostics.e(TAG, ex);
                    if(null != handler) {
                        handler.onError();
                    }
                }
            }
        };

        RunnableManager.getInstance().pushRequest(request);
    }

    /**
     * 
     * @param user
     * @param pass
     * @param handler
     */
    public static void authorize(final String user, final String pass, final SimpleApiResponseHandler handler) {
        // Runs on a plain thread rather than the RunnableManager queue. onLoggedIn fires before
        // handler.onSuccess, and both run on this thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getInstance().accessToken = getInstance().twitter.getOAuthAccessToken(user, pass);
                    TwOauthStore.save(Configuration.getApplicationContext());
                    getInstance().onLoggedIn();
                    if(null != handler) {
                        handler.onSuccess();
                    }
                } catch(Exception e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onError();
                    }
                }
            }
        });

        t.start();
    }

    public void registerLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public static void logout() {
        getInstance().onLoggedOut();
    }
    
    public static void notifyLoginCancelled() {
    	getInstance().onLoginCancelled();
    }

    /**
     * The broadcast goes out first, then each non-null listener is called.
     */
    private void onLoginCancelled() {
        Intent message = new Intent();
    	message.setAction(TWITTER_LOGIN_CANCEL_ACTION);
    	Configuration.getApplicationContext().sendBroadcast(message);
    	for(LoginListener listener : loginListeners.getItems()) {
    		if(null != listener) {
    			listener.onLoginCancelled(); 
    		}
    	}
    }
    
    private void onLoggedOut() {
        // Stored tokens are cleared and a fresh client is built before accessToken is nulled.
        // Listeners called below already see isAuthorized() as false.
        TwOauthStore.clear(Configuration.getApplicationContext());
        init();
    	accessToken = null;
        // send notifications

        Intent message = new Intent();
    	message.setAction(TWITTER_LOGOUT_ACTION);
    	Configuration.getApplicationContext().sendBroadcast(message);
    	for(LoginListener listener : loginListeners.getItems()) {
    		if(null != listener) {
    			listener.onLoggedOut(); 
    		}
    	}
    }
    
    private void onLoggedIn() {
    	// Does nothing, not even a broadcast, when no token was obtained.
    	if(accessToken != null) {
    		Diagnostics.v(TAG, "onLoggedIn as :" + accessToken.getScreenName());
	    	me.login(accessToken.getScreenName());
	    	// send notifications
	    	Intent message = new Intent();
	    	message.setAction(TWITTER_LOGIN_ACTION);
	    	Configuration.getApplicationContext().sendBroadcast(message);
	    	for(LoginListener listener : loginListeners.getItems()) {
	    		if(null != listener) {
	    			listener.onLoggedIn(); 
	    		}
	    	}
    	}
    }
    
    public static String getLoggedInScreenName() {
    	return getInstance().me.getScreenName();
    }

    /**
     * 
     * @param message
     */
    public static void updateStatus(String message) {
        // Synchronous on the caller's thread and returns nothing. Either kind of failure is only
        // logged, so the caller cannot tell whether the post succeeded.
        try {
            getInstance().twitter.updateStatus(message);
        } catch(TwitterException e) {
            Diagnostics.e(TAG, e);
        } catch(Exception e) {
            Diagnostics.e(TAG, e);
        }
    }
    
    /**
     * 
     * @return
     */
    public static boolean isAuthorized() {
        // Only checks for a local token; the token is not checked with the server.
        return getInstance().accessToken != null;
    }    
    
    public static AccessToken getAccessToken() {
    	return getInstance().accessToken;
    }

    public static void reply(final TwitterItem item, final String replyText, final TwitterResponseHandler handler) {
        // A null item is ignored and the handler is never called.
        if(null != item) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        String message = replyText;
                        // The mention is added only when the text has no "@" anywhere. Example:
                        // "nice" to bob becomes "@bob nice", but "thanks @amy" stays as it is and
                        // does not mention bob.
                        if(!message.contains("@")) {
                            message = "@" + item.getScreenName() + " " + replyText;
                        }
                        StatusUpdate update = new StatusUpdate(message);
                        update.setInReplyToStatusId(item.getLongId());
                        TwitterItem myReply = new TwitterItem();
                        // The status returned by the post is turned into a TwitterItem and
                        // attached to the original as a reply.
                        myReply.loadFromStatus(getInstance().twitter.updateStatus(update));
                        item.addReply(myReply);
                        // The channel is marked dirty and listeners are told it may have changed.
                        // An exception from here on still reaches the handler as an error, even
                        // though the reply is already posted.
                        ItemsDataCache.getInstance().getBookmarkItemById(item.getChannelId()).SetDirty();
                        ItemsDataCache.getInstance().notifyPossibleChanges(item.getChannelId());
                        if(null != handler) {
                            // Success is signalled with a null response list; the handler learns
                            // nothing about the posted reply from these arguments.
                            handler.onTwitterResponse(null, false, false);
                        }
                    } catch(TwitterException e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onTwitterError(e);
                        }
                    } catch(Exception e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onTwitterError(new TwitterException(e.toString()));
                        }
                    }
                }

            };
            RunnableManager.getInstance().pushRequest(r);
        }
    }

    public static void retweet(final TwitterItem item, final SimpleApiResponseHandler handler) {
        if(null != item) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        TwitterItem retweetItem = new TwitterItem();
                        // Retweets the status at item.getRetweetId() and attaches the result to
                        // the item.
                        retweetItem.loadFromStatus(getInstance().twitter.retweetStatus(item.getRetweetId()));
                        item.addRetweet(retweetItem);
                        // The channel is marked dirty, but unlike reply this does not call
                        // notifyPossibleChanges.
                        ItemsDataCache.getInstance().getBookmarkItemById(item.getChannelId()).SetDirty();
                        if(null != handler) {
                            handler.onSuccess();
                        }
                    } catch(TwitterException e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onError();
                        }
                    } catch(Exception e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onError();
                        }
                    }
                }

            };
            RunnableManager.getInstance().pushRequest(r);
        }
    }

    public static void undoRetweet(final TwitterItem item, final SimpleApiResponseHandler handler) {
        if(null != item) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        // Deletes the user's own retweet by its id. The item's local list of
                        // retweets is left unchanged.
                        getInstance().twitter.destroyStatus(item.getMyRetweetId());
                        if(null != handler) {
                            handler.onSuccess();
                        }
                    } catch(TwitterException e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onError();
                        }
                    } catch(Exception e) {
                        Diagnostics.e(TAG, e);
                        if(null != handler) {
                            handler.onError();
                        }
                    }
                }

            };
            RunnableManager.getInstance().pushRequest(r);
        }
    }

	/**
	 * Null until the first search returns a non-null response; each such search replaces it with a
	 * new list.
	 */
	private ArrayList<TwUser> userSearchResults;
	
	public static void searchForUsers(final String term, final SimpleApiResponseHandler handler) {

		// This handler is called directly by the Runnable below, so it runs on the worker thread.
		final TwitterResponseHandler responseHandler = new TwitterResponseHandler() {
			@Override
			public void onTwitterError(TwitterException failedException) {
                if(null != handler) {
                    handler.onError();
                }
			}

			@Override
			public void onTwitterResponse(ResponseList<?> response, boolean delta, boolean previous) {
				// A null response calls neither onSuccess nor onError.
				if(null != response) {
					// process found users as TwUsers and add to list of results
					getInstance().userSearchResults = new ArrayList<TwUser>(response.size());
					for(Object o : response) {
						// Anything that is not a User is skipped, so the list can be shorter than
						// the response.
						if(o instanceof User) {
							User user = (User)o;
							TwUser userFound = new TwUser();
							userFound.setName(user.getScreenName());
							userFound.setIconUrl(user.getProfileImageURL().toString());
							getInstance().userSearchResults.add(userFound);
						}
					}
                    if(null != handler) {
                        handler.onSuccess();
                    }
				}
			}
		};
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// Fetches only the first page of results.
					ResponseList<twitter4j.User> response = getInstance().twitter.searchUsers(term, 1);
					responseHandler.onTwitterResponse(response, false, false);
				}catch(TwitterException e) {
					Diagnostics.e(TAG, e);
					responseHandler.onTwitterError(e);									
				}catch(Exception e) {
					Diagnostics.e(TAG, e);
					responseHandler.onTwitterError(new TwitterException(e.toString()));
				}
			}
			
		};

		RunnableManager.getInstance().pushRequest(r);
	}
	
	/**
	 * The cursor is the one the last page of lists gave for the next. Exceptions other than
	 * TwitterException reach the handler without being logged.
	 */
	public static void requestUserPlayLists(final TwUser user, final SimpleApiResponseHandler handler) {
		final TwitterResponseHandler responseHandler = new TwitterResponseHandler() {
			@Override
			public void onTwitterError(TwitterException failedException) {
                if(null != handler) {
                    handler.onError();
                }
			}

			@Override
			public void onTwitterResponse(ResponseList<?> response, boolean delta, boolean previous) {
				// The count is logged at error level, even on success.
				Diagnostics.e(TAG, response.size() + " playlists found for " + user.getName());
				user.addToPlayList(response);
                if(null != handler) {
                    handler.onSuccess();
                }
			}
		};
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// -1, the first-page cursor, until a page has given the next one
					long cursor = user.getPlayListCursor();
					// Fetches one page per call, starting from the user's stored cursor.
					responseHandler.onTwitterResponse(getInstance().twitter.getUserLists(user.getName(), cursor), false, false);
				}catch(TwitterException e) {
					Diagnostics.e(TAG, e);
					responseHandler.onTwitterError(e);									
				}catch(Exception e) {
					responseHandler.onTwitterError(new TwitterException(e.toString()));
				}
			}
			
		};

		RunnableManager.getInstance().pushRequest(r);
	}

	/**
	 * True after any successful search, even one that found no users.
	 */
	public boolean hasUserSearchResults() {
		return null != userSearchResults;
	}
	public ArrayList<TwUser> getUserSearchResults() {
		return userSearchResults;
	}
    
    public interface TwitterMeDetailListener {
    	void onTwUserDetailsReady();
    }

    /**
     * Asks for page 1 with up to 50 tweets. With afterThisTweet set, its id is used as sinceId, so
     * only newer tweets come back and the delta flag is true.
     */
    public static void requestHomeTimeline(final TwitterItem afterThisTweet, final TwitterResponseHandler handler) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    Paging paging;
                    if(null == afterThisTweet) {
                        paging = new Paging(1, 50);
                    }else {
                        paging = new Paging(1, 50, afterThisTweet.getLongId());
                    }
                    // With a null handler nothing is fetched, but the update broadcast below is
                    // still sent.
                    if(null != handler) {
                        ResponseList<Status> timeline = getInstance().twitter.getHomeTimeline(paging);
                        handler.onTwitterResponse(timeline, null == afterThisTweet ? false : true, false);
                    }
                    // Sent only after the handler has returned without throwing.
                    Intent update = new Intent();
                    update.setAction(TwitterSDK.TWITTER_TIMELINE_UPDATED_ACTION);
                    Configuration.getApplicationContext().sendBroadcast(update);
                } catch(TwitterException e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(e);
                    }
                } catch(Exception e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(new TwitterException(e.toString()));
                    }
                }
            }

        };

        // Queued at the front, so it runs ahead of requests already waiting.
        RunnableManager.getInstance().pushRequestAtFront(r);
    }

    public static void requestPreviousTweets(final TwitterItem beforeThisTweet, final TwitterResponseHandler handler) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    Paging paging;
                    if(null == beforeThisTweet) {
                        paging = new Paging(1, 50);
                    }else {
                        // sinceId 1 with maxId set to the given tweet's id pages backwards from
                        // that tweet. The previous flag is set for these results.
                        paging = new Paging(1, 50, 1L, beforeThisTweet.getLongId());
                    }
                    if(null != handler) {
                        ResponseList<Status> timeline = getInstance().twitter.getHomeTimeline(paging);
                        handler.onTwitterResponse(timeline, false, true);
                    }
                } catch(TwitterException e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(e);
                    }
                } catch(Exception e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(new TwitterException(e.toString()));
                    }
                }
            }

        };

        // Unlike requestHomeTimeline, no update broadcast is sent here.
        RunnableManager.getInstance().pushRequestAtFront(r);
    }

    public static void getRetweets(final long id, final TwitterResponseHandler handler) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    if(null != handler) {
                        ResponseList<Status> retweets = getInstance().twitter.getRetweets(id);
                        handler.onTwitterResponse(retweets, false, false);
                    }
                }catch(Exception e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(new TwitterException(e.toString()));
                    }
                }
            }

        };

        RunnableManager.getInstance().pushRequest(r);
    }

    public static void getReplies(final long id, final TwitterResponseHandler handler) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    if(null != handler) {
                        // Passes the conversation tweets from getRelatedResults to the handler.
                        handler.onTwitterResponse(getInstance().twitter.getRelatedResults(id).getTweetsWithConversation(), false, false);
                    }
                }catch(Exception e) {
                    Diagnostics.e(TAG, e);
                    if(null != handler) {
                        handler.onTwitterError(new TwitterException(e.toString()));
                    }
                }
            }

        };

        RunnableManager.getInstance().pushRequest(r);
    }

    public void removeLoginListener(LoginListener listener) {
		loginListeners.remove(listener);
	}
}
