/*
 * Wraps each BaseItem from the source list in its own single-item page using layout type 5 and the
 * gateway_layout_5 layout, skipping other objects.
 */
package com.handmark.gateway.widget;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;

public class GatewayItemViewer4 extends GatewayItemViewer1
{
    public GatewayItemViewer4(String id)
    {
        super(id);
        initHandler();        
    }   
    
    protected ArrayList<Object> buildItemsArray(ArrayList<Object> itemsSource)
    {
        ArrayList<Object> tempItems = new ArrayList<Object>();
        LayoutContainer curLayout = null;
        
        for (Object item : itemsSource) 
        {
            if (null == curLayout)
            {
                curLayout = new LayoutContainer();
                curLayout.layoutType = 5;
                curLayout.layoutId = R.layout.gateway_layout_5;
            }

            // A container made before a non-BaseItem is kept for the next BaseItem instead of
            // being added.
            if (item instanceof BaseItem)
            {
                curLayout.mItems.add(item);
                tempItems.add(curLayout);
                curLayout = null;
            }
        }
        
        // An empty result is returned as null rather than an empty list.
        if (tempItems.size() <= 0)
            tempItems = null;        
        
        return tempItems;
    }        
}
