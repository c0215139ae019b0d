/*
 * getInstance makes the single cache; getCurrentUser creates the current user on first call, and
 * getUser hands out one shared MppUser per name, so every caller sees the same object being filled
 * in.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.server.MppGetUser;

import java.util.HashMap;

/**
 * Holds the signed-in user (restored from the preferences on first use) and the profiles of
 * other users by name. A profile not seen before is fetched from the server in the background;
 * until it arrives it is empty, and its observers are told when it is filled in.
 */
public class UserCache
{
	private static UserCache mInstance = null;

	private MppCurrentUser mCurrentUser = null;
	private HashMap<String, MppUser> mUsers = new HashMap<String, MppUser>();

	private UserCache()
	{
	}

	public static synchronized UserCache getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new UserCache();
		}
		return mInstance;
	}

	public synchronized MppCurrentUser getCurrentUser()
	{
		if (mCurrentUser == null)
		{
			mCurrentUser = new MppCurrentUser();
		}
		return mCurrentUser;
	}

	public synchronized MppUser getUser(String userName)
	{
		MppUser user = mUsers.get(userName);
		if (user == null)
		{
			user = new MppUser(userName);
			// Stored before the fetch is queued, so later calls for the same name get this object
			// and queue no second request.
			mUsers.put(userName, user);
			// A null or empty name still gets a cached, empty user but is never fetched.
			if (userName != null && userName.length() > 0)
			{
				RunnableManager.getInstance().pushRequest(new MppGetUser(null, user));
			}
		}
		return user;
	}
}
