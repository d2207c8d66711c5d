/*
 * An EditTextPreference subclass with no behaviour of its own; its three constructors pass their
 * arguments straight to the parent, so it can be inflated from XML with or without a style
 * attribute.
 */
package com.dorbevo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public final class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
