/*
 * Editor action handler for the settings text fields that reacts only to the keyboard's Done
 * action.
 */
package app.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import app.ui.ids.ViewIds;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final SettingsFragment owner;

    public EditorActionListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done removes focus from the main layout.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ((ConstraintLayout) owner.findCachedView(ViewIds.mainLayout)).clearFocus();
        }
        // Returning false leaves the action unconsumed, so the platform's default handling for it
        // still runs.
        return false;
    }
}
