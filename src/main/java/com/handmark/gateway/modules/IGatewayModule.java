/*
 * Contract for pluggable modules: GatewayModuleAdapter loads implementations by class name,
 * initializes them and reads their adapter rows, while ModuleDetailController uses the
 * detail-view, position and button methods.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

public interface IGatewayModule {
	public void initialize(Context context);
    public Adapter getAdapter();
    public String getName();     
    public void resume();
    public void update();
    public void tickerViewClicked(String item);
    public boolean isEnabled();
    public void enable(boolean enabled);
   	public void setDetailItemCurrent (int position);
    public View getDetailViewItem(Context context);
    public int getPositionOf(String uniqueId);
    public int getDetailButtonDrawable();
    public boolean isStale();
}
