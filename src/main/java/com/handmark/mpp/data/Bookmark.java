/*
 * Represents one node of a bookmark folder tree. On top of the id, title and property map it gets
 * from Group, it holds a parent container id, a display index and a color. Property lookups climb
 * through parents in GroupDataCache until the container id is "G000", which ends every upward
 * walk. The ad accessors add a last fallback to the defaults in AppSettings. The full folder path
 * is built from the ancestors and cached on the instance. Serialize writes the container id and
 * display index ahead of the Group data, and Deserialize reads them back in that same order.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Bookmark extends Group implements ISerializable
{

    /**
     * Holds the result of getFullFolderPath once it has been computed. Nothing here clears it, so
     * later changes to the title or parent id do not change the path returned.
     */
    private String mCachedFullPath = null;

    /**
     * Parent bookmark id, where "G000" stops all upward lookups. With the default "", lookups ask
     * the cache for id "" and stop when that returns null.
     */
    private String          mContainerId = "";
    private int             mDisplayIndex = 0;
    private int             mColor = -1;

    public Bookmark()
    {
    }

    /**
     * A null title becomes "" so that toString and path building work with a non-null string. The
     * json is handed unchanged to Group.setElements.
     */
    public Bookmark(String id, String title, String json)
    {
        if (title == null)
            title = "";

        mId = id;
        mTitle = title;

        setElements(json);
    }

    @Override
    public String toString()
    {
        StringBuilder display = new StringBuilder();
        if (mTitle == null)
        {
            display = new StringBuilder("null");
        }
        else
        {
            display = new StringBuilder(mTitle);
        }
        display.append(' ');
        display.append(mAttrs);
        display.append(' ');
        display.append(mId);

        return display.toString();
    }

    public String getChannelId()
    {
        return getProperty("channelid");
    }

    public void setChannelId(String channelid)
    {
        setProperty("channelid", channelid);
    }

    public String getDescription()
    {
        return getProperty("description");
    }

    /**
     * A null description is ignored, so the earlier value, whether own or inherited, still
     * applies.
     */
    public void setDescription(String description)
    {
        if (description != null)
            setProperty("description", description);
    }

    public int getColor()
    {
        return mColor;
    }

    @Override
    public void setColor(int color)
    {
        mColor = color;
    }

    /**
     * Returns this bookmark's own value if it has the key. Otherwise, unless the container is
     * "G000", it returns the parent's lookup, which recurses in the same way. Example: a bookmark
     * under container "F1" asking for "channelid", where only F1 holds it, gets F1's value. It
     * returns "" when no reachable ancestor has the key or when the parent is not cached.
     */
    @Override
    public String getProperty(String name)
    {
        String value = "";
        if ((properties != null) && (properties.containsKey(name)))
        {
            value = properties.get(name);
        }
        else if (!mContainerId.equals("G000"))
        {
            Bookmark parent = GroupDataCache.getInstance().getBookmarkById(mContainerId);
            if (parent != null)
            {
                return parent.getProperty(name);
            }
        }

        return value;
    }

    /**
     * Content is a comma-separated list of ids, and ids not found in the cache are skipped.
     * Example: content "A,B" with only A cached gives [A]. A saved bookmark has its title
     * overwritten on the cached object itself with the localized "saved" string.
     */
    public ArrayList<Bookmark> getChildBookmarks()
    {
        ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
        String[] bookmarks = getContent().split(",");
        for(String bookmarkID : bookmarks)
        {
            Bookmark b = GroupDataCache.getInstance().getBookmarkById(bookmarkID);
            if (b != null)
            {
                if (b.isSaved())
                    b.mTitle = Configuration.getApplicationContext().getString(R.string.saved);

                blist.add(b);
            }
        }
        return blist;
    }

    /**
     * Builds the path by prefixing the parent's path. Example: "News" under "G000" gives "News",
     * and "Sports" under News gives "News/Sports". If the parent is not cached, the result stays
     * null, null is returned, and the next call tries again.
     */
    public String getFullFolderPath()
    {
        if (mCachedFullPath != null)
        {
            return mCachedFullPath;
        }

        if (!mContainerId.equals("G000"))
        {
            Bookmark b = GroupDataCache.getInstance().getBookmarkById(mContainerId);
            if (b != null)
            {
                mCachedFullPath = b.getFullFolderPath() + "/" + mTitle;
            }
        }
        else
        {
            mCachedFullPath = mTitle;
        }

        return mCachedFullPath;
    }

    /**
     * Works like the no-argument version but against the cache passed in; the parameter shadows
     * the class name, so lookups use that instance. A null cache makes the title alone the path,
     * even for a nested bookmark.
     */
    public String getFullFolderPath(GroupDataCache GroupDataCache)
    {
        if (mCachedFullPath != null)
        {
            return mCachedFullPath;
        }

        if ((GroupDataCache != null) && (!mContainerId.equals("G000")))
        {
            Bookmark b = GroupDataCache.getBookmarkById(mContainerId);
            if (b != null)
            {
                mCachedFullPath = b.getFullFolderPath(GroupDataCache) + "/" + mTitle;
            }
        }
        else
        {
            mCachedFullPath = mTitle;
        }

        return mCachedFullPath;
    }

    public String getParentId()
    {
        return mContainerId;
    }

    public void setParentId(String parentId)
    {
        mContainerId = parentId;
    }

    public int getDisplayIndex()
    {
        return mDisplayIndex;
    }

    public void setDisplayIndex(int v)
    {
        mDisplayIndex = v;
    }

    /**
     * ItemsV8 is tested before ItemsV10 and ItemsV11, so the first match wins. The result is 0
     * when none of them is set or attributes is null.
     */
    public int itemsviewer_layout()
    {
        int layout = 0;
        if (attributes != null)
        {
            if (attributes.contains(Group.Attributes.ItemsV8))
                layout = 8;
            else if (attributes.contains(Group.Attributes.ItemsV10))
                layout = 10;
            else if (attributes.contains(Group.Attributes.ItemsV11))
                layout = 11;
        }
        return layout;
    }

    /**
     * getProperty already searches the ancestors. When that gives "", this recurses into the
     * parent's ads_provider, so the walk ends at the topmost reachable ancestor, and only that
     * ancestor falls back to AppSettings. A parent missing from the cache goes straight to
     * AppSettings. The three methods below follow the same pattern.
     */
    public String ads_provider()
    {
        String value = getProperty("ads_provider");
        if (value.length() <= 0)
        {
            if (!mContainerId.equals("G000"))
            {
                Bookmark b = GroupDataCache.getInstance().getBookmarkById(mContainerId);
                if (b != null)
                    return b.ads_provider();
            }

            value = AppSettings.getInstance().ads_provider();
        }

        return value;
    }

    public String ads_itemview_provider()
    {
        String value = getProperty("ads_itemview_provider");
        if (value.length() <= 0)
        {
            if (!mContainerId.equals("G000"))
            {
                Bookmark b = GroupDataCache.getInstance().getBookmarkById(mContainerId);
                if (b != null)
                    return b.ads_itemview_provider();
            }

            value = AppSettings.getInstance().ads_itemview_provider();
        }
        return value;
    }

    public String ads_details_provider()
    {
        String value = getProperty("ads_details_provider");
        if (value.length() <= 0)
        {
            if (!mContainerId.equals("G000"))
            {
                Bookmark b = GroupDataCache.getInstance().getBookmarkById(mContainerId);
                if (b != null)
                    return b.ads_details_provider();
            }

            value = AppSettings.getInstance().ads_details_provider();
        }
        return value;
    }

    public String ads_modules_provider()
    {
        String value = getProperty("ads_modules_provider");
        if (value.length() <= 0)
        {
            if (!mContainerId.equals("G000"))
            {
                Bookmark b = GroupDataCache.getInstance().getBookmarkById(mContainerId);
                if (b != null)
                    return b.ads_modules_provider();
            }

            value = AppSettings.getInstance().ads_modules_provider();
        }
        return value;
    }

    /**
     * An own or inherited "ads_ttl" string is parsed with Utils.ParseInteger. Only an empty string
     * falls back to AppSettings, and the three integer getters below work the same way.
     */
    public int ads_expiration_interval()
    {
        String value = getProperty("ads_ttl");
        return (value.length() > 0) ? Utils.ParseInteger(value) : AppSettings.getInstance().ads_expiration_interval();
    }

    public int ads_articles_show_every()
    {
        String value = getProperty("ads_articles_show_every");
        return (value.length() > 0) ? Utils.ParseInteger(value) : AppSettings.getInstance().ads_articles_show_every();
    }

    public int ads_articles_show_offset()
    {
        String value = getProperty("ads_articles_show_offset");
        return (value.length() > 0) ? Utils.ParseInteger(value) : AppSettings.getInstance().ads_articles_show_offset();
    }

    public int ads_articles_show_max()
    {
        String value = getProperty("ads_articles_show_max");
        return (value.length() > 0) ? Utils.ParseInteger(value) : AppSettings.getInstance().ads_articles_show_max();
    }

    /**
     * Any non-empty value other than "1" counts as false, so "0" and "true" both give false. Only
     * an empty value uses the AppSettings default, and the boolean getters below follow this rule.
     */
    public boolean ads_articles_show()
    {
        String value = getProperty("ads_articles_show");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_articles_show();
    }

    public boolean ads_articles_show_top()
    {
        String value = getProperty("ads_articles_fixed_top");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_articles_show_top();
    }

    public boolean ads_articles_show_bottom()
    {
        String value = getProperty("ads_articles_fixed_bottom");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_articles_show_bottom();
    }

    public boolean ads_description_show()
    {
        String value = getProperty("ads_description_show");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_description_show();
    }

    public boolean ads_fullstory_show()
    {
        String value = getProperty("ads_fullstory_show");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_fullstory_show();
    }

    public boolean ads_show_top()
    {
        String value = getProperty("ads_show_top");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_show_top();
    }

    public boolean ads_show_top_fixed()
    {
        String value = getProperty("ads_show_top_fixed");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_show_top_fixed();
    }

    /**
     * Reads the key "ads_show_bottom_fixed" but falls back to AppSettings.ads_show_bottom.
     */
    public boolean ads_show_bottom()
    {
        String value = getProperty("ads_show_bottom_fixed");
        return (value.length() > 0) ? value.equals("1") : AppSettings.getInstance().ads_show_bottom();
    }

    /**
     * The property key keeps the mixed case "admarvel_siteID"; an empty result uses the
     * AppSettings value.
     */
    public String admarvel_siteid()
    {
        String siteId = getProperty("admarvel_siteID");
        if (siteId.length() <= 0)
            siteId = AppSettings.getInstance().admarvel_siteid();
        return siteId;
    }

    public String admarvel_partnerid()
    {
        String partnerId = getProperty("admarvel_partnerID");
        if (partnerId.length() <= 0)
            partnerId = AppSettings.getInstance().admarvel_partnerid();
        return partnerId;
    }

    public String greystripe_siteid()
    {
        String siteId = getProperty("greystripe_siteid");
        if (siteId.length() <= 0)
            siteId = AppSettings.getInstance().greystripe_siteid();
        return siteId;
    }

    /**
     * Reads the container id and then the display index before the Group data, mirroring
     * Serialize. Changing either method means changing the other to match.
     */
    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException
    {
        mContainerId = reader.readUTF();
        mDisplayIndex = reader.readInt();
        return super.Deserialize(reader, version);
    }

    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException
    {
        writer.writeUTF(mContainerId);
        writer.writeInt(mDisplayIndex);
        return super.Serialize(writer);
    }
}
