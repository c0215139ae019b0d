/*
 * Builds a vertical list whose first child is always the header view, followed by the item views
 * while the list is expanded. createItems fetches the item views through the activity's e.a call
 * and makes the activity the click listener of each one. setItems replaces the stored items,
 * toggle flips expansion, and both rebuild every child through layoutItems.
 */
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CatalogLayout extends LinearLayout
{

    public CatalogLayout(CatalogActivity catalogActivity, Context context)
    {
        super(context);
        items = new ArrayList();
        expanded = true;
        this.catalogActivity = catalogActivity;
        // Orientation 1 is LinearLayout.VERTICAL and gravity 48 is Gravity.TOP, so children stack
        // downward from the top.
        setOrientation(1);
        setGravity(48);
        header = new s(catalogActivity, context);
        header.setId(10002);
        header.setOnClickListener(catalogActivity);
        layoutItems(createItems(context), expanded);
    }

    final List createItems(Context context)
    {
        // Hook names run Flurry_Canvas_Hook_1 to Flurry_Canvas_Hook_3. They go to e.a along with
        // f.b.a, which is null when f or f.b is null.
        List hooks = new ArrayList();
        for(int i = 1; i <= 3; i++)
            hooks.add((new StringBuilder("Flurry_Canvas_Hook_")).append(i).toString());

        v canvasInfo;
        if(catalogActivity.f == null)
            canvasInfo = null;
        else
            canvasInfo = catalogActivity.f.b;
        Long long1;
        if(canvasInfo == null)
            long1 = null;
        else
            long1 = Long.valueOf(canvasInfo.a);
        List views = catalogActivity.e.a(context, hooks, long1, 1, true);
        y y1;
        for(Iterator iterator = views.iterator(); iterator.hasNext(); y1.setOnClickListener(catalogActivity))
            y1 = (y)iterator.next();

        return views;
    }

    final void toggle()
    {
        // Passing null keeps the stored items, so collapsing shows only the header and expanding
        // restores the same views.
        expanded ^= true;
        layoutItems(null, expanded);
    }

    final void setItems(List list)
    {
        layoutItems(list, expanded);
    }

    private void layoutItems(List list, boolean flag)
    {
        removeAllViews();
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
        layoutparams.setMargins(0, 0, 0, 0);
        addView(header, layoutparams);
        if(list != null)
        {
            // A non-null list replaces the stored items, while null (from toggle) reuses them; an
            // empty list leaves only the header.
            items.clear();
            items.addAll(list);
        }
        if(flag)
        {
            y y1;
            for(Iterator iterator = items.iterator(); iterator.hasNext(); y1.a().a(new f((byte)3, CatalogActivity.access$9400(catalogActivity))))
            {
                y1 = (y)iterator.next();
                addView(y1, layoutparams);
            }

        }
        refreshDrawableState();
    }

    final List getItems()
    {
        return items;
    }

    private View header;
    private List items;
    private boolean expanded;
    private CatalogActivity catalogActivity;
}
