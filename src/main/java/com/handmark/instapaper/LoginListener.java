/*
 * Callbacks that InstapaperSDK fires on sign-in, sign-out and cancelled sign-in.
 */
package com.handmark.instapaper;

public interface LoginListener
{
    void onLoggedIn();
    
    void onLoggedOut();
    
    void onLoginCancelled();
}
