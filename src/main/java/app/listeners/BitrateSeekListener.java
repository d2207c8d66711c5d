/*
 * Turns the bitrate seek bar position into a kbps label on screen and a bits-per-second bitrate on
 * the shared StreamSettings encoder, updating both on every progress change.
 */
package app.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import app.stream.StreamSettings;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class BitrateSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public BitrateSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Each step is 100 kbps, starting at 100: progress 0 gives 100, progress 19 gives 2000.
        int progressValue = 100 + progress * 100;
        TextView textView = (TextView) activity.findView(ViewIds.bitrateProgressTextView);
        textView.setText(String.valueOf(progressValue) + " kbps");
        StreamSettings videoResolution = StreamSettings.getInstance();

        // The label is in kbps but the encoder field takes bits per second, so 2000 kbps is stored
        // as 2000000.
        videoResolution.encoder.bitrate = progressValue * 1000;
    }

}
