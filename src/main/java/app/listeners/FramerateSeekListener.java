/*
 * Maps the frame rate seek bar onto one of three frame rates, shows it in fps and stores it on the
 * shared StreamSettings encoder.
 */
package app.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import app.stream.StreamSettings;
import app.camera.Config;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class FramerateSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public FramerateSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The cast truncates: progress 0 gives 15, 40 gives 21, 100 gives 30.
        int progressValue = (int) (progress * 0.15 + 15);

        // Snaps the value to 15, 20 or 30 fps
        if (18 <= progressValue && 25 >= progressValue) progressValue = 20;
        // 18 was already turned into 20 by the check above, so only 15 to 17 land here.
        if (15 <= progressValue && 18 >= progressValue) progressValue = 15;
        // 25 was already taken by the first check, so only 26 to 30 snap to 30; a value above 30
        // would pass through unchanged.
        if (25 <= progressValue && 30 >= progressValue) progressValue = 30;
        TextView textView = (TextView) activity.findView(ViewIds.framerateProgressTextView);
        textView.setText(String.valueOf(progressValue) + " fps");
        StreamSettings videoResolution = StreamSettings.getInstance();
        Config videoQuality = videoResolution.encoder;
        videoQuality.framerate = progressValue;
    }
}
