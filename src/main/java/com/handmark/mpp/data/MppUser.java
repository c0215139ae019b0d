/*
 * Holds a user's name, icon URL and bio, and keeps its own observer list in place of the one
 * Observable keeps. Setters do not notify, so callers call notifyObservers after changing fields.
 */
package com.handmark.mpp.data;

import java.util.Observable;
import java.util.Observer;

public class MppUser extends Observable {

    /**
     * Created on the first addObserver call, so it stays null for a user nobody observes.
     */
    CleanWeakReferenceArray<Observer> listeners;

    protected String mUser;

    protected String mIconUrl = "";
    protected String mBio = "";

    public MppUser() {
        mUser = "";
    }
    
    public MppUser(String u) {
    	mUser = u;
    }

    @Override
    public void addObserver(Observer observer) {
    	if (listeners == null) {
    		listeners = new CleanWeakReferenceArray<Observer>();
    	}
    	listeners.add(observer);
    }
    
    @Override
    public void notifyObservers() {
    	if (listeners != null) {
	    	for (Observer l : listeners.getItems()) {
	    		l.update(this, null);		
	    	}
    	}
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String _iconUrl) {
        mIconUrl = _iconUrl;
    }

    public void setBio(String _bio) {
        mBio = _bio;
    }

    public String getBio() {
        return mBio;
    }
    
    public String getUser() {
        return mUser;
    }

    public void setUser(String _user) {
        mUser = _user;
    }

}
