/*
 * Turns the frame refresh seek bar position into an interval shown as a frame count and stored on
 * the shared StreamSettings encoder.
 */
package app.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import app.stream.StreamSettings;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

public final class FrameRefreshSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final MainActivity activity;

    public FrameRefreshSeekListener(MainActivity activity) {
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
        // Always odd: progress 0 gives -1, 1 gives 1, 5 gives 9. The value is stored as is with no
        // range check, so -1 reaches the encoder at the bottom of the bar.
        int progressValue = progress * 2 - 1;
        TextView refreshtextView = (TextView) activity.findView(ViewIds.frameRefreshProgressTextView);
        refreshtextView.setText(String.valueOf(progressValue) + " frames");
        StreamSettings videoResolution = StreamSettings.getInstance();
        videoResolution.encoder.frameRefreshInterval = progressValue;
    }
}
