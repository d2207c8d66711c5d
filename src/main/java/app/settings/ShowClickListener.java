/*
 * On click, tells the fragment's feedback listener, if one is set, that feedback is turned on;
 * with no listener the click does nothing.
 */
package app.settings;

import android.view.View;

public final class ShowClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    public ShowClickListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        SettingsFragment.FeedbackListener feedbackListener = owner.feedbackListener;
        if (feedbackListener != null) {
            feedbackListener.onFeedbackEnabledChanged(true);
        }
    }
}
