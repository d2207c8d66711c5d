/*
 * Passes one and the same insets object to every child in child order and returns it untouched, so
 * the frame's own parent never sees the insets consumed.
 */
package com.dorbevo.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A FrameLayout that hands the window insets it gets to every child (e.g. the fragments placed in
 * it), each with the full insets, and returns them unconsumed.
 */
public class InsetsFrameLayout extends FrameLayout {
    public InsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        for (int index = 0; index < getChildCount(); index++) {
            // Each child gets the original insets, never what an earlier child returned.
            getChildAt(index).dispatchApplyWindowInsets(insets);
        }
        return insets;
    }
}
