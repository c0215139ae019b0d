package com.handmark.twitter;

/**
 * interface for listening to login of Twitter user
 * 
 */
public interface LoginListener {
	/**
	 * Callbacks for the three outcomes of a Twitter login flow.
	 */
	public abstract void onLoggedIn();

	public abstract void onLoginCancelled();

	public abstract void onLoggedOut();
}
