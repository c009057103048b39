/*
 * Swipe-to-refresh layout that asks a separately registered view, not its direct child, whether
 * scrolling up is still possible. Until setScrollingView is called, the child is reported as
 * unable to scroll up, so a pull-down may start a refresh.
 */
package com.telnovel.weather.DataClasses;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Return whether the scrolling view set on this layout can scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        // Direction -1 tests upward scrolling; while that view can still scroll up, the gesture
        // scrolls content instead of refreshing.
        if (mScrollingView != null)
            return ViewCompat.canScrollVertically(mScrollingView, -1);
        return false;
    }

    public void setScrollingView(View scrollingView) {
        mScrollingView = scrollingView;
    }
}
