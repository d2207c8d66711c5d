/*
 * Turns the brightness seek bar's position into an exposure value between two limits held in
 * levels, logs it and hands it to the exposure control. Android also calls onProgressChanged for
 * programmatic setProgress calls, and fromUser is ignored, so those set exposure too.
 */
package app.listeners;

import android.util.Log;
import android.widget.SeekBar;

import app.camera.CameraApi.ExposureControl;
import com.dorbevo.StreamingActivity;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int[] levels;
    public final ExposureControl controller;
    public final StreamingActivity activity;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the 0..100 progress onto the range from levels[0] to levels[1].
        float min = Math.min(((float) levels[0]) + (((float) progress) * (((float) (Math.abs(levels[1]) + Math.abs(levels[0]))) / 100.0f)), (float) levels[1]);
        Log.d(activity.tag, "brightnesss " + min);
        // The span is |levels[1]| + |levels[0]|, which equals the real width only when levels[0]
        // <= 0 <= levels[1]; with {-4, 4}, progress 50 gives -4 + 50 * 0.08 = 0 and progress 100
        // gives 4, Math.min keeps the result at or below levels[1], and the int cast truncates
        // toward zero, so -3.5 becomes -3.
        controller.setExposure((int) min);
    }

    public BrightnessSeekListener(int[] iArr, ExposureControl exposureControl, StreamingActivity streamingActivity) {
        this.levels = iArr;
        this.controller = exposureControl;
        this.activity = streamingActivity;
    }
}
