/*
 * Moves the bitrate seek bar to a fraction times 100, truncated; 0.19 gives progress 19, which
 * BitrateSeekListener reads as 2000 kbps.
 */
package app.settings;

import android.widget.SeekBar;

import app.ui.ids.ViewIds;

public final class BitrateSyncRunnable implements Runnable {
    public final SettingsFragment owner;
    public final float fraction;

    @Override
    public final void run() {
        ((SeekBar) owner.findCachedView(ViewIds.bitrateSeekBar)).setProgress((int) (fraction * 100));
    }

    public BitrateSyncRunnable(SettingsFragment settingsFragment, float fraction) {
        this.owner = settingsFragment;
        this.fraction = fraction;
    }
}
