/*
 * Drives a device camera through the legacy android.hardware.Camera API for preview and streaming,
 * keeping the open camera, the chosen index, the video Config and the previewing and configured
 * flags in shared fields. startStream opens the camera on a helper thread and binds it to the
 * SurfaceView's holder or texture, then startPreview applies size, fps range, focus and rotation
 * and starts the preview; stop and releaseCamera undo this. Preview sizes come from the open
 * camera or, when that gives none, from the sizes shared by all camera2 devices. Rotation and
 * aspect changes are pushed to the SurfaceView and to a VideoStream listener.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valrevex.streaming.gl.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.stream.StreamSettings;
import rtsp.display.Size2;
import app.media.stream.errors.CameraException;
import app.media.stream.errors.InvalidSurfaceException;
import app.media.stream.view.SurfaceRefresher;

/**
 * startStream, stop, startPreview, openCamera, releaseCamera, setFlash and setSurface are
 * synchronized on the instance; switchCamera is not and relies on the synchronized calls it makes.
 */
public class CameraController implements CameraApi, CameraApi.ExposureControl, SurfaceView.Listener {

    public Context context;

    /**
     * Starts as a clone of Config.DEFAULT; setVideoSettings replaces it with a clone of the given
     * config.
     */
    public Config settings = Config.DEFAULT.clone();
    public SurfaceView surfaceView = null;
    /**
     * Kept so setSurface can remove it from the previous view's holder before registering a new
     * one.
     */
    public SurfaceHolder.Callback surfaceCallback = null;

    public Camera camera;
    /**
     * Camera index used by Camera.open and Camera.getCameraInfo, set by selectCamera.
     */
    public int cameraId = 0;
    /**
     * startStream sets it and stop clears it, as does the media-server-died error callback;
     * switchCamera restarts only when it is true and a camera is open.
     */
    public boolean streaming = true;
    /**
     * Desired torch state; openCamera applies it to a newly opened camera, so it may be set while
     * none is open.
     */
    public boolean flashOn = false;
    public boolean surfaceReady = false;
    /**
     * When true, releaseCamera calls reconnect before releasing; openCamera resets it.
     */
    public boolean cameraLocked = false;
    /**
     * startStream opens the camera and starts the preview only while this is false.
     */
    public boolean previewing = false;
    /**
     * Makes startPreview return at once; cleared when a camera is opened or setVideoSettings
     * receives a different config.
     */
    public boolean configured = false;
    /**
     * NV21 uses 12 bits per pixel, which is why setFrameCallback sizes each buffer as width *
     * height * 3 / 2, e.g. 1,382,400 bytes for 1280x720.
     */
    public int previewFormat = ImageFormat.NV21;
    /**
     * Last Surface.ROTATION_* value passed to applyRotation; startPreview and openCamera apply it
     * again to the open camera.
     */
    public int rotation = 0;

    /**
     * Set by applyRotation only while a camera is open, so it stays NONE until then.
     */
    public Config.Orientation orientation = Config.Orientation.NONE;

    public PreviewListener previewListener;
    public StreamListener streamListener;

    public Thread cameraThread;
    public boolean useTexture = false;
    /**
     * Degrees last passed to setDisplayOrientation; unchanged when applyRotation skips a result
     * because of the stream orientation.
     */
    public int displayRotation = 0;

    /**
     * Has no methods; every use in this class casts it to VideoStream, so a listener of any other
     * type fails with ClassCastException there.
     */
    public interface StreamListener {}

    /**
     * onPreviewStarted fires once openCamera has bound the preview target, or straight away in
     * setPreviewListener if already previewing; onPreviewStopped fires when releaseCamera releases
     * a camera.
     */
    public interface PreviewListener {
        void onPreviewStarted();
        void onPreviewStopped();
    }

