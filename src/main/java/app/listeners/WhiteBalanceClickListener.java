/*
 * Click handler that applies one fixed white balance value to the camera2 manager, then posts a
 * task to the white balance seek bar. That task moves the bar to the value times 100 and puts auto
 * white balance mode on the request builder if one exists. It then resends the repeating request
 * so the camera picks up the change.
 */
package app.listeners;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.SeekBar;

import app.camera.CameraManager2;
import app.ui.ids.ViewIds;
import com.dorbevo.StreamingActivity;

public final class WhiteBalanceClickListener implements View.OnClickListener {
    public final CameraManager2 controller;
    public final float brightness;
    public final StreamingActivity activity;

    public WhiteBalanceClickListener(CameraManager2 cameraManager2, float f, StreamingActivity streamingActivity) {
        this.controller = cameraManager2;
        this.brightness = f;
        this.activity = streamingActivity;
    }

    @Override
    public final void onClick(View view) {
        // The float is truncated before use, so 3.8 becomes 3.
        this.controller.setWhiteBalance((int) this.brightness);
        ((SeekBar) this.activity.findCachedView(ViewIds.whiteBalanceSeekBar)).post(new Runnable() {
            @Override
            public final void run() {
                try {
                    SeekBar seekBar = (SeekBar) WhiteBalanceClickListener.this.activity.findCachedView(ViewIds.whiteBalanceSeekBar);
                    seekBar.setProgress((int) (WhiteBalanceClickListener.this.brightness * 100));
                    CaptureRequest.Builder builder = WhiteBalanceClickListener.this.controller.requestBuilder;
                    if (builder != null) {
                        // With no builder, the mode is skipped but the
                        // request is still sent again.
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    }
                    WhiteBalanceClickListener.this.controller.updateRepeatingRequest();
                } catch (Throwable thrown) {
                    // Any Throwable, checked or not, leaves run as the same object, unwrapped; the
                    // throw in front of rethrow only tells the compiler the catch block never
                    // falls through.
                    throw rethrow(thrown);
                }
            }

            // Passes any exception on without declaring it.
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to the erased type variable checks nothing at run time, and at the call
                // site T is inferred as RuntimeException, so run needs no throws clause.
                throw (T) thrown;
            }
        });
    }
}
