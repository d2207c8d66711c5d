/*
 * Robolectric tests that launch StreamingActivity over a hosted WebCamRtspServer, with cameras,
 * images and camera devices supplied by CameraHost's shadows, and drive it through its buttons,
 * seek bars and slider. setUp chooses the hardware level per test, which decides between the
 * camera2 path and the Camera1 CameraController. Streaming tests run an RtspClient on its own
 * thread against the activity's server and count decoded pictures. tearDown closes the client, the
 * frame pump, the activity and the service in that order.
 */
package camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraController;
import app.camera.CameraManager2;
import app.discovery.NsdServiceAdvertiser;
import app.models.ConnectedDevice;
import app.settings2.AppSettings;
import com.dorbevo.StreamingActivity;
import com.dorbevo.WebCamRtspServer;
import com.dorbevo.layouts.SliderLayoutManager;
import com.ralnezo.webcam.R;
import com.valrevex.streaming.gl.SurfaceView;

import host.AppHost;
import host.CameraHost;
import host.H264Depacketizer;
import host.RtspClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.HostCamera.class, CameraHost.HostImage.class, CameraHost.HostCameraDevice.class})
public class StreamingCameraTest {
    AppHost.HostedService<WebCamRtspServer> service;
    ActivityController<StreamingActivity> controller;
    StreamingActivity a;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() {
        // the camera2 tests' cameras report FULL, for which the app takes camera2; the others LIMITED
        CameraHost.install(test.getMethodName().startsWith("camera2") ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        AppHost.deviceState();
        AppHost.orientation(true);
        service = AppHost.hostService(WebCamRtspServer.class);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the client first ends the streaming thread's decode loop; the exception this
        // raises is swallowed there.
        if (client != null) client.close();
        if (pump != null) pump.close();
        if (controller != null) controller.pause().stop().destroy();
        AppHost.idle();
        service.destroy();
        NsdServiceAdvertiser.instance.stop();
    }

    // volatile because it is assigned on the streaming thread and read by tearDown on the test
    // thread; pictures is an AtomicInteger for the same reason.
    volatile RtspClient client;
    CameraHost.FramePump pump;
    final AtomicInteger pictures = new AtomicInteger();

    /** Plays 640x360 over TCP until a picture decodes; frames come from the camera pump, or from {@code frame} run at each step. */
    void stream(Runnable frame) {
        // The saved device's id matches the X-Client-Id header sent below, and the query asks the
        // server for 640x360.
        AppSettings.instance.saveDevices(new ConnectedDevice[] {new ConnectedDevice("PC", "pc")});
        new Thread(() -> {
            try (RtspClient c = new RtspClient("127.0.0.1", a.rtspServer.port)) {
                client = c;
                c.headers.put("X-Client-Id", "pc");
                c.url += "?w=640&h=360";
                c.describe();
                c.setupTcp(c.controlUrl("trackID=0"), 0);
                c.play();
                // decode keeps reading until the connection closes, so this thread lives until
                // tearDown closes the client.
                H264Depacketizer.Decoder.decode(c, picture -> pictures.incrementAndGet());
            } catch (Exception closed) {
            }
        }).start();
        // Without a frame source the pump feeds the Camera1 preview; with one, the runnable is
        // called at every poll of until, so frames are produced only while waiting.
        if (frame == null) pump = CameraHost.FramePump.start(15);
        AppHost.until(() -> {
            if (frame != null) frame.run();
            return pictures.get() > 0;
        });
    }

    Camera launch() {
        controller = AppHost.launch(StreamingActivity.class);
        a = controller.get();
        return a.rtspServer.camera.getCamera();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // idle runs the work the click posted, so assertions see its result.
        AppHost.idle();
    }

    static CameraHost.HostCamera opened() {
        // Exactly one camera may be open, so a switch must release the old camera before opening
        // the next.
        assertEquals(1, CameraHost.HostCamera.openCameras().size());
        return CameraHost.HostCamera.openCameras().get(0);
    }

    // LIMITED hardware gets CameraController, with Camera1's white balance list shown and the
    // camera2 slider hidden, previewing into the layout's SurfaceView holder.
    @Test
    public void previewStartsOnTheSurfaceView() {
        Camera camera = launch();
        assertTrue(a.rtspServer.camera instanceof CameraController);
        assertEquals(View.GONE, a.findViewById(R.id.whiteBalanceContainer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.whiteBalance2Container).getVisibility());
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(((SurfaceView) a.findViewById(R.id.surfaceView)).getHolder(), shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void switchCameraSelectsTheOtherFacingAndSavesIt() {
        launch();
        assertEquals(CameraHost.FRONT, opened().getCameraId());
        click(R.id.switchCameraButton);
        assertEquals(CameraHost.BACK, opened().getCameraId());
        assertTrue(opened().isPreviewing());
        assertEquals(CameraHost.BACK, a.getSharedPreferences("sharedPrefs", 0).getInt("KEY_SAVED_CAMERA", -1));
    }

    // The service is rebuilt after the camera list is replaced so it sees front at id 0 and back
    // at id 1. The saved preference holds the facing constant CAMERA_FACING_BACK, not the id 1
    // that was opened.
    @Test
    public void switchCameraFollowsFacingWhereTheFrontCameraIsListedFirst() {
        service.destroy();
        ShadowCamera.clearCameraInfo();
        CameraHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        service = AppHost.hostService(WebCamRtspServer.class);
        launch();
        assertEquals(0, opened().getCameraId());
        click(R.id.switchCameraButton);
        assertEquals(1, opened().getCameraId());
        assertFalse(a.rtspServer.camera.isFrontCamera());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, a.getSharedPreferences("sharedPrefs", 0).getInt("KEY_SAVED_CAMERA", -1));
        click(R.id.switchCameraButton);
        assertEquals(0, opened().getCameraId());
    }

    // The front camera has no flash, so the first click leaves the flash mode null; on the back
    // camera, clicks toggle between torch and off.
    @Test
    public void flashTurnsTorchOnAndOffOnlyWhereTheCameraHasOne() {
        launch();
        click(R.id.flashButton);
        assertNull(a.rtspServer.camera.getCamera().getParameters().getFlashMode());
        assertFalse(a.rtspServer.camera.isFlashOn());
        click(R.id.switchCameraButton);
        click(R.id.flashButton);
        assertEquals("torch", a.rtspServer.camera.getCamera().getParameters().getFlashMode());
        click(R.id.flashButton);
        assertEquals("off", a.rtspServer.camera.getCamera().getParameters().getFlashMode());
    }

    // Progress 75 sets exposure compensation 6; the reset button restores 0 and moves the bar back
    // to its midpoint 50.
    @Test
    public void brightnessBarSetsExposureAndResetRestoresIt() {
        Camera camera = launch();
        click(R.id.adjustmentsButton);
        SeekBar bar = a.findViewById(R.id.brightnessSeekBar);
        bar.setProgress(75);
        assertEquals(6, camera.getParameters().getExposureCompensation());
        click(R.id.brightnessButton);
        assertEquals(0, camera.getParameters().getExposureCompensation());
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void snappingWhiteBalanceSetsTheModeOnlyWhileThePanelIsOpen() {
        Camera camera = launch();
        RecyclerView list = a.findViewById(R.id.whiteBalanceRecyclerView);
        click(R.id.adjustmentsButton);
        list.smoothScrollToPosition(3);
        AppHost.until(() -> "daylight".equals(camera.getParameters().getWhiteBalance()));
        SliderLayoutManager manager = (SliderLayoutManager) list.getLayoutManager();
        SliderLayoutManager.OnSnapListener app = manager.snapListener;
        AtomicInteger snapped = new AtomicInteger(-1);
        // The wrapper records each snapped position while still passing it on to the app's
        // listener.
        manager.snapListener = p -> {
            snapped.set(p);
            app.onItemSnapped(p);
        };
        list.smoothScrollToPosition(1);
        // Clicking without idle closes the panel before the scroll to position 1 snaps, so that
        // snap must leave the daylight mode and position 3 as they were.
        a.findViewById(R.id.adjustmentsButton).performClick();
        AppHost.until(() -> snapped.get() == 1 && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        assertEquals("daylight", camera.getParameters().getWhiteBalance());
        assertEquals(3, a.whiteBalancePosition);
    }

    @Test
    public void switchingCameraWhileStreamingKeepsFramesFlowingFromTheNewCamera() {
        launch();
        stream(null);
        click(R.id.switchCameraButton);
        // before is read after the switch, so the wait needs five new pictures besides five frames
        // delivered by the back camera.
        int before = pictures.get();
        AppHost.until(() -> opened().getCameraId() == CameraHost.BACK && opened().getFramesDelivered() > 5 && pictures.get() > before + 5);
    }

    @Test
    public void turningThePhoneTurnsThePreviewAndItsAspectRatio() {
        Camera camera = launch();
        View view = a.findViewById(R.id.surfaceView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        double ratio = size.width / (double) size.height;
        // With orientation(true) from setUp the display orientation is 0 and the view keeps the
        // preview's width-to-height ratio; after orientation(false) it turns to 90 and the view
        // takes the inverse ratio, each within 0.02.
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        assertEquals(ratio, view.getWidth() / (double) view.getHeight(), 0.02);
        AppHost.orientation(false);
        AppHost.idle();
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(1 / ratio, view.getWidth() / (double) view.getHeight(), 0.02);
    }

    /** The app on FULL cameras: camera2, with its white balance slider shown and Camera1's list hidden. */
    CameraManager2 camera2() {
        launch();
        CameraManager2 camera = (CameraManager2) a.rtspServer.camera;
        assertEquals(View.VISIBLE, a.findViewById(R.id.whiteBalanceContainer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.whiteBalance2Container).getVisibility());
        // captureSession is set only some time after launch, so callers wait for it before using
        // the request builder.
        AppHost.until(() -> camera.captureSession != null);
        return camera;
    }

    @Test
    public void camera2SwitchesCameraAndTurnsTorchOnOnlyWithFlash() {
        CameraManager2 camera = camera2();
        click(R.id.flashButton);
        assertFalse(camera.isFlashOn());
        Object front = camera.captureSession;
        click(R.id.switchCameraButton);
        // Waiting for a session other than the front camera's avoids reading the old request
        // builder; camera id "0" is the back camera here.
        AppHost.until(() -> camera.captureSession != null && camera.captureSession != front);
        assertEquals("0", camera.cameraId);
        assertEquals(CameraHost.BACK, a.getSharedPreferences("sharedPrefs", 0).getInt("KEY_SAVED_CAMERA", -1));
        click(R.id.flashButton);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) camera.requestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void camera2StreamsItsImagesAndTheSliderShowsTheRequestsWhiteBalance() {
        // The device reports the gains for 6500 K, so the slider should settle at (6500 - 1000) /
        // 190 = 28 in integer division, give or take 1.
        CameraHost.HostCameraDevice.gains = CameraManager2.temperatureToGains(6500);
        CameraManager2 camera = camera2();
        SurfaceView view = a.findViewById(R.id.surfaceView);
        assertTrue(camera.requestBuilder.build().containsTarget(view.getHolder().getSurface()));
        SeekBar bar = a.findViewById(R.id.whiteBalanceSeekBar);
        AppHost.until(() -> Math.abs(bar.getProgress() - (6500 - 1000) / 190) <= 1);

        click(R.id.adjustmentsButton);
        // By the same mapping progress 10 is 2900 K; auto white balance is turned off and the
        // gains set with blue more than twice red.
        bar.setProgress(10);
        RggbChannelVector gains = camera.requestBuilder.get(CaptureRequest.COLOR_CORRECTION_GAINS);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) camera.requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
        assertTrue(gains.getBlue() > 2 * gains.getRed());

        // Each poll posts one frame to the image reader's surface, skipped while the reader is
        // still null, so the streamed images come from here rather than a pump.
        stream(() -> {
            ImageReader reader = camera.imageReader;
            if (reader == null) return;
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        });
        // While streaming, the slider is expected back at the 6500 K position, about 28.
        AppHost.until(() -> Math.abs(bar.getProgress() - (6500 - 1000) / 190) <= 1);
        // the shadow reader calls its listener even once closed, which a device's does not: let the frames posted so far land first
        shadowOf(camera.getBackgroundHandler().getLooper()).idle();
    }
}
