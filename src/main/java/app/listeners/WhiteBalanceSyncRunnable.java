/*
 * Brings the white balance seek bar and the camera2 request back in line with a stored value. It
 * moves the bar to the value times 100, sets auto white balance mode on the request builder when
 * one exists, and resends the repeating request. It repeats the work of the task
 * WhiteBalanceClickListener posts, but without calling setWhiteBalance first.
 */
package app.listeners;

import android.hardware.camera2.CaptureRequest;
import android.widget.SeekBar;

import app.camera.CameraManager2;
import app.ui.ids.ViewIds;
import com.dorbevo.StreamingActivity;

public final class WhiteBalanceSyncRunnable implements Runnable {

    public final float brightness;
    public final CameraManager2 controller;
    public final StreamingActivity activity;

    public WhiteBalanceSyncRunnable(float f, CameraManager2 cameraManager2, StreamingActivity streamingActivity) {
        this.brightness = f;
        this.controller = cameraManager2;
        this.activity = streamingActivity;
    }

    @Override
    public final void run() {
        try {
            SeekBar seekBar = (SeekBar) this.activity.findCachedView(ViewIds.whiteBalanceSeekBar);
            // Truncated, so 0.47 gives progress 47.
            seekBar.setProgress((int) (this.brightness * 100));
            CaptureRequest.Builder builder = this.controller.requestBuilder;
            if (builder != null) {
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            }
            // Called even with no builder, so the repeating request is still resent.
            this.controller.updateRepeatingRequest();
        } catch (Throwable thrown) {
            // Any Throwable leaves run as the same object, not wrapped in another exception.
            throw rethrow(thrown);
        }
    }

    // Passes any exception on without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type variable checks nothing; T is inferred as RuntimeException
        // at the call, so run needs no throws clause.
        throw (T) thrown;
    }
}
