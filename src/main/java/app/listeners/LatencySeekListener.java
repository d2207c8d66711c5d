/*
 * Turns the latency seek bar position into a latency value, shown on screen and stored on the
 * shared StreamSettings encoder.
 */
package app.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import app.stream.StreamSettings;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class LatencySeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public LatencySeekListener(MainActivity activity) {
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
        // Progress 0 gives -1 and each step adds one; the label shows the bare number with no
        // unit.
        int progressValue = progress * 1 - 1;
        TextView latencytextView = (TextView) activity.findView(ViewIds.latencyProgressTextView);
        latencytextView.setText(String.valueOf(progressValue));
        StreamSettings videoResolution = StreamSettings.getInstance();
        videoResolution.encoder.latency = progressValue;
    }
}
