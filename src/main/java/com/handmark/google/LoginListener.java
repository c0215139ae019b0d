/*
 * Callbacks GoogleServiceManager makes when a service login is cancelled, completes, or is logged
 * out.
 */
package com.handmark.google;

public interface LoginListener
{
	public void onLoginCancelled(GoogleServiceManager.Service service);
	public void onLoggedIn(GoogleServiceManager.Service service);
	public void onLoggedOut(GoogleServiceManager.Service service);
}
