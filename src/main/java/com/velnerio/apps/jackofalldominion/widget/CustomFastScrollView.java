package com.velnerio.apps.jackofalldominion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Frame around the list (android.R.id.list) that gives it a fast-scroll thumb with the section
 * labels of the list's SectionIndexer adapter.
 */
public class CustomFastScrollView extends FrameLayout {

    public CustomFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the fast scroller, so it reads the adapter's sections again after the items
     * changed.
     */
    public void refresh() {
        View list = findViewById(android.R.id.list);
        if (list instanceof AbsListView) {
            ((AbsListView) list).setFastScrollEnabled(false);
            ((AbsListView) list).setFastScrollEnabled(true);
        }
    }
}
