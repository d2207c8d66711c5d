/*
 * Switches the settings screen to manual encoder choice. It flips the check marks and moves the
 * bitrate seek bar to match the current encoder bitrate. It then shows the manual details and
 * clears the automatic flag in both the saved settings and the live config, before the fragment
 * refreshes its checks.
 */
package app.settings;

import android.view.View;
import android.widget.SeekBar;

import app.stream.StreamSettings;
import app.camera.Config;
import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import com.ralnezo.webcam.R;

public final class EncoderManualClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    /**
     * Shows the manual check mark and hides the automatic one.
     */
    @Override
    public final void onClick(View view) {
        owner.findCachedView(ViewIds.encoderAutomatic).findViewById(R.id.itemAccesory).setVisibility(View.GONE);
        owner.findCachedView(ViewIds.encoderManual).findViewById(R.id.itemAccesory).setVisibility(View.VISIBLE);
        StreamSettings instance = StreamSettings.getInstance();
        Config config = instance.encoder;
        // The /1000 is integer division and the factor is about 1/9900, so 100 kbps maps to 0 and
        // 10000 kbps to about 1; 2000000 bps gives (2000 - 100) / 9900 = 0.19, progress 19, which
        // BitrateSeekListener turns back into 2000 kbps.
        final float f = (config.bitrate / 1000 - 100.0f) * 0.000101010104f;
        ((SeekBar) owner.findCachedView(ViewIds.bitrateSeekBar)).post(new Runnable() {
            @Override
            public final void run() {
                ((SeekBar) EncoderManualClickListener.this.owner.findCachedView(ViewIds.bitrateSeekBar)).setProgress((int) (f * 100));
            }
        });
        // The post above only queues the progress change; it runs after this method returns.
        View findCachedView = owner.findCachedView(ViewIds.encoderManualDetails);
        findCachedView.setVisibility(View.VISIBLE);
        AppSettings.instance.setAutomaticEncoder(false);
        StreamSettings instance2 = StreamSettings.getInstance();
        Config config2 = instance2.encoder;
        config2.automaticEncoder = false;
        SettingsFragment.updateEncoderChecks(owner);
    }

    public EncoderManualClickListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }
}
