/*
 * A ViewPager that checks a flag before each touch event. While swiping is off, it neither
 * intercepts nor handles touches, so pages stay put and children get the events.
 */
package com.zallevex.remotie.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off; it is on by default.
 */
public class SwipeSwitchableViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeSwitchableViewPager(Context context) {
        super(context);
    }

    public SwipeSwitchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits, so ViewPager never sees the event to start a drag while swiping is off.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false consumes nothing, so the gesture does not move the page.
        return swipeEnabled && super.onTouchEvent(event);
    }
}
