package com.velnerio.apps.jackofalldominion.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velnerio.apps.jackofalldominion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener for a ListView that lets list items be swiped away.
 * <p/>
 * Set it with {@link ListView#setOnTouchListener(View.OnTouchListener)} and pass
 * {@link #makeScrollListener()} to {@link ListView#setOnScrollListener(AbsListView.OnScrollListener)}.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    /**
     * Alpha falls 1.3 times as fast as the drag fraction, so the row is fully transparent once
     * dragged about 77% (1 / 1.3) of the list width.
     */
    private static final float ALPHA_FADE_RATE = 1.3f;
    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final long animationDuration;
    private View backView;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private boolean touchScrolling;
    // (card-moves/width) fraction required to discard
    private float swipeThreshold = 0.2f;
    /**
     * Starts at 1, not 0, so divisions by the width are defined before onTouch reads the real
     * width. Any value under 2 is read again from the list.
     */
    private int viewWidth = 1;
    private float downX;
    private int leftBoundary;
    private boolean enabled;
    /**
     * Dismissals whose collapse animations overlap collect here and are reported together in one
     * callback.
     */
    private List<PendingDismiss> pendingDismisses = new ArrayList<>();
    /**
     * Counts dismissals still animating. The batch callback waits until this is back to zero.
     */
    private int pendingAnimations = 0;
    private VelocityTracker velocityTracker;
    // View & Position which is currently being swiped
    private int downPosition;
    private View frontView;
    private boolean swiping;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView  The list view whose items should be dismissible.
     * @param callbacks The callback to trigger when the user has indicated that
     *                  she would like to dismiss one or more list items.
     */
    public SwipeDismissListener(ListView listView, DismissCallbacks callbacks) {

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        Resources res = listView.getContext().getResources();

        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = res.getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;

        this.enabled = true;
        this.leftBoundary = 0;
    }

    /**
     * Springs the dragged row back and hides its back view when a swipe ends without a dismiss.
     */
    private void resetViews() {
        if (frontView != null) {
            frontView.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
        }

        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
    }

    private void animateDismiss(final boolean toLeft) {
        // Copies the touch fields, because clearTouchState nulls them right after this call while
        // the animation still runs.
        final View front = frontView, back = backView;
        final int position = downPosition;

        pendingAnimations++;

        // Slide the touched item off screen
        if (front != null) {
            // toLeft is true for a drag with deltaX > 0, and the row then moves by +viewWidth, so
            // it leaves in the direction of the drag.
            front.animate().translationX(toLeft ? viewWidth : -viewWidth).alpha(0).setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            performDismiss(front, back, position);
                        }
                    });
        }
    }

    private void translateFront(float deltaX) {
        if (frontView != null) {
            frontView.setTranslationX(deltaX);

            // Example: width 1000 px and drag 400 px give alpha 1 - 1.3 * 0.4 = 0.48. The result
            // is clamped to [0, 1].
            frontView.setAlpha(Math.max(0f, Math.min(1f,
                    1f - (ALPHA_FADE_RATE * Math.abs(deltaX)) / viewWidth)));
        }
    }

    private void clearTouchState() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downX = 0;
        frontView = null;
        backView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    private boolean beginTouch(MotionEvent motionEvent) {
        findTouchedView(motionEvent);

        if (frontView != null) {
            downX = motionEvent.getRawX();
            // getPositionForView accepts a descendant of a row, so the inner front view still
            // resolves to its adapter position.
            downPosition = listView.getPositionForView(frontView);
            return true;
        }

        return false;
    }

    private void findTouchedView(MotionEvent motionEvent) {
        frontView = null;

        Rect listViewCoords = new Rect();
        int childCount = listView.getChildCount();

        int[] listViewCoords2D = new int[2];
        listView.getLocationOnScreen(listViewCoords2D);
        // getHitRect is in the list's coordinates, so the raw screen point is first shifted by the
        // list's on-screen origin.
        int x = (int) motionEvent.getRawX() - listViewCoords2D[0];
        int y = (int) motionEvent.getRawY() - listViewCoords2D[1];
        View child;
        for (int i = 0; i < childCount; i++) {
            child = listView.getChildAt(i);
            child.getHitRect(listViewCoords);
            if (listViewCoords.contains(x, y)) {
                frontView = child;
                break;
            }
        }

        // Rows with an R.id.front child swipe only that child and reveal R.id.back. Other rows
        // swipe as a whole.
        if (frontView != null) {
            final View front = frontView.findViewById(R.id.front);

            if (front != null) {
                backView = frontView.findViewById(R.id.back);
                frontView = front;
            }
        }
    }

    /**
     * A fling counts only past swipeThreshold of the width, within the system fling speed limits,
     * and only when it is more horizontal than vertical.
     */
    private boolean isFlingVelocity(float deltaX) {
        if (!enabled) {
            return false;
        }

        if (Math.abs(deltaX) / viewWidth < swipeThreshold) {
            return false;
        }

        // 1000 gives pixels per second, the unit of the ViewConfiguration fling limits.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = Math.abs(velocityTracker.getXVelocity());
        float velocityY = Math.abs(velocityTracker.getYVelocity());

        return minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX;
    }

    private void performDismiss(final View front, final View back, final int position) {
        // Animate the dismissed list item to zero-height and fire the
        // dismiss callback when all dismissed list item animations have
        // completed.

        final ViewGroup.LayoutParams lp = front.getLayoutParams();
        final int originalHeight = front.getHeight();

        // Collapses the row from its full height down to 1 px before the batch check below runs.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --pendingAnimations;

                if (back != null) {
                    back.setVisibility(View.GONE);
                }

                if (pendingAnimations == 0) {
                    // Descending order, so removing positions one at a time in the callback does
                    // not shift the ones still to be removed.
                    Collections.sort(pendingDismisses);

                    // Notify for a batch of card dismissals together.
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    // Reset the dismissed views to their default state
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        // ListView reuses these views, so alpha, translation and height are
                        // restored after the callback has been told.
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = pendingDismiss.height;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                front.setLayoutParams(lp);
            }
        });

        // Added before start, so the entry exists by the time this animation's end listener reads
        // the list.
        pendingDismisses.add(new PendingDismiss(position, front));
        animator.start();
    }

    /**
     * Returns an {@link AbsListView.OnScrollListener} to be added to the
     * {@link ListView} using
     * {@link ListView#setOnScrollListener(AbsListView.OnScrollListener)}. If a scroll listener is already assigned, the
     * caller should still pass scroll changes through to this listener. This will ensure that this {@link
     * SwipeDismissListener} is paused during list view scrolling.
     *
     * @see SwipeDismissListener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // touchScrolling becomes true only while the user is dragging the list, and that
                // blocks new swipes.
                setSwipeEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The list has no width when this listener is built, so the width is read on the first
        // touch.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (touchScrolling) {
                    return false;
                }

                if (beginTouch(motionEvent)) {
                    int downX = (int) this.downX;

                    // Ignore touches that start left of the boundary
                    if (downX < leftBoundary) {
                        // Returning here leaves velocityTracker null, so this gesture's MOVE and
                        // UP events are ignored.
                        return false;
                    }

                    // Only track items the callback allows to be dismissed
                    if (!callbacks.canDismiss(listView, downPosition)) {
                        return false;
                    }

                    if (backView != null) {
                        backView.setVisibility(View.VISIBLE);
                    }

                    // A tracker exists only for a gesture that may dismiss. MOVE and UP use it as
                    // that flag.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }

                // The list still gets the down event, so taps and scrolling keep working whether
                // or not a row can be swiped.
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;

                // viewWidth / 2 is integer division. On a 1081 px list the drag must pass 540 px
                // unless it is a fling.
                boolean shouldDismiss = Math.abs(deltaX) > viewWidth / 2 || isFlingVelocity(deltaX);

                if (shouldDismiss) {
                    animateDismiss(deltaX > 0);
                } else {
                    resetViews();
                }

                // Runs after animateDismiss, which has already copied the fields it needs.
                clearTouchState();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                resetViews();
                clearTouchState();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Ignore moves while the list is being touch scrolled
                if (velocityTracker == null || touchScrolling) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;

                // If the user has dragged beyond a threshold, then follow their touch
                // by starting to move the top view
                if (Math.abs(deltaX) > touchSlop) {
                    swiping = true;
                    // Keeps parents from taking over the gesture once it is a horizontal swipe.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Keeps the move's pointer index and replaces the action with CANCEL.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    translateFront(deltaX);
                    // Consuming the move keeps the list from scrolling under the swipe.
                    return true;
                }

                break;
            }
        }

        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        touchScrolling = !enabled;
    }

    public void setLeftBoundary(int dp) {
        // Stored in pixels and compared with the raw screen X of the down event, not with a
        // list-relative X.
        this.leftBoundary = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                listView.getContext().getResources().getDisplayMetrics());
    }

    // Helper class for a card pending dismissal
    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;
        // The row's layout height before its collapse, restored once the batch is done.
        public int height;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
            this.height = view.getLayoutParams().height;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Sort by descending position
            return other.position - position;
        }
    }

    /**
     * The callback interface used by {@link SwipeDismissListener} to inform its client about a successful dismissal of
     * one or more list item positions.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         *
         * @param listView listView
         * @param position position of the touched item
         */
        boolean canDismiss(ListView listView, int position);

        /**
         * Called to dismiss cards in adapter.
         *
         * @param listView                    listView
         * @param reverseSortedPositions an array.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

}
