/*
 * Callbacks from a scrolling view: scroll offset changes, touch down, and touch up or cancel.
 */
package com.eldeto.core.frame.widget;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
    void onDownMotionEvent();
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