    /**
     * cameraId first holds the saved facing value (front by default); selectCamera then replaces
     * it with the index of the first camera that has that facing.
     */
    @SuppressLint("InlinedApi")
    public CameraController(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        cameraId = prefs.getInt("KEY_SAVED_CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
        selectCamera(cameraId);
    }

    /**
     * A RuntimeException from the camera calls in applyRotation is only logged, and the surface
     * aspect ratio is refreshed either way.
     */
    @Override
    public void updateRotation(Context activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        try {
            applyRotation(rotation);
        } catch (RuntimeException e) {
            Log.d(TAG, "Failed to change orientation");
        }
        updateSurfaceAspect();
    }

    @Override
    public void selectPreviewSize(Config config) {
        // getPreviewSizes may block for a second when the first query finds no sizes.
        selectPreviewSize(config, getPreviewSizes());
    }

    /** Sets config to the best of the sizes (CameraManager2 shares it), or to its default size. */
    public static void selectPreviewSize(Config config, List<Size2> sizes) {
        // Config is normalised to landscape (width >= height) for the search and flipped back on
        // success; e.g. a portrait 720x1280 is searched as 1280x720.
        boolean portrait = config.width < config.height;
        int width = Math.max(config.width, config.height);
        int height = Math.min(config.width, config.height);

        // Ascending height order makes the first match the smallest size that covers the request;
        // the caller's list is sorted in place.
        Collections.sort(sizes, new Comparator<Size2>() {
            @Override
            public int compare(Size2 s1, Size2 s2) {
                return Integer.compare(s1.height, s2.height);
            }
        });
        for (Size2 s : sizes) {
            // Example for a 1280x720 request: 640x480 is too small, 960x720 fails the ratio test
            // (1.333 vs 1.778), 1280x720 matches and a portrait config becomes 720x1280.
            if (s.height < height || s.width < width) continue;
            if (!(Math.abs(((double) s.width / s.height) - ((double) width / height)) < 0.1)) continue;
            if (portrait) {
                config.width = s.height;
                config.height = s.width;
            } else {
                config.width = s.width;
                config.height = s.height;
            }
            return;
        }
        // Reached when the list is empty or no size both covers the request and has an aspect
        // ratio within 0.1.
        config.useDefaultSize();
    }

    /**
     * Requires an open camera, since it reads its parameters; returns false without touching the
     * camera when the configured size is not among the supported preview sizes.
     */
    @Override
    public synchronized boolean startPreview() throws RuntimeException {
        if (configured) {
            return true;
        }

        if (!getPreviewSizes().contains(new Size2(settings.width, settings.height))) {
            return false;
        }

        // The preview is stopped first because preview size and format cannot be changed while it
        // runs.
        if (this.previewing) {
            previewing = false;
            camera.stopPreview();
        }

        Camera.Parameters parameters = camera.getParameters();
        StreamSettings streamSettings = StreamSettings.getInstance();
        // This range follows the StreamSettings encoder framerate, while getFpsRange uses
        // settings.framerate.
        int[] fpsRange = Config.getFpsRange(streamSettings.encoder.framerate, parameters);
        updateSurfaceAspect();

        parameters.setPreviewFormat(previewFormat);
        parameters.setPreviewSize(settings.width, settings.height);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

        // Continuous-picture focus is preferred, auto focus is the fallback, and the camera
        // default is kept when neither is supported.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            camera.setParameters(parameters);
            applyRotation(rotation);
            camera.startPreview();
            previewing = true;
            configured = true;
        } catch (RuntimeException e) {
            releaseCamera();
            throw e;
        }

        return true;
    }

    /**
     * Stops camera streaming and frees ressources.
     */
    @Override
    public synchronized void stop() {
        // Clearing streaming first means a later switchCamera sees the stream as stopped and does
        // not restart it.
        streaming = false;
        releaseCamera();
        if (streamListener != null) ((VideoStream)streamListener).camera = null;
    }

    /**
     * Switch between the front facing and the back facing camera of the phone.
     * If the camera was streaming, the stream is restarted with the new camera.
     */
    @Override
    public Boolean switchCamera() throws RuntimeException {
        // Refuses to switch on a device with a single camera.
        if (Camera.getNumberOfCameras() == 1) throw new IllegalStateException("Phone only has one camera !");
        // Captured before stop clears the streaming flag, so the restart decision uses the state
        // from before the switch.
        boolean streaming = this.camera != null && this.streaming;
        // Asks for the other facing than the current camera's; selectCamera then replaces cameraId
        // with the matching camera index.
        selectCamera(isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        stop();
        // The new camera opens with the torch off, since openCamera applies flashOn.
        flashOn = false;
        if (streaming) {
            startStream();
        }

        // A running VideoStream gets a fresh frame listener bound to its surface view after the
        // camera has changed.
        if (streamListener != null && ((VideoStream) streamListener).streaming) {
            VideoStream stream = (VideoStream) streamListener;
            stream.surfaceView.setOnFrameListener(new FrameListener(stream));
        }

        // Returns the facing of the camera now selected, true for front.
        return isFrontCamera();
    }

    @Override
    public synchronized void startStream() throws CameraException, InvalidSurfaceException, RuntimeException {
        streaming = true;
        if (!previewing) {
            openCamera();
            startPreview();
        }

        if  (streamListener != null) {
            ((VideoStream) streamListener).camera = camera;
        }
    }

    /**
     * Does nothing when no camera is open, so onPreviewStopped fires at most once per opened
     * camera.
     */
    public synchronized void releaseCamera() {
        if (camera != null) {
            if (cameraLocked) {
                Log.d(TAG, "Locking camera");
                try {
                    // reconnect takes back the camera lock before release when cameraLocked says
                    // it was handed over.
                    camera.reconnect();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                cameraLocked = false;
            }
            camera.stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage(): "unknown error");
            }
            camera = null;
            cameraLocked = false;
            previewing = false;

            if (previewListener != null) previewListener.onPreviewStopped();
        }
    }

