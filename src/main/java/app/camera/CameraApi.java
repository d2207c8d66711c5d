package app.camera;

import android.content.Context;
import android.hardware.Camera;

import com.valrevex.streaming.gl.SurfaceView;

/**
 * Contract for a camera that previews into a SurfaceView and supplies frames and rotation to a
 * stream.
 */
public interface CameraApi {
    void updateRotation(Context activity);

    // Used to set the SurfaceView we will interact with (to set/unset the callback, to know if it is ready...)
    void setSurface(SurfaceView surfaceView);

    void setPreviewListener(CameraController.PreviewListener previewListener);

    void setStreamListener(CameraController.StreamListener streamListener);

    void setVideoSettings(Config config);

    Config.Orientation getOrientation();

    void selectPreviewSize(Config config);

    /**
     * Returns false when the configured size is not a supported preview size.
     */
    boolean startPreview() throws RuntimeException;

    Camera getCamera();

    void stop();

    boolean toggleFlash();

    boolean isFlashAvailable();

    /**
     * Returns true when the selected camera now faces front.
     */
    Boolean switchCamera() throws RuntimeException;

    int getDisplayRotation();

    void startStream();

    boolean isFrontCamera();

    /** True for the camera2 implementation. */
    boolean isCamera2();

    /** Binds the camera to a context and selects the saved camera. */
    void initialize(Context context);

    boolean isOpened();

    Boolean isFlashOn();

    /** The preview frame rate range {min, max} in use, or null while no camera is open. */
    int[] getFpsRange();

    boolean isZoomSupported();

    interface ExposureControl {
        boolean isExposureSupported();

        int[] getExposureRange();

        void setExposure(int pos);

        int getExposureCompensation();
    }
}
