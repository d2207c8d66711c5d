package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valrevex.streaming.gl.SurfaceView;

import java.util.concurrent.Semaphore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Camera2-based implementation that renders the preview to a SurfaceView and, while image capture
 * is on, also to an ImageReader.
 */
public final class CameraManager2 implements CameraApi,
        CameraApi.ExposureControl, SurfaceView.Listener {

    public CameraDevice cameraDevice;
    public CameraController.PreviewListener frameListener;
    public CameraController.StreamListener stateListener;
    public CaptureRequest.Builder requestBuilder;
    public SurfaceView surfaceView;
    public int facing;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Config previewSize;

    public Config.Orientation previewInfo;
    public SurfaceHolder.Callback surfaceCallback;

    @Override
    public void initialize(Context context) {
       Intrinsics.checkParameterIsNotNull(context, "context");
       throw null;
    }

    @Override
    public boolean isOpened() {
        throw null;
    }

    @Override
    public Boolean isFlashOn() {
        throw null;
    }

    @Override
    public int[] getFpsRange() {
        throw null;
    }

    /**
     * Rebuilds the request builder from scratch. Every earlier builder setting, such as exposure
     * or white balance, is dropped.
     */
    public final void configureSession() {
        try {
            ImageReader imageReader = this.imageReader;
            if (imageReader != null) {
                CameraDevice cameraDevice = this.cameraDevice;
                // 3 is TEMPLATE_RECORD. It is used when frames also go to the ImageReader.
                this.requestBuilder = cameraDevice != null ? cameraDevice.createCaptureRequest(3) : null;
                CaptureRequest.Builder builder = this.requestBuilder;
                if (builder != null) {
                    SurfaceView surfaceView = this.surfaceView;
                    if (surfaceView == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
                    SurfaceHolder holder = surfaceView.getHolder();
                    Intrinsics.checkExpressionValueIsNotNull(holder, "mSurfaceView.holder");
                    builder.addTarget(holder.getSurface());
                }
                CaptureRequest.Builder builder2 = this.requestBuilder;
                // The reader is a second target, so each frame reaches both the view and the
                // reader.
                if (builder2 != null) builder2.addTarget(imageReader.getSurface());
                SurfaceView surfaceView2 = this.surfaceView;
                if (surfaceView2 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
                SurfaceHolder holder2 = surfaceView2.getHolder();
                Intrinsics.checkExpressionValueIsNotNull(holder2, "mSurfaceView.holder");
                h.d.a.d.b.k.j.b(new Surface[]{holder2.getSurface(), imageReader.getSurface()});
            } else {
                SurfaceView surfaceView3 = this.surfaceView;
                if (surfaceView3 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
                SurfaceHolder holder3 = surfaceView3.getHolder();
                Intrinsics.checkExpressionValueIsNotNull(holder3, "mSurfaceView.holder");
                Surface surface = holder3.getSurface();
                CameraDevice cameraDevice2 = this.cameraDevice;
                // 1 is TEMPLATE_PREVIEW, which targets only the view's surface.
                this.requestBuilder = cameraDevice2 != null ? cameraDevice2.createCaptureRequest(1) : null;
                CaptureRequest.Builder builder3 = this.requestBuilder;
                if (builder3 != null) {
                    builder3.addTarget(surface);
                }
                h.d.a.d.b.k.j.g(surface);
            }
            Looper mainLooper = Looper.getMainLooper();
            Intrinsics.checkExpressionValueIsNotNull(mainLooper, "Looper.getMainLooper()");
            // The holder is resized below only on the main thread.
            if (!mainLooper.isCurrentThread()) {
                new Semaphore(0);
                throw null;
            }
            SurfaceView surfaceView4 = this.surfaceView;
            if (surfaceView4 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
            SurfaceHolder holder4 = surfaceView4.getHolder();
            Config aCodecConfig = this.previewSize;
            // This pins the view's buffer to the preview size rather than the view's on-screen
            // size.
            holder4.setFixedSize(aCodecConfig.width, aCodecConfig.height);
            throw null;
        } catch (Throwable thrown) {
            // Rethrows without wrapping, including CameraAccessException, which this method does
            // not declare.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void stopImageCapture() {
        // Clearing the reader first makes configureSession take the preview-only branch.
        imageReader = null;
        configureSession();
        throw null;
    }

    @Override
    public void setZoom(double zoom) {

    }

    @Override
    public void setExposureCompensation(int exposure) {
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                // Stored in the builder, then pushed to the running session. Without a builder,
                // only the push is attempted.
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
            }
            updateRepeatingRequest();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public synchronized void setSurfaceView(SurfaceView view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Log.d("CameraManager", "Surface added !");
        this.surfaceView = view;
        view.setListener(this);
        // Removes the earlier callback from this view's holder, so setting the same view again
        // leaves exactly one callback registered.
        if (this.surfaceCallback != null) {
            SurfaceView surfaceView = this.surfaceView;
            if (surfaceView == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
            if (surfaceView != null) {
                SurfaceView surfaceView1 = this.surfaceView;
                if (surfaceView1 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
                if (surfaceView1 == null) Intrinsics.throwNpe();
                if (surfaceView1.getHolder() != null) {
                    SurfaceView surfaceView2 = this.surfaceView;
                    if (surfaceView2 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
                    if (surfaceView2 == null) Intrinsics.throwNpe();
                    surfaceView2.getHolder().removeCallback(this.surfaceCallback);
                }
            }
        }
        SurfaceView surfaceView3 = this.surfaceView;
        if (surfaceView3 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
        if (surfaceView3 == null) Intrinsics.throwNpe();
        // With no holder, no new callback is created and the previous one stays in the field.
        if (surfaceView3.getHolder() == null) {
            return;
        }
        this.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Intrinsics.checkParameterIsNotNull(holder, "holder");
                Config previewSize = CameraManager2.this.previewSize;
                holder.setFixedSize(previewSize.width, previewSize.height);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Intrinsics.checkParameterIsNotNull(holder, "holder");
                Log.d("CameraManager", "Surface Changed !");
                // Stops before reconfiguring, so a size change restarts the session against the
                // new surface.
                stop();
                if (captureSession != null) {
                    configureSession();
                    throw null;
                }
                throw null;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Intrinsics.checkParameterIsNotNull(holder, "holder");
                Log.d("CameraManager", "Surface destroyed !");
            }
        };
        SurfaceView surfaceView4 = surfaceView;
        if (surfaceView4 == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
        if (surfaceView4 == null) Intrinsics.throwNpe();
        surfaceView4.getHolder().addCallback(this.surfaceCallback);
    }

    @Override
    public void setPreviewListener(CameraController.PreviewListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void setStreamListener(CameraController.StreamListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setVideoSettings(Config config) {
        // previewSize must already be non-null here. The copy is replaced only when the settings
        // differ.
        if (!this.previewSize.isSame(config)) {
            if (config == null) Intrinsics.throwNpe();
            this.previewSize = config.clone();
        }
    }

    @Override
    public Config.Orientation getOrientation() {
        return this.previewInfo;
    }

    public final void setWhiteBalance(int whiteBalance) {
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                // 0 is CONTROL_AWB_MODE_OFF, which turns off automatic white balance.
                int mode = 0;
                builder.set(CaptureRequest.CONTROL_AWB_MODE, mode);
            }
            CaptureRequest.Builder builder2 = this.requestBuilder;
            if (builder2 != null) {
                // 0 is COLOR_CORRECTION_MODE_TRANSFORM_MATRIX, the mode that applies color
                // correction gains from the request.
                int mode = 0;
                builder2.set(CaptureRequest.COLOR_CORRECTION_MODE, mode);
            }
            if (this.requestBuilder != null) {
                CaptureRequest.Key<RggbChannelVector> channelVectorKey =
                        CaptureRequest.COLOR_CORRECTION_GAINS;
                throw null;
            }
            updateRepeatingRequest();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void selectPreviewSize(Config config) {

    }

    @Override
    public boolean isCamera2() {
        return true;
    }

    @Override
    public Camera getCamera() {
        return null;
    }

    @Override
    public void startPreview2() {
        Config aCodecConfig = this.previewSize;
        // YUV_420_888 with a maxImages of 30 lets up to 30 frames be held before the reader
        // stalls.
        this.imageReader = ImageReader.newInstance(
                aCodecConfig.width, aCodecConfig.height, ImageFormat.YUV_420_888, 30);
        ImageReader imageReader = this.imageReader;
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
        }
        configureSession();
        throw null;
    }

    @Override
    public synchronized void stop() {

    }

    @Override
    public boolean isExposureSupported() {
        return true;
    }

    @Override
    public int getRotation2() {
        return this.facing;
    }

    @Override
    public void startStream() throws CameraAccessException {
        // Redraw happens under the same lock as setSurfaceView, so it never sees a half-swapped
        // view.
        synchronized (this) {
            SurfaceView surfaceView = this.surfaceView;
            if (surfaceView == null) Intrinsics.throwUninitializedPropertyAccessException("mSurfaceView");
            if (surfaceView != null) surfaceView.invalidate();
        }
    }

    @Override
    public int getExposureCompensation2() {
        // Returns 0 when there is no builder or the key is unset.
        CaptureRequest.Builder builder = this.requestBuilder;
        if (builder != null) {
            Integer compensation = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (compensation != null) {
                return compensation;
            }
        }
        return 0;
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }

    public final void updateRepeatingRequest() throws CameraAccessException {
        // Without an open device nothing is changed, not even the builder.
        if (this.cameraDevice == null) return;
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                // 1 is CONTROL_MODE_AUTO. It is reapplied on every update.
                builder.set(CaptureRequest.CONTROL_MODE, 1);
            }
            CaptureRequest.Builder builder2 = this.requestBuilder;
            if (builder2 != null) {
                // 4 is CONTROL_AF_MODE_CONTINUOUS_PICTURE.
                builder2.set(CaptureRequest.CONTROL_AF_MODE, 4);
            }

            CameraCaptureSession captureSession = this.captureSession;
            // With no session, the builder keeps the new settings and they take effect at the next
            // setRepeatingRequest.
            if (captureSession == null) return;
            if (this.requestBuilder == null) Intrinsics.throwNpe();
            captureSession.setRepeatingRequest(this.requestBuilder.build(), null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure means the cast does nothing at run time. Callers write "throw sneakyThrow(x)" so
        // the compiler sees the branch end.
        throw (T) thrown;
    }
}
