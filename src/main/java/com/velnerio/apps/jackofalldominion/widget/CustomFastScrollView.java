package com.velnerio.apps.jackofalldominion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Frame around the list (android.R.id.list) that gives it a fast-scroll thumb with the section
 * labels of the list's SectionIndexer adapter. The scroller takes every touch in its strip along
 * the right edge, where the rows' status icons sit, so it is on only while the list scrolls and
 * while its thumb shows after that.
 */
public class CustomFastScrollView extends FrameLayout {

    private final Runnable hideScroller = new Runnable() {
        @Override
        public void run() {
            ((AbsListView) findViewById(android.R.id.list)).setFastScrollEnabled(false);
        }
    };

    public CustomFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((AbsListView) findViewById(android.R.id.list)).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                removeCallbacks(hideScroller);
                if (scrollState == SCROLL_STATE_IDLE) {
                    // the thumb fades 1.5 s after the list stops; until then it can be dragged
                    postDelayed(hideScroller, 1500);
                } else {
                    list.setFastScrollEnabled(true);
                }
            }

            @Override
            public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Rebuilds the fast scroller while it is on, so it reads the adapter's sections again after
     * the items changed.
     */
    public void refresh() {
        View list = findViewById(android.R.id.list);
        if (list instanceof AbsListView && ((AbsListView) list).isFastScrollEnabled()) {
            ((AbsListView) list).setFastScrollEnabled(false);
            ((AbsListView) list).setFastScrollEnabled(true);
        }
    }
}
