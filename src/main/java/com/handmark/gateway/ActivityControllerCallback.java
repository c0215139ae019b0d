/*
 * Lets views such as About and AppDetails ask the hosting activity to switch panels or change
 * subscriptions.
 */
package com.handmark.gateway;

import com.handmark.mpp.data.Channel;

public interface ActivityControllerCallback {
    public void showAppDetails();
    public void hideAppDetails();
    public void showChannelInfo(Channel channel);
    public void subscribeChannel(String channelid);
    public void unsubscribeChannel(String channelid);    
}
