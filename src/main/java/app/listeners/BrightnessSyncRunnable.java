/*
 * Moves the brightness seek bar to a stored fraction times 100, truncated, so 0.255 gives progress
 * 25; because it touches a view, it is meant to run on the UI thread, for example through
 * View.post.
 */
package app.listeners;

import android.widget.SeekBar;

import app.ui.ids.ViewIds;
import com.dorbevo.StreamingActivity;

public final class BrightnessSyncRunnable implements Runnable {

    public final float brightness;
    public final StreamingActivity activity;

    public BrightnessSyncRunnable(float f, StreamingActivity streamingActivity) {
        this.brightness = f;
        this.activity = streamingActivity;
    }

    @Override
    public final void run() {
        SeekBar seekBar = (SeekBar) this.activity.findCachedView(ViewIds.brightnessSeekBar);
        seekBar.setProgress((int) (this.brightness * 100));
    }
}
