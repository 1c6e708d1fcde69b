/*
 * An ExpandableListView subclass with no added behavior; its two constructors pass the context and
 * XML attributes to the superclass.
 */
package com.eldeto.core.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ObtainExpandableListView extends ExpandableListView {

    public ObtainExpandableListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObtainExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
