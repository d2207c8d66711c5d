/*
 * Turns the white balance seek bar's position into a value between the limits in levels and logs
 * it. The value is then applied through the camera2 manager, except when the bar sits exactly at
 * the stored value's own position.
 */
package app.listeners;

import android.util.Log;
import android.widget.SeekBar;

import app.camera.CameraManager2;
import com.dorbevo.StreamingActivity;

public final class WhiteBalanceSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int[] levels;
    public final float brightness;
    public final CameraManager2 controller;
    public final StreamingActivity activity;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public WhiteBalanceSeekListener(int[] iArr, float f, CameraManager2 cameraManager2, StreamingActivity streamingActivity) {
        this.levels = iArr;
        this.brightness = f;
        this.controller = cameraManager2;
        this.activity = streamingActivity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the 0..100 progress onto the range from levels[0] to levels[1].
        float min = Math.min(((float) levels[0]) + (((float) progress) * (((float) (Math.abs(levels[1]) + Math.abs(levels[0]))) / 100.0f)), (float) levels[1]);
        Log.d(activity.tag, "white balance " + min);
        // Only the one progress equal to the stored value times 100, truncated, is skipped; with
        // 0.5 stored, progress 50 only logs. WhiteBalanceClickListener and
        // WhiteBalanceSyncRunnable move the bar to this same position for the same value.
        if (((int) (brightness * 100)) != progress) {
            // Same mapping as the brightness bar: with levels {2000, 8000} the span is 10000, so
            // progress 50 gives 2000 + 5000 = 7000 and anything from 60 up is held at 8000.
            controller.setWhiteBalance((int) min);
        }
    }
}
