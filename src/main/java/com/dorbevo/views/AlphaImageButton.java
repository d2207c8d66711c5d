/*
 * An image button that drops to half opacity while pressed and goes back to full opacity when
 * released.
 */
package com.dorbevo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public final class AlphaImageButton extends AppCompatImageButton {
    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Applied after the parent's pressed handling, so the alpha follows every pressed-state
        // change.
        setAlpha(pressed ? 0.5f : 1.0f);
    }
}
