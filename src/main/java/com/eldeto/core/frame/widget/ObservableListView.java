package com.eldeto.core.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its scrolling to ObservableScrollViewCallbacks: the scroll offset while
 * it moves, a touch going down, and at the touch's end whether the list was scrolled up or down.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks mCallbacks;
    private int mScrollY;
    private boolean mFirstScroll;
    private boolean mDragging;
    private ScrollState mScrollState = ScrollState.STOP;

    public ObservableListView(Context context) {
        super(context);
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollChanged();
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The offset is estimated from the first visible row's height, so rows of one height give the
     * exact pixel offset.
     */
    private void onScrollChanged() {
        if (mCallbacks == null || getChildCount() == 0) {
            return;
        }
        View first = getChildAt(0);
        int scrollY = getFirstVisiblePosition() * first.getHeight() - first.getTop();
        if (scrollY != mScrollY) {
            mScrollState = scrollY > mScrollY ? ScrollState.UP : ScrollState.DOWN;
            mScrollY = scrollY;
            mCallbacks.onScrollChanged(scrollY, mFirstScroll, mDragging);
            mFirstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mCallbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mFirstScroll = mDragging = true;
            mScrollState = ScrollState.STOP;
            mCallbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDragging = false;
                mCallbacks.onUpOrCancelMotionEvent(mScrollState);
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The visible row that shows the item, or null when it is off screen.
     */
    public View getView(Object item) {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (item != null && item == getItemAtPosition(first + i)) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * How many adapter items have a row on screen; headers and footers are not counted.
     */
    public int getAllVisibleCount() {
        if (getChildCount() == 0) {
            return 0;
        }
        int first = Math.max(getFirstVisiblePosition(), getHeaderViewsCount());
        int last = Math.min(getLastVisiblePosition(), getCount() - getFooterViewsCount() - 1);
        return Math.max(0, last - first + 1);
    }
}
