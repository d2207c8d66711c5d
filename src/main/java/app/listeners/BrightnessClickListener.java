/*
 * Click handler that applies one fixed brightness value. It passes the value, truncated to int, to
 * the exposure control, then posts a task to the brightness seek bar that moves its thumb to the
 * same value times 100. Posting puts the progress change on the bar's message queue, so it runs on
 * the UI thread after the click handling finishes.
 */
package app.listeners;

import android.view.View;
import android.widget.SeekBar;

import app.camera.CameraApi.ExposureControl;
import app.ui.ids.ViewIds;
import com.dorbevo.StreamingActivity;

public final class BrightnessClickListener implements View.OnClickListener {
    public final ExposureControl controller;
    public final float brightness;
    public final StreamingActivity activity;

    public BrightnessClickListener(ExposureControl exposureControl, float f, StreamingActivity streamingActivity) {
        this.controller = exposureControl;
        this.brightness = f;
        this.activity = streamingActivity;
    }

    @Override
    public final void onClick(View view) {
        this.controller.setExposure((int) this.brightness);
        ((SeekBar) this.activity.findCachedView(ViewIds.brightnessSeekBar)).post(new Runnable() {
            @Override
            public final void run() {
                SeekBar seekBar = (SeekBar) BrightnessClickListener.this.activity.findCachedView(ViewIds.brightnessSeekBar);
                // Truncated, so a stored 0.37 gives progress 37.
                seekBar.setProgress((int) (BrightnessClickListener.this.brightness * 100));
            }
        });
    }
}
