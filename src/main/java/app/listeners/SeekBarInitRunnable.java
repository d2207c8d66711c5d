/*
 * Moves the keyframe seek bar to position 10; setProgress notifies the bar's change listener, so
 * its label and setting follow.
 */
package app.listeners;

import android.widget.SeekBar;

import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class SeekBarInitRunnable implements Runnable {

    public final MainActivity activity;

    public SeekBarInitRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SeekBar keyframeSeekBar = (SeekBar) activity.findView(ViewIds.keyframeSeekBar);
        keyframeSeekBar.setProgress(10);
    }
}
