/*
 * An RSS item that adds nothing to BaseItem but its own class name and a clone of its own type.
 */
package com.handmark.mpp.data;

public class RssItem extends BaseItem {

	@Override
	public String getClassName() {
		return RssItem.class.getName();
	}

	@Override
	public BaseItem clone() {
		
		RssItem theClone = new RssItem();
		makecopy(theClone);
		return (theClone);
	}

	@Override
	protected void makecopy (BaseItem theDest) {
		
		super.makecopy(theDest);
	}

}
