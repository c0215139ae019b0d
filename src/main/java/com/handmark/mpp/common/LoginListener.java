/*
 * Single-method callback that share targets accept through setLoginListener.
 */
package com.handmark.mpp.common;

public interface LoginListener
{
	public void onLoggedIn();
}
