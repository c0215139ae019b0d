/*
 * Builds a channel-creation request on top of MppChannel. Setters collect the title, path,
 * description, visibility and URLs, and ConstructPOST appends them after the superclass
 * parameters. The constructor records the ids of the channels already in the my-channels cache, so
 * getNewChannelId can later pick out an id in gCacheTemp that was not there before. The instance
 * must therefore be created before the channel exists.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;

import java.util.ArrayList;

public class MppCreateChannel extends MppChannel
{
	private static final String TAG = "MppCreateChannel";
	
	// request parameters
	private static final String TITLE   = "title";
	private static final String PATH    = "path";
	private static final String DESC    = "desc";
	private static final String PUBLIC  = "public";
	private static final String URL     = "url";
	
	private boolean mPublic = false;
	private boolean mPrivate = false;
	private String mPath = "";
	private String mDesc = "";
	private String mTitle = "";
	protected ArrayList<String> mUrls = new ArrayList<String>();
	/**
	 * Snapshot of channel ids taken at construction and never updated afterwards.
	 */
	private ArrayList<String> mChannelIds = new ArrayList<String>();
	
	public MppCreateChannel(ISupportProgress iProgress)
	{
		super(iProgress);
		
		GroupDataCache catalog = GroupDataCache.getMyChannels();
		ArrayList<Channel> channelList = catalog.getChannelList();
		int count = channelList.size();
		for (int ii=0; ii<count; ii++)
		{
			Channel channel = channelList.get(ii); 
			mChannelIds.add(channel.getId());
		}
	}
	
	public void setPath(String path) 
	{
		mPath = path;
	}
	
	public void setTitle(String title) 
	{
		mTitle = title;
	}
	
	public void setDescription(String desc) 
	{
		mDesc = desc;
	}
	
	public void makePublic() 
	{
		mPublic = true;
	}

	public void makePrivate() 
	{
		mPrivate = true;
	}

	public void addUrl(String url) 
	{
		mUrls.add(url);
	}
	
	/**
	 * Returns the first id in gCacheTemp that is absent from the snapshot, or null when gCacheTemp
	 * is null or holds only known ids; for example, a snapshot of a and b checked against a list
	 * of a, b, c yields c.
	 */
	public String getNewChannelId()
	{
		String newId = null;
		if (gCacheTemp != null)
		{
			ArrayList<Channel> channelList = gCacheTemp.getChannelList();
			int count = channelList.size();
			for (int ii=0; ii<count; ii++)
			{
				Channel channel = channelList.get(ii); 
				String id = channel.getId();
				if (!mChannelIds.contains(id))
				{
					newId = id;
					break;
				}
			}
		}
		
		return newId;
	}
	
	@Override
	protected String TAG()
	{
		return MppCreateChannel.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppCreateChannel;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();	
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, TITLE, mTitle);
		addParam(strBuilder, PATH, mPath);
		addParam(strBuilder, DESC, mDesc);
		
		// With neither flag set, no public parameter is sent; each flag that is set adds its own
		// value.
		if (mPublic)
			addParam(strBuilder, PUBLIC, "1");
		if (mPrivate)
			addParam(strBuilder, PUBLIC, "0");

		for (String url : mUrls)
		{
			addParam(strBuilder, URL, url);
		}
		
		return strBuilder.toString();
	}
	
}