    /**
     * Requires surfaceView to be set. The ratio is height/width, inverted in the 90 and 270
     * rotations: 1280x720 gives 0.5625 at ROTATION_0 and 1.778 at ROTATION_90.
     */
    public final void updateSurfaceAspect() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        double aspect = (double) settings.height / settings.width;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            aspect = (double) settings.width / settings.height;
        }
        SurfaceView.AspectRatio aspectRatio = surfaceView.aspectRatio;
        // A refresh is posted to the view's handler only when the ratio actually changes, so
        // repeated calls are cheap.
        if (aspectRatio.value != aspect) {
            aspectRatio.value = aspect;
            surfaceView.handler.post(new SurfaceRefresher(surfaceView));
        }
    }

    /**
     * facing is a CameraInfo.CAMERA_FACING_* value; cameraId becomes the first camera with that
     * facing and the facing is saved, and it stays unchanged if none matches.
     */
    public void selectCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // The first camera with a matching facing wins; the preference stores the facing, not the
        // index.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
                        .edit().putInt("KEY_SAVED_CAMERA", facing).apply();

                break;
            }
        }
    }

    @Override
    public void clearPreviewCallback() {
        if (camera != null) camera.setPreviewCallbackWithBuffer(null);
    }

    @Override
    public void setZoom(double ratio) {
    }

    /**
     * Requires an open camera; parameter failures are printed and ignored, leaving the previous
     * compensation.
     */
    @Override
    public void setExposure(int pos) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            Log.d(TAG, "Prev exposure: " + parameters.getExposureCompensation());
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(true);
            }
            parameters.setExposureCompensation(pos);
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(false);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void setSurface(SurfaceView surfaceView) {
        Log.d(TAG, "Surface added !");
        SurfaceView previous = this.surfaceView;
        this.surfaceView = surfaceView;
        surfaceView.setListener(this);
        if (surfaceCallback != null && previous != null && previous.getHolder() != null) {
            previous.getHolder().removeCallback(surfaceCallback);
        }
        if (this.surfaceView.getHolder() != null) {
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "Surface Changed !");
                }
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceReady = true;
                    // A newly created surface restarts the stream: stop releases the camera and
                    // startStream reopens it bound to the new holder.
                    stop();
                    startStream();
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    surfaceReady = false;
                    Log.d(TAG, "Surface destroyed !");
                }
            };
            this.surfaceView.getHolder().addCallback(surfaceCallback);
            surfaceReady = true;
        }
    }

    @Override
    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
        // Notifies a listener set after the preview has started, so it still learns the current
        // state.
        if (previewing && previewListener != null) previewListener.onPreviewStarted();
    }

    @Override
    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    @Override
    public void setVideoSettings(Config config) {
        // A different config is copied in and marks the preview unconfigured, so the next
        // startPreview applies it; an identical config changes nothing.
        if (!this.settings.isSameAs(config)) {
            this.settings = config.clone();
            this.configured = false;
        }
    }

    /**
     * With no camera open only the flag is stored and openCamera applies it later; a null flash
     * mode means the camera has no flash and is reported as an error, and a failed update leaves
     * flashOn false.
     */
    public synchronized void setFlash(boolean flashOn) {
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            if (param.getFlashMode() == null) {
                throw new RuntimeException("Can't turn the flash on !");
            }
            param.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(param);
                this.flashOn = flashOn;
            } catch (RuntimeException e) {
                this.flashOn = false;
                throw new RuntimeException("Can't turn the flash on !");
            }
        } else {
            this.flashOn = flashOn;
        }
    }

    @Override
    public Config.Orientation getOrientation() {
        return orientation;
    }

    public void applyRotation(int newRotation) {
        // The rotation is recorded even with no camera open, so openCamera and startPreview can
        // apply it later.
        rotation = newRotation;
        if (camera == null) return;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (newRotation) {
            case Surface.ROTATION_0:
                orientation = Config.Orientation.PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = Config.Orientation.LANDSCAPE;
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                orientation = Config.Orientation.PORTRAIT;
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                orientation = Config.Orientation.LANDSCAPE;
                degrees = 270;
                break;
        }

        // Example: a front camera mounted at 270 with ROTATION_90 gives (270 + 90) % 360 = 0, then
        // (360 - 0) % 360 = 0; a back camera mounted at 90 with ROTATION_0 gives (90 - 0 + 360) %
        // 360 = 90.
        int result;
        boolean flip = false;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
            flip = true;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        Log.d(TAG, "Streaming orientation: " + settings.streamOrientation);
        // PORTRAIT applies only results of 0 or 180 and LANDSCAPE only 90 or 270; AUTO applies any
        // result, and other orientations change nothing beyond the orientation field.
        switch (settings.streamOrientation) {
            case PORTRAIT: {
                if  (result != 90 && result != 270) {
                    camera.setDisplayOrientation(result);
                    Camera.Parameters params = camera.getParameters();
                    params.setRotation(result);
                    camera.setParameters(params);
                    displayRotation = result;

                    if (streamListener != null) {
                        ((VideoStream)streamListener).setRotation(result, flip);
                    }
                }
                break;
            }
            case LANDSCAPE: {
                if (result != 0 && result != 180) {
                    camera.setDisplayOrientation(result);
                    Camera.Parameters params = camera.getParameters();
                    params.setRotation(result);
                    camera.setParameters(params);
                    displayRotation = result;

                    if  (streamListener != null) {
                        ((VideoStream) streamListener).setRotation(result, flip);
                    }
                }
                break;
            }
            case AUTO: {
                camera.setDisplayOrientation(result);
                Camera.Parameters params = camera.getParameters();
                params.setRotation(result);
                camera.setParameters(params);
                displayRotation = result;
                if (streamListener != null) {
                    ((VideoStream) streamListener).setRotation(result, flip);
                }
                break;
            }
        }
    }

    @Override
    public Camera getCamera() {
        return this.camera;
    }

    @Override
    public void setFrameCallback() {
        Camera.PreviewCallback callback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                SurfaceView.OnFrameListener frameListener = surfaceView.onFrameListener;
                if (frameListener != null) {
                    frameListener.onData(data);
                }
                CameraController.this.camera.addCallbackBuffer(data);
            }
        };


        for (int i = 0; i < 10; i++) {
            camera.addCallbackBuffer(new byte[settings.width * settings.height * 3 / 2]);
        }
        camera.setPreviewCallbackWithBuffer(callback);
    }

    @Override
    public synchronized boolean toggleFlash() {
        setFlash(!flashOn);
        return flashOn;
    }

    @Override
    public boolean isFlashAvailable() {
        return false;
    }

    @Override
    public int[] getExposureRange() {
        Camera.Parameters parameters = camera.getParameters();
        int[] ranges = {
                parameters.getMinExposureCompensation(),
                parameters.getMaxExposureCompensation()
        };
        return ranges;
    }

    @Override
    public int getDisplayRotation() {
        return displayRotation;
    }
    @Override
    public int getExposureCompensation() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getExposureCompensation();
    }

    @Override
    public boolean isCamera2() {
        return false;
    }

    /**
     * Binds the controller to a context and selects the saved camera again, as the constructor
     * does.
     */
    @Override
    public void initialize(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        cameraId = prefs.getInt("KEY_SAVED_CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
        selectCamera(cameraId);
    }

    @Override
    public boolean isOpened() {
        return camera != null;
    }

    @Override
    public Boolean isFlashOn() {
        return flashOn;
    }

    /**
     * The preview fps range (values x1000) chosen for the configured frame rate, or null while
     * no camera is open.
     */
    @Override
    public int[] getFpsRange() {
        if (camera == null) return null;
        return Config.getFpsRange(settings.framerate, camera.getParameters());
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }

    @Override
    public boolean isExposureSupported() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getMinExposureCompensation() != parameters.getMaxExposureCompensation();
    }

    @Override
    public boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Empty when no camera is open or its parameters cannot be read.
     */
    public List<Size2> queryCameraPreviewSizes() {
        ArrayList<Size2> sizes = new ArrayList<Size2>();
        if (camera != null) {
            try {
                List<Camera.Size> tmp = camera.getParameters().getSupportedPreviewSizes();
                for (Camera.Size s : tmp)
                    sizes.add(new Size2(s.width, s.height));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return sizes;
    }

    /**
     * Intersects the output sizes of every camera2 device, trying SurfaceTexture, then
     * YUV_420_888, then NV21; e.g. {1920x1080, 1280x720} and {1280x720, 640x480} give {1280x720}.
     */
    public List<Size2> queryCamera2Sizes() {
        List<Size2> result = new ArrayList<Size2>();
        boolean first = true;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String id : manager.getCameraIdList()) {
                List<Size2> tmp = new ArrayList<Size2>();
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera without a configuration map adds an empty list, which empties the
                // intersection.
                if (map != null) {
                    Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                    if (sizes == null) {
                        sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                        if (sizes == null) {
                            sizes = map.getOutputSizes(ImageFormat.NV21);
                            if (sizes == null) {
                                // When a camera lists none of the three formats, the sizes
                                // gathered so far are returned without looking at later cameras.
                                return result;
                            }
                        }
                    }
                    for (Size s : sizes) {
                        tmp.add(new Size2(s.getWidth(), s.getHeight()));
                    }
                }

                // Keep only the sizes supported by every camera
                if (first) {
                    result = tmp;
                    first = false;
                } else {
                    result.retainAll(tmp);
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private final static String TAG = "CameraManager";

    /**
     * Requires a set, ready surface with a holder; opens only when no camera is open, and clears
     * configured so the next startPreview sets parameters on the new camera.
     */
    public synchronized void openCamera() throws CameraException, InvalidSurfaceException, RuntimeException {
        Log.d(TAG, "surface ready:" + surfaceReady);
        if (this.surfaceView == null) throw new InvalidSurfaceException("Invalid surface !");
        if (this.surfaceView.getHolder() == null || !surfaceReady)
            throw new InvalidSurfaceException("Invalid surface !");

        if (camera == null) {
            openCameraOnThread();

            configured = false;
            cameraLocked = false;

            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    // A server-died error only clears streaming; the camera object is not released
                    // here.
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        Log.e(TAG, "Media server died !");
                        streaming = false;
                    } else {
                        Log.e(TAG, "Error unknown with the camera: " + error);
                    }
                }
            });

            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getFlashMode() != null) {
                    parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                }
                // The recording hint, flash mode and rotation are set before the preview target is
                // bound; any RuntimeException releases the camera and is rethrown.
                parameters.setRecordingHint(true);
                camera.setParameters(parameters);
                applyRotation(rotation);
                try {
                    if (useTexture) {
                        surfaceView.createTexture();
                        camera.setPreviewTexture(surfaceView.getSurfaceTexture());
                    } else {
                        camera.setPreviewDisplay(surfaceView.getHolder());
                    }
                } catch (IOException e) {
                    throw new InvalidSurfaceException("Invalid surface !");
                }
                if (previewListener != null)
                    previewListener.onPreviewStarted();
            } catch (RuntimeException e) {
                releaseCamera();
                throw e;
            }
        }
    }

    // Returns when camera is available
    public final void openCameraOnThread() throws RuntimeException {
        // A one-element array carries the open failure out of the thread, and the semaphore is
        // released in finally so the wait ends on success and on failure alike.
        final RuntimeException error[] = new RuntimeException[1];
        final Semaphore opened = new Semaphore(0);
        cameraThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    camera = Camera.open(cameraId);
                } catch (RuntimeException e) {
                    error[0] = e;
                } finally {
                    opened.release();
                }
            }
        });
        cameraThread.start();
        opened.acquireUninterruptibly();
        // An open failure is rethrown on the caller's thread as CameraException carrying the
        // original message.
        if (error[0] != null) throw new CameraException(error[0].getMessage());
    }

    /**
     * Retries once after a one-second sleep on the calling thread when no sizes are found; an
     * interrupt only prints its stack trace and the retry still runs.
     */
    public List<Size2> getPreviewSizes() {
        List<Size2> result = loadPreviewSizes();
        if (result.isEmpty()) {
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = loadPreviewSizes();
        }
        return result;
    }

    /**
     * Uses the open camera's preview sizes first and falls back to the camera2 intersection when
     * that list is empty or the query throws.
     */
    public List<Size2> loadPreviewSizes() {
        List<Size2> result = null;
        try {
            result = queryCameraPreviewSizes();
            if (result.isEmpty()) {
                result = queryCamera2Sizes();
            }
        } catch (RuntimeException ignore) {

            result = queryCamera2Sizes();
        }
        return result;
    }

}
