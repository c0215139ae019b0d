/*
 * Receives a ScrollView's new and previous scroll offsets on change.
 */
package com.handmark.mpp.widget;

import android.widget.ScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ScrollView scrollView, 
            int x, int y, int oldx, int oldy);

}
