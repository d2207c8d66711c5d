/*
 * Switches the settings screen to automatic encoder choice. It flips the check marks, hides the
 * manual details, stores a bitrate of 0 and runs EncoderSelector. It then sets the automatic flag
 * in both the saved settings and the live StreamSettings config and resets the saved video encoder
 * to the default. Finally it lets the fragment refresh its checks.
 */
package app.settings;

import android.view.View;

import app.stream.StreamSettings;
import app.camera.Config;
import app.discovery.EncoderSelector;
import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import com.ralnezo.webcam.R;

public final class EncoderAutoClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    /**
     * Shows the automatic check mark and hides the manual one.
     */
    @Override
    public final void onClick(View view) {
        owner.findCachedView(ViewIds.encoderAutomatic).findViewById(R.id.itemAccesory).setVisibility(View.VISIBLE);
        owner.findCachedView(ViewIds.encoderManual).findViewById(R.id.itemAccesory).setVisibility(View.GONE);
        View findCachedView = owner.findCachedView(ViewIds.encoderManualDetails);
        findCachedView.setVisibility(View.GONE);
        EncoderSelector encoderSelector = new EncoderSelector();
        // Zeroed before selectEncoder runs, and the automatic flag is only set after it.
        AppSettings.instance.setBitrate(0);
        encoderSelector.selectEncoder();
        AppSettings.instance.setAutomaticEncoder(true);
        StreamSettings instance = StreamSettings.getInstance();
        // Set alongside AppSettings so the running config and the saved settings agree.
        Config config = instance.encoder;
        config.automaticEncoder = true;
        AppSettings.instance.setVideoEncoder(AppSettings.defaultVideoEncoder);
        // Called last, after every setting above has been written.
        SettingsFragment.updateEncoderChecks(owner);
    }

    public EncoderAutoClickListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }
}
