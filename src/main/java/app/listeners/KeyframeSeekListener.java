/*
 * Turns the keyframe seek bar position into an interval in seconds, shown on screen and stored on
 * the shared StreamSettings encoder.
 */
package app.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import app.stream.StreamSettings;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class KeyframeSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public KeyframeSeekListener(MainActivity activity) {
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
        // The cast truncates toward zero: progress 0 gives -1, 1 gives 0 (from -0.45), and 10
        // gives 4 (from 4.5), the position SeekBarInitRunnable sets.
        int progressValue = (int) (progress * 0.55 + -1);
        TextView textView = (TextView) activity.findView(ViewIds.keyframeProgressTextView);

        textView.setText(progressValue + " sec");
        StreamSettings videoResolution = StreamSettings.getInstance();
        videoResolution.encoder.keyframeInterval = progressValue;
    }

}
