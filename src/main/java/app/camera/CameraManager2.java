/*
 * Drives one camera through the camera2 API behind the CameraApi interface. initialize picks a
 * camera from the saved facing and copies the encoder size. startStream opens the camera on a
 * background thread, and deviceCallback.onOpened then builds a capture session through
 * configureSession, with an ImageReader when the view has a frame listener. The session's
 * onConfigured stores the session and starts the repeating request. Exposure, white balance and
 * flash edit the shared requestBuilder and send it again. Reader frames are converted to NV21 and
 * passed to the view's frame listener, and stop closes the session, device and reader.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valrevex.streaming.gl.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.stream.StreamSettings;
import rtsp.display.Size2;

public final class CameraManager2 implements CameraApi,
        CameraApi.ExposureControl, SurfaceView.Listener {

    /**
     * Non-null exactly while a camera is open: onOpened sets it, and stop, onDisconnected and
     * onError clear it. isOpened, createSession and updateRepeatingRequest test it.
     */
    public CameraDevice cameraDevice;
    public CameraController.PreviewListener previewListener;
    public CameraController.StreamListener streamListener;
    /**
     * Shared by every setting. configureSession replaces it with a new builder from a template, so
     * values set on the previous builder do not carry over, and a setter reaches the camera only
     * when updateRepeatingRequest sends the builder.
     */
    public CaptureRequest.Builder requestBuilder;
    public SurfaceView surfaceView;
    public int facing;
    public CameraCaptureSession captureSession;
    /**
     * Present only while frames are wanted; configureSession checks it to choose between the
     * record template with two targets and the preview template with one.
     */
    public ImageReader imageReader;
    /**
     * The size the view's surface is fixed to and the size the ImageReader uses. setVideoSettings
     * replaces it only with a clone of a config that differs.
     */
    public Config previewSize;

    /**
     * NONE until updateRotation first runs, which happens in onOpened.
     */
    public Config.Orientation orientation;
    public SurfaceHolder.Callback surfaceCallback;

    public Context context;
    public CameraManager cameraManager;
    // The camera2 id of the selected camera; facing is its LENS_FACING value.
    public String cameraId;
    // Camera callbacks and ImageReader frames are handled on this thread.
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    // Reused NV21 frame handed to the frame listener.
    public byte[] nv21;

    @Override
    public void initialize(Context context) {
       // This must run before any other call, because selectCamera, getCharacteristics and
       // startStream use context and cameraManager.
       this.context = context;
       this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
       // The saved value is a Camera1 facing, shared with CameraController; front by default.
       int saved = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
               .getInt("KEY_SAVED_CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
       // Converts to camera2 constants: only the Camera1 front value maps to front, so a saved
       // back value (0) or any other value selects back.
       selectCamera(saved == Camera.CameraInfo.CAMERA_FACING_FRONT
               ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
       // Takes a clone of the encoder settings instead of holding the shared settings object
       // itself.
       this.previewSize = StreamSettings.getInstance().encoder.clone();
       this.orientation = Config.Orientation.NONE;
    }

    @Override
    public boolean isOpened() {
        return cameraDevice != null;
    }

    @Override
    public Boolean isFlashOn() {
        // The flash counts as on only when the current request asks for torch mode; with no
        // request it reads as off.
        return requestBuilder != null
                && Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(requestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Override
    public int[] getFpsRange() {
        throw null;
    }

    /**
     * Rebuilds requestBuilder and the list of output surfaces, fixes the view's surface to
     * previewSize, then asks for a new session. With no open device, the builder becomes null and
     * createSession returns without doing anything.
     */
    public final void configureSession() {
        try {
            ImageReader imageReader = this.imageReader;
            List<Surface> targets;
            if (imageReader != null) {
                CameraDevice cameraDevice = this.cameraDevice;
                // Used when frames also go to the ImageReader.
                this.requestBuilder = cameraDevice != null ? cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) : null;
                CaptureRequest.Builder builder = this.requestBuilder;
                if (builder != null) {
                    SurfaceView surfaceView = this.surfaceView;
                    SurfaceHolder holder = surfaceView.getHolder();
                    builder.addTarget(holder.getSurface());
                }
                CaptureRequest.Builder builder2 = this.requestBuilder;
                if (builder2 != null) builder2.addTarget(imageReader.getSurface());
                SurfaceView surfaceView2 = this.surfaceView;
                SurfaceHolder holder2 = surfaceView2.getHolder();
                // A session's outputs must include every surface that its requests target, so both
                // surfaces are listed.
                targets = Arrays.asList(holder2.getSurface(), imageReader.getSurface());
            } else {
                SurfaceView surfaceView3 = this.surfaceView;
                SurfaceHolder holder3 = surfaceView3.getHolder();
                Surface surface = holder3.getSurface();
                CameraDevice cameraDevice2 = this.cameraDevice;
                // Targets only the view's surface.
                this.requestBuilder = cameraDevice2 != null ? cameraDevice2.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) : null;
                CaptureRequest.Builder builder3 = this.requestBuilder;
                if (builder3 != null) {
                    builder3.addTarget(surface);
                }
                targets = Collections.singletonList(surface);
            }
            // setFixedSize always runs on the main thread. From any other thread it is posted
            // there, and this thread waits on the semaphore until the resize has run, so the
            // session is requested only after the surface has its new size.
            Looper mainLooper = Looper.getMainLooper();
            if (!mainLooper.isCurrentThread()) {
                final Semaphore resized = new Semaphore(0);
                final Config size = this.previewSize;
                final SurfaceHolder holder = this.surfaceView.getHolder();
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        holder.setFixedSize(size.width, size.height);
                        resized.release();
                    }
                });
                // Waits, ignoring interrupts, for the single permit that the posted task releases.
                resized.acquireUninterruptibly();
                createSession(targets);
                return;
            }
            SurfaceView surfaceView4 = this.surfaceView;
            SurfaceHolder holder4 = surfaceView4.getHolder();
            Config aCodecConfig = this.previewSize;
            holder4.setFixedSize(aCodecConfig.width, aCodecConfig.height);
            createSession(targets);
        } catch (Throwable thrown) {
            // Checked exceptions such as CameraAccessException pass out unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void clearPreviewCallback() {
        // The reader is detached first so that configureSession builds a session for the view
        // only; the reader is closed after that session has been requested without it.
        ImageReader old = imageReader;
        imageReader = null;
        configureSession();
        if (old != null) old.close();
    }

    @Override
    public void setZoom(double zoom) {

    }

    @Override
    public void setExposure(int exposure) {
        // The value is in the camera's compensation steps, whose bounds getExposureRange reports.
        // With no request the value is dropped.
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
            }
            updateRepeatingRequest();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public synchronized void setSurface(SurfaceView view) {
        Log.d("CameraManager", "Surface added !");
        SurfaceView previous = this.surfaceView;
        this.surfaceView = view;
        view.setListener(this);
        // Removes the earlier callback from the earlier view's holder, so that holder no longer
        // calls this manager and setting the same view again leaves exactly one callback.
        if (this.surfaceCallback != null && previous != null && previous.getHolder() != null) {
            previous.getHolder().removeCallback(this.surfaceCallback);
        }
        if (view.getHolder() == null) {
            return;
        }
        // Each new view gets a new callback. When the surface is created, it is fixed to the
        // current previewSize.
        this.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Config previewSize = CameraManager2.this.previewSize;
                holder.setFixedSize(previewSize.width, previewSize.height);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("CameraManager", "Surface Changed !");
                // A size or format change closes the session, device and reader through stop.
                // After that, startStream reopens the camera, and onOpened configures a session
                // for the new surface.
                stop();
                if (captureSession != null) {
                    configureSession();
                    return;
                }
                startStream();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("CameraManager", "Surface destroyed !");
            }
        };
        view.getHolder().addCallback(this.surfaceCallback);
    }

    @Override
    public void setPreviewListener(CameraController.PreviewListener listener) {
        this.previewListener = listener;
    }

    @Override
    public void setStreamListener(CameraController.StreamListener listener) {
        this.streamListener = listener;
    }

    @Override
    public void setVideoSettings(Config config) {
        // An equal config keeps the current object. A new size takes effect at the next
        // configureSession or setFrameCallback.
        if (!this.previewSize.isSameAs(config)) {
            this.previewSize = config.clone();
        }
    }

    @Override
    public Config.Orientation getOrientation() {
        return this.orientation;
    }

    /**
     * Turns auto white balance off and supplies fixed gains computed from a colour temperature in
     * K. With no request, nothing is set and updateRepeatingRequest has nothing to send.
     */
    public final void setWhiteBalance(int whiteBalance) {
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            }
            CaptureRequest.Builder builder2 = this.requestBuilder;
            if (builder2 != null) {
                // The mode that applies color correction gains from the request.
                builder2.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }
            if (this.requestBuilder != null) {
                CaptureRequest.Key<RggbChannelVector> channelVectorKey =
                        CaptureRequest.COLOR_CORRECTION_GAINS;
                // For example, 3000 K gives gains of about 1, 1.41, 1.41 and 2.99 (red, both
                // greens, blue), so blue is lifted most under warm light.
                this.requestBuilder.set(channelVectorKey, temperatureToGains(whiteBalance));
            }
            updateRepeatingRequest();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void selectPreviewSize(Config config) {
        CameraController.selectPreviewSize(config, getPreviewSizes());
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
    public void setFrameCallback() {
        Config aCodecConfig = this.previewSize;
        ImageReader old = this.imageReader;
        // Holds up to 30 images at once. Its listener runs on the background thread, the same
        // thread as the camera callbacks.
        this.imageReader = ImageReader.newInstance(
                aCodecConfig.width, aCodecConfig.height, ImageFormat.YUV_420_888, 30);
        ImageReader imageReader = this.imageReader;
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(imageListener, getBackgroundHandler());
        }
        configureSession();
        // The session no longer writes to the earlier reader.
        if (old != null) old.close();
    }

    @Override
    public synchronized void stop() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        boolean opened = cameraDevice != null;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // As with CameraController, listeners hear of a stop only when a camera was closed.
        if (opened && previewListener != null) previewListener.onPreviewStopped();
        if (streamListener instanceof VideoStream) ((VideoStream) streamListener).camera = null;
    }

    @Override
    public boolean isExposureSupported() {
        return true;
    }

    @Override
    public int getDisplayRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns the same frame rotation that updateRotation computes, but changes no fields.
        return computeRotation(wm.getDefaultDisplay().getRotation());
    }

    @Override
    public void startStream() {
        synchronized (this) {
            // Opening is asynchronous: deviceCallback.onOpened continues with the session setup on
            // the background thread. A camera that is already open is left as it is.
            if (cameraDevice == null) {
                try {
                    cameraManager.openCamera(cameraId, deviceCallback, getBackgroundHandler());
                } catch (CameraAccessException e) {
                    throw sneakyThrow(e);
                }
            }
        }
        // Redraw happens under the same lock as setSurface, so it never sees a half-swapped
        // view.
        synchronized (this) {
            this.surfaceView.invalidate();
        }
    }

    @Override
    public int getExposureCompensation() {
        CaptureRequest.Builder builder = this.requestBuilder;
        if (builder != null) {
            // With no request, or no value set on it, the result is 0.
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

    /**
     * Returns quietly when there is no open device or no session. RuntimeExceptions, such as the
     * IllegalStateException a closed session throws, are printed instead of thrown, while
     * CameraAccessException passes to the caller.
     */
    public final void updateRepeatingRequest() throws CameraAccessException {
        if (this.cameraDevice == null) return;
        try {
            CaptureRequest.Builder builder = this.requestBuilder;
            if (builder != null) {
                // Reapplied on every update.
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }
            CaptureRequest.Builder builder2 = this.requestBuilder;
            if (builder2 != null) {
                builder2.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

            CameraCaptureSession captureSession = this.captureSession;
            if (captureSession == null) return;
            // Sends the whole builder, so the exposure, white balance, colour and flash values set
            // on it apply together. No capture callback is passed.
            captureSession.setRepeatingRequest(this.requestBuilder.build(), null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the capture session on the given targets. Without an open device nothing happens:
     * the session is configured when the device opens.
     */
    public final void createSession(List<Surface> targets) throws CameraAccessException {
        CameraDevice device = this.cameraDevice;
        if (device == null) return;
        device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // Stored before the request is started, because updateRepeatingRequest returns
                // early without a session. The preview listener is told afterwards.
                captureSession = session;
                try {
                    updateRepeatingRequest();
                } catch (CameraAccessException e) {
                    Log.e("CameraManager", "Failed to start the repeating request", e);
                }
                if (previewListener != null) previewListener.onPreviewStarted();
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // On failure, captureSession keeps its previous value and no listener is notified.
                Log.e("CameraManager", "Capture session configuration failed");
            }
        }, getBackgroundHandler());
    }

    /**
     * Its callbacks run on the background handler that startStream passes to openCamera.
     */
    public final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            cameraDevice = device;
            // The stream listener receives the frame rotation before any session is set up.
            updateRotation(context);
            // A stream that takes frames keeps getting them from the newly opened camera; a
            // reader made before the camera opened is used as it is.
            if (imageReader == null && surfaceView != null && surfaceView.onFrameListener != null) {
                setFrameCallback();
            } else {
                configureSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            Log.d("CameraManager", "Camera disconnected");
            device.close();
            // Cleared only when it is the current device, so a late callback for an older camera
            // does not drop a newer one.
            if (cameraDevice == device) cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            Log.e("CameraManager", "Camera error: " + error);
            device.close();
            if (cameraDevice == device) cameraDevice = null;
        }
    };

    /**
     * Turns each YUV_420_888 image into NV21 and hands it to the view's frame listener.
     */
    public final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage discards older queued frames, so a slow listener always gets the
            // newest frame; with no frame pending it returns null.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            try {
                SurfaceView view = surfaceView;
                SurfaceView.OnFrameListener listener = view != null ? view.onFrameListener : null;
                if (listener != null) {
                    // The same nv21 array is reused for every frame of one size, so the listener's
                    // data is overwritten by the next frame.
                    listener.onData(toNv21(image));
                }
            } finally {
                // Closing hands the buffer back to the reader; once 30 images are held unclosed,
                // the reader cannot acquire more.
                image.close();
            }
        }
    };

    /**
     * Copies the Y plane, then interleaves V and U (NV21 order), honouring row and pixel strides.
     */
    public final byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        // NV21 holds the Y plane followed by half as many interleaved chroma bytes: for 640x480
        // that is 307200 + 153600 = 460800 bytes. The array is reallocated only when this length
        // changes.
        if (nv21 == null || nv21.length != ySize * 3 / 2) {
            nv21 = new byte[ySize * 3 / 2];
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Indexing by row stride and pixel stride skips padding: with a 640-wide image and
                // a 704-byte row stride, each row skips 64 bytes.
                nv21[row * width + col] = y.get(row * yRowStride + col * yPixelStride);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        int out = ySize;
        // Chroma is subsampled by two in each direction, so the loops cover width/2 by height/2
        // samples and write V before U for each one.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[out++] = v.get(row * vRowStride + col * vPixelStride);
                nv21[out++] = u.get(row * uRowStride + col * uPixelStride);
            }
        }
        return nv21;
    }

    /**
     * Created on first use and then kept; synchronized so that concurrent first callers share one
     * thread and one handler.
     */
    public final synchronized Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return backgroundHandler;
    }

    public final CameraCharacteristics getCharacteristics() {
        try {
            return cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Selects the first camera with that LENS_FACING and saves it (as a Camera1 facing, the form
     * CameraController saves). With no camera of that facing the selection is unchanged, or, when
     * none is selected yet, the first camera is taken.
     */
    public final void selectCamera(int lensFacing) {
        try {
            // Ids are checked in the order getCameraIdList returns them, and the first match wins.
            String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                Integer f = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == lensFacing) {
                    cameraId = id;
                    facing = lensFacing;
                    // initialize reads this same key, so the choice survives a restart.
                    context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                            .putInt("KEY_SAVED_CAMERA", lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)
                            .apply();
                    return;
                }
            }
            if (cameraId == null && ids.length > 0) {
                cameraId = ids[0];
                Integer f = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is treated as back.
                facing = f != null ? f : CameraCharacteristics.LENS_FACING_BACK;
            }
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The selected camera's output sizes for a SurfaceHolder.
     */
    public final List<Size2> getPreviewSizes() {
        List<Size2> result = new ArrayList<Size2>();
        // Returns an empty list when the camera has no configuration map or no sizes for
        // SurfaceHolder.
        StreamConfigurationMap map = getCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
            if (sizes != null) {
                for (Size s : sizes) {
                    result.add(new Size2(s.getWidth(), s.getHeight()));
                }
            }
        }
        return result;
    }

    /**
     * Rotation of the frames for a display rotation (Surface.ROTATION_*), with the formula
     * CameraController uses: mirrored for the front camera.
     */
    public final int computeRotation(int displayRotation) {
        Integer sensor = getCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation counts as 0.
        int orientation = sensor != null ? sensor : 0;
        // ROTATION_0..ROTATION_270 are 0..3.
        int degrees = displayRotation * 90;
        int result;
        // For example, a front camera with sensor 270 at ROTATION_0 gives (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90. A back camera with sensor 90 at ROTATION_90 gives (90 - 90
        // + 360) % 360 = 0.
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            result = (orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (orientation - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void updateRotation(Context activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // ROTATION_0 and ROTATION_180 both count as portrait.
        orientation = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT;
        int result = computeRotation(rotation);
        // The rotation and the front flag go to the stream listener, which is cast to VideoStream.
        if (streamListener != null) {
            ((VideoStream) streamListener).setRotation(result, isFrontCamera());
        }
    }

    @Override
    public boolean startPreview() {
        // Reconfigures with the current surfaces. Without an open device no session is created,
        // and the method still returns true.
        configureSession();
        return true;
    }

    @Override
    public synchronized boolean toggleFlash() {
        // As CameraController.setFlash: a camera without flash throws and its flash stays off.
        if (!isFlashAvailable()) throw new RuntimeException("Can't turn the flash on !");
        // The new state is derived from the request. With no request, on becomes true but nothing
        // is set, so the method returns false.
        boolean on = !isFlashOn();
        CaptureRequest.Builder builder = this.requestBuilder;
        if (builder != null) {
            builder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        }
        try {
            updateRepeatingRequest();
        } catch (CameraAccessException e) {
            throw sneakyThrow(e);
        }
        // Reports the mode that was requested, not a state the camera has confirmed.
        return isFlashOn();
    }

    @Override
    public boolean isFlashAvailable() {
        // A camera that reports no value counts as having no flash.
        return Boolean.TRUE.equals(getCharacteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    /**
     * Selects the camera of the other facing, saves it and restarts on it. Returns true when the
     * camera now faces front.
     */
    @Override
    public Boolean switchCamera() {
        // When no camera has the other facing, selectCamera keeps the current one, so the same
        // camera restarts and the result does not change.
        selectCamera(facing == CameraCharacteristics.LENS_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        // The old device is closed before startStream opens the newly selected id.
        stop();
        startStream();
        return isFrontCamera();
    }

    @Override
    public boolean isFrontCamera() {
        return facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public int[] getExposureRange() {
        Range<Integer> range = getCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // A camera that reports no range gives {0, 0}.
        if (range == null) return new int[]{0, 0};
        return new int[]{range.getLower(), range.getUpper()};
    }

    // Representative wavelengths (m) of the red, green and blue channels, and the second
    // radiation constant hc/k (m*K) of Planck's law.
    private static final double RED_WAVELENGTH = 610e-9;
    private static final double GREEN_WAVELENGTH = 550e-9;
    private static final double BLUE_WAVELENGTH = 465e-9;
    private static final double C2 = 1.4388e-2;

    // Relative spectral radiance of a black body (Planck's law without its constant factor).
    private static double radiance(double wavelength, double kelvin) {
        // Only ratios of this value are used, so the dropped constant cancels out.
        return 1.0 / (Math.pow(wavelength, 5) * (Math.exp(C2 / (wavelength * kelvin)) - 1.0));
    }

    /**
     * White balance gains for light of a colour temperature in K (1000..20000): each channel is
     * scaled so that a white surface under that light gives equal red, green and blue; the
     * smallest gain is 1.
     */
    public static RggbChannelVector temperatureToGains(int kelvin) {
        double green = radiance(GREEN_WAVELENGTH, kelvin);
        double red = green / radiance(RED_WAVELENGTH, kelvin);
        double blue = green / radiance(BLUE_WAVELENGTH, kelvin);
        // min is capped at 1, so no gain falls below 1. At 3000 K, red is about 0.71 and blue
        // about 2.13 relative to green, so min is red's 0.71. When green is brightest, near 5300 K
        // where the peak falls close to 550 nm, both ratios exceed 1 and the green gains are the
        // ones equal to 1.
        double min = Math.min(1.0, Math.min(red, blue));
        return new RggbChannelVector((float) (red / min), (float) (1.0 / min), (float) (1.0 / min), (float) (blue / min));
    }

    /**
     * The colour temperature (1000..20000 K) whose gains temperatureToGains gives, read from the
     * ratio of red to blue gain, which rises with the temperature.
     */
    public static int getWhiteBalance(RggbChannelVector gains) {
        // In the gains above, red divided by blue equals radiance(blue)/radiance(red), so the
        // normalising min cancels and only this ratio is needed. Gains from 3000 K give about
        // 0.33.
        double ratio = (double) gains.getRed() / gains.getBlue();
        double low = 1000;
        double high = 20000;
        // Sixty halvings shrink the 19000 K interval far below 1 K. A ratio beyond the range ends
        // at 1000 or 20000.
        for (int i = 0; i < 60; i++) {
            double mid = (low + high) / 2;
            double midRatio = radiance(BLUE_WAVELENGTH, mid) / radiance(RED_WAVELENGTH, mid);
            if (midRatio < ratio) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (int) Math.round((low + high) / 2);
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the unchecked cast lets the
        // original exception propagate. The return type only lets callers write throw.
        throw (T) thrown;
    }
}
