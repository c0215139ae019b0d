/*
 * Empty abstract base that the item adapters extend, adding nothing to BaseAdapter.
 */
package com.handmark.mpp.widget;

import android.widget.BaseAdapter;

public abstract class AbsBaseItemsAdapter extends BaseAdapter 
{
}
