package app.base.views.helpers;

import android.view.View;

import app.settings.SettingsFragment;
import kotlin.jvm.internal.Intrinsics;

/**
 * View lookups shared by the settings screen's listeners.
 */
public final class ViewLookups {

    private ViewLookups() {
    }

    /**
     * Finds the view innerId inside the settings view outerId (for example a row's check mark). It
     * throws with message, the text of the lookup, when the row has no such view.
     */
    public static View findNestedView(SettingsFragment owner, int outerId, int innerId, String message) {
        View view = owner.findCachedView(outerId).findViewById(innerId);
        Intrinsics.checkExpressionValueIsNotNull(view, message);
        return view;
    }
}
