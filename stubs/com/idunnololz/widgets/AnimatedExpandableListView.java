/*
 * Stand-in for the AnimatedExpandableListView widget, which no package registry serves. Written
 * from this app's callers only: groups expand and collapse, and the rows of a group that opens
 * fade in over the animation delay.
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {
    private boolean lastGroupAnimation = true;
    private int animationDelay;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * False leaves the last group without animation.
     */
    public void setLastGroupAnimation(boolean lastGroupAnimation) {
        this.lastGroupAnimation = lastGroupAnimation;
    }

    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    public boolean expandGroupWithAnimation(final int groupPosition) {
        boolean expanded = expandGroup(groupPosition);
        if (lastGroupAnimation || groupPosition != getExpandableListAdapter().getGroupCount() - 1) {
            post(new Runnable() {
                @Override
                public void run() {
                    int first = getFirstVisiblePosition();
                    for (int i = 0; i < getChildCount(); i++) {
                        long packed = getExpandableListPosition(first + i);
                        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                                && getPackedPositionGroup(packed) == groupPosition) {
                            getChildAt(i).setAlpha(0f);
                            getChildAt(i).animate().alpha(1f).setDuration(animationDelay);
                        }
                    }
                }
            });
        }
        return expanded;
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        return collapseGroup(groupPosition);
    }
}
