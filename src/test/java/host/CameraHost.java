/*
 * Sets up two cameras for Robolectric, reachable through android.hardware.Camera and camera2, and
 * produces preview frames for them. install clears earlier state and registers each camera's
 * CameraInfo and Parameters through addCamera. It then adds camera2 characteristics built by
 * characteristics and streamConfigurationMap. HostCamera, the Camera shadow, keeps the opened
 * cameras in a shared list, along with each one's callback mode and buffer queue. FramePump's
 * daemon thread walks that list at a fixed rate and calls deliverFrame, which fills an NV21 buffer
 * from Yuv's test pattern and calls the callback. HostImage and HostCameraDevice cover the camera2
 * side: ImageReader planes and white-balance gains in request templates, which install clears.
 */
package host;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Rational;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's cameras: a back camera (id 0, sensor 90 degrees, flash) and a front camera (id 1,
 * sensor 270 degrees) for android.hardware.Camera (Robolectric's ShadowCamera) and for camera2
 * (ShadowCameraManager), and a {@link FramePump} that feeds generated NV21 frames (a moving test
 * pattern at the configured preview size) to each previewing camera's preview callback.
 *
 * <p>Call {@link #install()} in each test. Frames need the shadow {@link HostCamera}: add
 * {@code @Config(shadows = CameraHost.HostCamera.class)} to the test class.
 */
public final class CameraHost {
    private CameraHost() {}

    /**
     * The same numbers serve as Camera1 ids and, as the strings "0" and "1", as camera2 ids.
     */
    public static final int BACK = 0, FRONT = 1;
    /** Preview sizes both cameras offer. */
    public static final String PREVIEW_SIZES = "1280x720,640x480,640x360";
    /**
     * Camera1 writes frame rates in thousandths of a frame per second; these are the same 15-15,
     * 15-30 and 30-30 ranges that characteristics gives camera2.
     */
    public static final String FPS_RANGES = "(15000,15000),(15000,30000),(30000,30000)";
    public static final int MIN_EXPOSURE = -12, MAX_EXPOSURE = 12;
    public static final String WHITE_BALANCE = "auto,incandescent,fluorescent,daylight,cloudy-daylight";
    public static final String FLASH_MODES = "off,auto,on,torch";
    static final String TAG = "HostCamera";

    /** Registers both cameras with Camera1 and camera2 (hardware level LIMITED) and sets their parameters. */
    public static void install() {
        install(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    }

    /** As {@link #install()}, camera2 reporting this INFO_SUPPORTED_HARDWARE_LEVEL. */
    public static void install(int hardwareLevel) {
        // Clears the pump's camera list and the gains, then the Camera1 infos, so a test starts
        // without cameras or values from an earlier one.
        HostCamera.reset();
        HostCameraDevice.gains = null;
        ShadowCamera.clearCameraInfo();
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Forgets camera2 cameras from earlier installs before ids "0" and "1" are added again.
        ShadowCameraManager.reset();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true, hardwareLevel));
        shadowManager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false, hardwareLevel));
    }

    public static void addCamera(int id, int facing, int orientation) {
        // The info is registered before the Camera.open below, since HostCamera.open rejects ids
        // at or beyond Camera.getNumberOfCameras().
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(id, info);
        // ShadowCamera keeps one Parameters object per camera id from its first open: set it up now
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        p.set("preview-size-values", PREVIEW_SIZES);
        // The default preview of 640x480 needs NV21 buffers of 640 * 480 * 3 / 2 = 460,800 bytes.
        p.set("preview-size", "640x480");
        p.set("preview-fps-range-values", FPS_RANGES);
        p.set("preview-fps-range", "15000,30000");
        p.set("preview-frame-rate-values", "15,30");
        p.set("preview-format-values", "yuv420sp,yv12");
        p.set("preview-format", "yuv420sp");
        p.set("min-exposure-compensation", Integer.toString(MIN_EXPOSURE));
        p.set("max-exposure-compensation", Integer.toString(MAX_EXPOSURE));
        // Steps of 1/6, as in camera2's Rational(1, 6), so the range of -12 to 12 spans -2 to +2
        // EV.
        p.set("exposure-compensation-step", "0.166667");
        p.set("exposure-compensation", "0");
        p.set("auto-exposure-lock-supported", "true");
        p.set("whitebalance-values", WHITE_BALANCE);
        p.set("whitebalance", "auto");
        p.set("focus-mode-values", "auto,continuous-video,continuous-picture");
        p.set("focus-mode", "auto");
        p.set("zoom-supported", "false");
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            p.set("flash-mode-values", FLASH_MODES);
            p.set("flash-mode", "off");
        } else {
            // The front camera gets no flash keys at all, so Parameters report no flash modes for
            // it.
            p.remove("flash-mode-values");
            p.remove("flash-mode");
        }
        camera.setParameters(p);
        camera.release();
        // Leaves the pump's list empty after the setup open, so no camera counts as open once
        // install returns.
        HostCamera.reset();
    }

    /** camera2 characteristics of one camera. */
    public static CameraCharacteristics characteristics(int lensFacing, int sensorOrientation, boolean flash, int hardwareLevel) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, lensFacing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(15, 15), new Range<>(15, 30), new Range<>(30, 30)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(MIN_EXPOSURE, MAX_EXPOSURE));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurationMap());
        return c;
    }

    /** Output sizes of PRIVATE (SurfaceHolder / SurfaceTexture), YUV_420_888 and JPEG streams. */
    static StreamConfigurationMap streamConfigurationMap() {
        // Every stream format is offered at every size, with a minimum frame duration of
        // 33,333,333 ns (30 fps); only JPEG (BLOB) reports a stall of the same length. The
        // remaining optional configuration arrays are passed as null.
        int[][] sizes = {{1280, 720}, {640, 480}, {640, 360}};
        // HAL formats: IMPLEMENTATION_DEFINED (0x22), YCbCr_420_888 (0x23), BLOB (0x21)
        int[] formats = {0x22, 0x23, 0x21};
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        for (int f : formats) {
            for (int[] s : sizes) {
                configs.add(new StreamConfiguration(f, s[0], s[1], false));
                durations.add(new StreamConfigurationDuration(f, s[0], s[1], 33_333_333L));
                stalls.add(new StreamConfigurationDuration(f, s[0], s[1], f == 0x21 ? 33_333_333L : 0L));
            }
        }
        return new StreamConfigurationMap(
                configs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                stalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false);
    }

    /**
     * ShadowCamera plus what a device does with frames: the opened cameras are known to the
     * {@link FramePump}; setPreviewCallbackWithBuffer uses the buffers given with
     * addCallbackBuffer (a frame is dropped while none is queued, a buffer too small for the
     * preview size is dropped with a warning, a null callback empties the queue); a one-shot
     * callback fires once;
     * setDisplayOrientation leaves the sensor orientation in CameraInfo alone (ShadowCamera
     * overwrites it).
     */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Shared by the test thread and the pump thread, guarded by its own monitor; per-camera
         * fields are guarded by the camera's own monitor.
         */
        static final List<HostCamera> opened = new ArrayList<>();

        private Camera camera;
        private int cameraId;
        private boolean running;
        private boolean closed;
        private Camera.PreviewCallback callback;
        private boolean withBuffer, oneShot;
        private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
        private long frames;

        @Resetter
        public static void reset() {
            synchronized (opened) {
                opened.clear();
            }
        }

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // An unknown id fails with a RuntimeException, as a device's camera service refuses to
            // connect.
            if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service (no camera " + cameraId + ")");
            }
            Camera camera = ShadowCamera.open(cameraId);
            Object shadow = Shadow.extract(camera);
            // A camera enters the pump's list only when HostCamera is the active Camera shadow.
            if (shadow instanceof HostCamera) {
                HostCamera host = (HostCamera) shadow;
                host.camera = camera;
                host.cameraId = cameraId;
                synchronized (opened) {
                    opened.add(host);
                }
            }
            return camera;
        }

        public int getCameraId() {
            return cameraId;
        }

        /** Frames delivered to this camera's callback. */
        public synchronized long getFramesDelivered() {
            return frames;
        }

        @Override
        @Implementation
        protected synchronized void startPreview() {
            super.startPreview();
            // deliverFrame checks running, so frames flow only between startPreview and
            // stopPreview.
            running = true;
        }

        @Override
        @Implementation
        protected synchronized void stopPreview() {
            super.stopPreview();
            running = false;
        }

        @Override
        @Implementation
        protected void release() {
            // The camera's lock and the list's lock are taken one after the other and never
            // nested; deliverFrame and openCameras also take only one at a time.
            synchronized (this) {
                super.release();
                running = false;
                closed = true;
                callback = null;
                buffers.clear();
            }
            synchronized (opened) {
                opened.remove(this);
            }
        }

        @Override
        @Implementation
        protected synchronized void setPreviewCallback(Camera.PreviewCallback cb) {
            super.setPreviewCallback(cb);
            setCallback(cb, false, false);
        }

        @Override
        @Implementation
        protected synchronized void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
            super.setOneShotPreviewCallback(cb);
            setCallback(cb, false, true);
        }

        @Override
        @Implementation
        protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
            super.setPreviewCallbackWithBuffer(cb);
            setCallback(cb, true, false);
        }

        private void setCallback(Camera.PreviewCallback cb, boolean withBuffer, boolean oneShot) {
            // All three callback setters land here, so each replaces the mode of the one before.
            // Called only from synchronized methods, it writes under the camera's lock.
            if (cb == null) buffers.clear(); // as a device: no callback, no queued buffers
            this.callback = cb;
            this.withBuffer = withBuffer;
            this.oneShot = oneShot;
        }

        @Override
        @Implementation
        protected synchronized void addCallbackBuffer(byte[] buffer) {
            // Queued in order; a null buffer is ignored.
            if (buffer != null) buffers.add(buffer);
        }

        @Override
        @Implementation
        protected void setDisplayOrientation(int degrees) {
            // The stored info is read first, because the call to super rewrites it. A copy is
            // stored again afterwards to restore facing, orientation and shutter flag.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            super.setDisplayOrientation(degrees);
            Camera.CameraInfo stored = new Camera.CameraInfo();
            stored.facing = info.facing;
            stored.orientation = info.orientation;
            stored.canDisableShutterSound = info.canDisableShutterSound;
            ShadowCamera.addCameraInfo(cameraId, stored);
        }

        /**
         * Delivers frame {@code n} of the test pattern to the preview callback if the camera
         * previews and has a callback (and, in buffer mode, a queued buffer). The callback runs on
         * the calling thread; an exception from it is logged. Returns whether a frame went out.
         */
        public boolean deliverFrame(long n) {
            Camera.PreviewCallback cb;
            byte[] data;
            int width, height;
            synchronized (this) {
                if (!running || closed || callback == null) return false;
                Camera.Size size = camera.getParameters().getPreviewSize();
                width = size.width;
                height = size.height;
                // Bytes of an NV21 frame: 640x480 gives 460,800.
                int need = width * height * 3 / 2;
                if (withBuffer) {
                    data = buffers.poll();
                    // Buffers too small are taken off the queue and discarded until one fits or
                    // the queue is empty, in which case the frame is dropped.
                    while (data != null && data.length < need) {
                        Log.w(TAG, "camera " + cameraId + ": callback buffer of " + data.length + " bytes < " + need + ", dropped");
                        data = buffers.poll();
                    }
                    if (data == null) return false;
                } else {
                    data = new byte[need];
                }
                cb = callback;
                // A one-shot callback is cleared under the lock, so a concurrent delivery cannot
                // fire it twice.
                if (oneShot) callback = null;
                frames++;
            }
            // Offsetting the pattern by 40 frames per camera id keeps two cameras fed at the same
            // n from showing the same image.
            Yuv.testPatternNv21(width, height, (int) n + cameraId * 40, data);
            // The callback runs outside the lock, so a slow callback does not block other threads
            // calling this camera's synchronized methods.
            try {
                cb.onPreviewFrame(data, camera);
            } catch (Throwable t) {
                Log.w(TAG, "camera " + cameraId + ": preview callback threw", t);
            }
            return true;
        }

        /** Cameras opened and not yet released. */
        public static List<HostCamera> openCameras() {
            synchronized (opened) {
                // A copy, so the pump iterates without holding the lock while cameras open or
                // close.
                return new ArrayList<>(opened);
            }
        }
    }

    /**
     * A background thread that delivers a frame to every open, previewing camera about
     * {@code fps} times a second, like a camera's preview stream.
     */
    public static final class FramePump implements AutoCloseable {
        private final int fps;
        private final Thread thread;
        private final AtomicLong delivered = new AtomicLong();
        private volatile boolean running = true;

        private FramePump(int fps) {
            this.fps = fps;
            this.thread = new Thread(this::run, "host-camera-frames");
            // A daemon thread, so a pump a test forgot to close does not keep the JVM running.
            this.thread.setDaemon(true);
        }

        /** Starts a pump at {@code fps} frames per second. */
        public static FramePump start(int fps) {
            // Only the active HostCamera shadow tracks cameras; under any other shadow the pump
            // would run but deliver nothing, so start fails early.
            if (!(Shadow.extract(Shadow.newInstanceOf(Camera.class)) instanceof HostCamera)) {
                throw new IllegalStateException("frames need @Config(shadows = CameraHost.HostCamera.class)");
            }
            FramePump pump = new FramePump(fps);
            pump.thread.start();
            return pump;
        }

        /** Frames delivered so far, over all cameras. */
        public long delivered() {
            return delivered.get();
        }

        private void run() {
            // fps must be positive. At 30 fps the period is 33,333,333 ns.
            long period = 1_000_000_000L / fps;
            long next = System.nanoTime();
            long n = 0;
            while (running) {
                for (HostCamera c : HostCamera.openCameras()) {
                    if (c.deliverFrame(n)) delivered.incrementAndGet();
                }
                n++;
                // Deadlines advance by whole periods from the start, so time spent delivering is
                // taken off the next sleep instead of added to it.
                next += period;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        // The wait is split into milliseconds and nanoseconds: 20,500,000 ns
                        // sleeps 20 ms plus 500,000 ns.
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        // close interrupts the sleep, which ends the loop at once.
                        return;
                    }
                } else {
                    next = System.nanoTime(); // late (a slow callback): no catching up
                }
            }
        }

        @Override
        public void close() {
            running = false;
            // The interrupt wakes a sleeping pump; the join then waits at most two seconds for a
            // delivery in progress.
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The planes of an image a camera2 camera wrote to an ImageReader (Robolectric leaves
     * SurfaceImage#nativeCreatePlanes native): YUV_420_888 laid out as a device's NV21 buffer (Y
     * plane, then V/U interleaved with pixel stride 2) holding a frame of the test pattern. Add it
     * to {@code @Config(shadows = ...)}; an image is written with the reader surface's lockCanvas /
     * unlockCanvasAndPost.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class HostImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Advanced for each image created, so consecutive images show consecutive frames of the
         * pattern.
         */
        private static int frame;

        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
            int w = getWidth(), h = getHeight(), y = w * h;
            byte[] nv21 = new byte[y * 3 / 2];
            Yuv.testPatternNv21(w, h, frame++, nv21);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is an inner class: its constructor takes the enclosing image, then row
            // stride, pixel stride and the plane's bytes.
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 3);
            // Y plane: row stride w, pixel stride 1, covering the first w * h bytes.
            Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.wrap(nv21, 0, y).slice()));
            // NV21 stores V before U, so the U plane starts one byte after the V plane. Both
            // chroma planes have length y / 2 - 1: at 640x480 they cover 153,599 bytes from
            // offsets 307,201 (U) and 307,200 (V), and U ends exactly at the 460,800-byte end of
            // the buffer.
            Array.set(planes, 1, plane.newInstance(image, w, 2, ByteBuffer.wrap(nv21, y + 1, y / 2 - 1).slice()));
            Array.set(planes, 2, plane.newInstance(image, w, 2, ByteBuffer.wrap(nv21, y, y / 2 - 1).slice()));
            return planes;
        }
    }

    /**
     * camera2 devices whose capture request templates hold {@link #gains} as
     * COLOR_CORRECTION_GAINS, as a device's templates hold its current white balance (Robolectric's
     * templates are empty). Add it to {@code @Config(shadows = ...)}.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class HostCameraDevice extends ShadowCameraDeviceImpl {
        /**
         * Static and volatile, so a test sets it from any thread for all devices; install resets
         * it to null, and while it is null templates stay as Robolectric makes them.
         */
        public static volatile RggbChannelVector gains;

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            CaptureRequest.Builder b = super.createCaptureRequest(template);
            if (gains != null) b.set(CaptureRequest.COLOR_CORRECTION_GAINS, gains);
            return b;
        }
    }
}
