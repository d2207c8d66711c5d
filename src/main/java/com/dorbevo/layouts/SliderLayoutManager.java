/*
 * Lays out a horizontal carousel whose items shrink and fade with distance from the center and
 * snap into the middle. Every layout pass and every horizontal scroll calls
 * scaleChildrenByDistance, which sets each child's scale, alpha and text color. Attaching to a
 * RecyclerView installs a LinearSnapHelper and keeps the view. onScrollStateChanged needs that
 * view to find the item nearest the center when scrolling stops and report its position to
 * snapListener. Smooth scrolls use CenterSmoothScroller so the target ends centered rather than
 * merely visible.
 */
package com.dorbevo.layouts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ids.ViewIds;

import com.ralnezo.webcam.R;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import kotlin.jvm.internal.Intrinsics;

public final class SliderLayoutManager extends LinearLayoutManager {
    public RecyclerView recyclerView;
    public OnSnapListener snapListener;
    public final Context context;

    public SliderLayoutManager(Context context) {
        // The superclass is built vertical and immediately switched to horizontal, which
        // scrollHorizontallyBy requires in order to scroll at all.
        super(context, RecyclerView.VERTICAL, false);
        this.context = context;
        setOrientation(RecyclerView.HORIZONTAL);
    }

    /**
     * Scrolls only when the orientation is horizontal, otherwise reports 0 consumed. Children are rescaled after every
     * scroll so scale follows position.
     */
    @Override
    public int scrollHorizontallyBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == RecyclerView.HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(delta, recycler, state);
            scaleChildrenByDistance();
            return scrolled;
        }
        return 0;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // CenterSmoothScroller brings the target position to the middle of the view, not just
        // inside its edges.
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        centerSmoothScroller.setTargetPosition(position);
        startSmoothScroll(centerSmoothScroller);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        // The kept reference is read later by onScrollStateChanged; a null argument throws instead
        // of being ignored.
        if (recyclerView != null) {
            this.recyclerView = recyclerView;
            SnapHelper snapHelper = new LinearSnapHelper();
            RecyclerView attached = this.recyclerView;
            if (attached != null) {
                snapHelper.attachToRecyclerView(attached);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
                throw null;
            }
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildrenByDistance();
    }

    /**
     * Only the idle state triggers the snap report; other scroll states return at once.
     */
    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
        // Center in the RecyclerView's left-right coordinates; for example, left 0 and right 1000
        // give halfWidth 500 and center 500.
        int halfWidth = (recyclerView.getRight() - recyclerView.getLeft()) / 2;
        int center = recyclerView.getLeft() + halfWidth;
        // The closest child to the horizontal center wins; no child within the width leaves -1
        int minDistance = recyclerView.getWidth();
        int snappedPosition = -1;
        int childCount = recyclerView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = recyclerView.getChildAt(index);
            int childLeft = getDecoratedLeft(child);
            // Distance from the child's horizontal midpoint to center; a child spanning 400 to 600
            // has midpoint 500, so against center 500 its distance is 0.
            int distance = Math.abs((getDecoratedRight(child) - getDecoratedLeft(child)) / 2 + childLeft - center);
            if (distance < minDistance) {
                snappedPosition = recyclerView.getChildLayoutPosition(child);
                minDistance = distance;
            }
        }
        // The listener is called even when snappedPosition stayed -1.
        OnSnapListener onSnapListener = this.snapListener;
        if (onSnapListener != null) {
            onSnapListener.onItemSnapped(snappedPosition);
        }
    }

    /**
     * Scale falls with the square root of the child's distance from center as a fraction of the
     * width: 1 at the center and 0.67 a full width away. Example: width 1000 and child midpoint
     * 250 give distance 250, ratio 0.25, sqrt 0.5 and scale 1 − 0.165 = 0.835. Every child must
     * contain a TextView with id ViewIds.textView.
     */
    public final void scaleChildrenByDistance() {
        float center = getWidth() / 2.0f;
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child != null) {
                int childLeft = getDecoratedLeft(child);
                float scale = 1 - (float) Math.sqrt(Math.abs(center - (getDecoratedRight(child) + childLeft) / 2.0f) / getWidth()) * 0.33f;
                if (this.context != null) {
                    TextView textView = (TextView) child.findViewById(ViewIds.textView);
                    // Only a child whose scale is within 0.05 of 1 gets the white text color; at
                    // width 1000 that means a midpoint less than about 23 px from center.
                    if (Math.abs(scale - 1.0f) < 0.05) {
                        textView.setTextColor(this.context.getColor(R.color.colorWhiteText));
                    } else {
                        textView.setTextColor(this.context.getColor(R.color.colorTipsText));
                    }
                }
                child.setScaleX(scale);
                child.setScaleY(scale);
                // Alpha reuses the scale, so items fade as they shrink, down to 0.67 a full width
                // away.
                child.setAlpha(scale);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    public static final class CenterSmoothScroller extends LinearSmoothScroller {
        public CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int childStart, int childEnd, int parentStart, int parentEnd, int preference) {
            // Returns the shift that puts the child's midpoint on the parent's midpoint, ignoring
            // preference; parent 0 to 1000 and child 700 to 900 give 500 − 800 = −300.
            return ((parentEnd - parentStart) / 2) + parentStart - (((childEnd - childStart) / 2) + childStart);
        }
    }

    /**
     * Receives the layout position of the child nearest the center once scrolling goes idle, or -1
     * if no child was found.
     */
    public interface OnSnapListener {
        void onItemSnapped(int position);
    }
}
