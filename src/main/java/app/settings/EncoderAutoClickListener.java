package app.settings;

import android.view.View;
import android.widget.ImageView;

import app.base.views.helpers.ViewLookups;
import app.stream.StreamSettings;
import app.camera.Config;
import app.discovery.EncoderSelector;
import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import com.ralnezo.webcam.R;

public final class EncoderAutoClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    /**
     * Shows the automatic check mark and hides the manual one (0 is VISIBLE, 8 is GONE).
     */
    @Override
    public final void onClick(View view) {
        ((ImageView) ViewLookups.findNestedView(owner, ViewIds.encoderAutomatic, R.id.itemAccesory, "encoderAutomatic.findVie\u2026eView>(R.id.itemAccesory)")).setVisibility(0);
        ((ImageView) ViewLookups.findNestedView(owner, ViewIds.encoderManual, R.id.itemAccesory, "encoderManual.findViewBy\u2026eView>(R.id.itemAccesory)")).setVisibility(8);
        View findCachedView = owner.findCachedView(ViewIds.encoderManualDetails);
        findCachedView.setVisibility(8);
        EncoderSelector encoderSelector = new EncoderSelector();
        // Order: the stored bitrate is set to 0, then the encoder is selected, then the automatic
        // flag is saved.
        AppSettings.instance.setBitrate(0);
        encoderSelector.selectEncoder();
        AppSettings.instance.setAutomaticEncoder(true);
        StreamSettings instance = StreamSettings.getInstance();
        Config config = instance.encoder;
        config.automaticEncoder = true;
        // In automatic mode the video encoder goes back to the default name.
        AppSettings.instance.setVideoEncoder(AppSettings.defaultVideoEncoder);
        // Runs last, after the saved setting and StreamSettings both hold automatic = true.
        SettingsFragment.updateEncoderChecks(owner);
    }

    public EncoderAutoClickListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }
}
