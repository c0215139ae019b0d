/*
 * Coordinates are stored as the strings Double.toString made; the timestamp is the construction
 * time, so age counts from when the object was made.
 */
package com.handmark.mpp.data;

/**
 * A device location fix with the time it was taken. The empty one (no coordinates) stands for an
 * unknown location, e.g. in airplane mode.
 */
public class GeoLocation
{
	// A fix older than this is asked for again.
	private static final long STALE_AGE = 30 * 60 * 1000L;

	private String mLatitude = null;
	private String mLongitude = null;
	private long mTime;

	public GeoLocation()
	{
		mTime = System.currentTimeMillis();
	}

	public GeoLocation(double latitude, double longitude)
	{
		this();
		mLatitude = Double.toString(latitude);
		mLongitude = Double.toString(longitude);
	}

	/**
	 * null when the location is unknown.
	 */
	public String getLatitude()
	{
		return mLatitude;
	}

	public String getLongitude()
	{
		return mLongitude;
	}

	public boolean isStale()
	{
		// True once more than 30 minutes have passed since construction, e.g. a fix made 31
		// minutes ago; exactly 30 minutes is still fresh. An unknown location goes stale the same
		// way.
		return System.currentTimeMillis() - mTime > STALE_AGE;
	}

	/**
	 * "latitude,longitude" (ad targeting), "" when unknown.
	 */
	@Override
	public String toString()
	{
		return (mLatitude == null || mLongitude == null) ? "" : mLatitude + "," + mLongitude;
	}
}
