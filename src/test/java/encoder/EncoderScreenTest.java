/*
 * Drives MainActivity under Robolectric with the host helpers. Each test launches the screen,
 * answers its permission request and checks what the encoder screen shows and stores: the running
 * RTSP server and its live stream, the framerate bar, and encoder selection with its results in
 * the default shared preferences. setUp resets device state and the EncoderDebugger instance
 * before every test. tearDown closes the activity, hosted service and frame pump that a test may
 * have opened.
 */
package encoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.stream.hw.EncoderDebugger;
import app.stream.StreamSettings;
import com.dorbevo.MainActivity;
import com.dorbevo.TestActivity;
import com.dorbevo.WebCamRtspServer;
import com.ralnezo.webcam.R;
import host.AppHost;
import host.AvcCodecs;
import host.CameraHost;
import host.RtspClient;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.HostCamera.class)
public class EncoderScreenTest {
    ActivityController<MainActivity> c;
    MainActivity a;
    AppHost.HostedService<WebCamRtspServer> s;
    CameraHost.FramePump pump;

    @Before
    public void setUp() {
        AppHost.deviceState();
        // Cleared before every test so that each starts without an EncoderDebugger left over from
        // the previous one.
        EncoderDebugger.instance = null;
    }

    @After
    public void tearDown() {
        // Each of these is null unless the test created it, so only what the test opened is
        // closed. The activity goes down its lifecycle before the service it used is destroyed.
        if (c != null) c.pause().stop().destroy();
        if (s != null) s.destroy();
        if (pump != null) pump.close();
    }

    void launch() {
        c = AppHost.launch(MainActivity.class);
        a = c.get();
    }

    void smallSize() {
        ((ViewGroup) a.findViewById(R.id.resolution_segmented_control)).getChildAt(0).performClick();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    AlertDialog click(int id) {
        a.findViewById(id).performClick();
        // Returns the newest dialog Robolectric has seen, so it belongs to the clicked view only
        // if that click opened one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void pickEncoder() {
        AlertDialog d = click(R.id.encoderButton);
        assertEquals("Select encoder:", shadowOf(d).getTitle());
        // Chooses the first listed encoder; the checks that follow expect it to be
        // AvcCodecs.ENCODER.
        shadowOf(d).clickOnItem(0);
    }

    @Test
    public void grantedScreenServesAndFollowsTheStream() throws Exception {
        CameraHost.install();
        pump = CameraHost.FramePump.start(15);
        launch();
        smallSize();
        s = AppHost.hostService(WebCamRtspServer.class);
        // The first answer grants the pending request and starts the server. The second returns
        // false because that same request was already answered, which shows the activity did not
        // ask again.
        assertTrue(AppHost.answerPermissionRequest(a, true));
        assertFalse("asked again", AppHost.answerPermissionRequest(a, true));
        WebCamRtspServer server = s.service();
        assertTrue(server.isRunning());
        // The port is whatever the server ended on, so the expected address is built from the
        // service rather than fixed.
        assertTrue(text(R.id.ipTextView), text(R.id.ipTextView).matches("rtsp://[0-9.]*:" + server.port));
        assertTrue(shadowOf(click(R.id.cameraButton)).getMessage().toString().contains(AvcCodecs.ENCODER + "\nColor formats:"));
        SeekBar fps = a.findViewById(R.id.framerateSeekBar);
        // Progress 0 shows 15 fps and 100 shows 30 fps, and the top value is also written to the
        // shared StreamSettings.
        fps.setProgress(0);
        assertEquals("15 fps", text(R.id.framerateProgressTextView));
        fps.setProgress(100);
        assertEquals("30 fps", text(R.id.framerateProgressTextView));
        assertEquals(30, StreamSettings.getInstance().encoder.framerate);

        try (RtspClient client = new RtspClient("127.0.0.1", server.port)) {
            client.describe();
            // DESCRIBE, then SETUP over TCP on the SDP's control URL, then PLAY; the status views
            // below change only once the stream plays.
            client.setupTcp(client.controlUrl(RtspClient.Sdp.parse(client.sdp).control), 0);
            assertEquals(200, client.play().status);
            // Loops up to 300 times, each reading RTP and letting about 40 ms pass on the looper
            // (about 12 s in all), until all four status views show a live stream. If they never
            // do, the loop ends on its count and the assertions after it fail.
            for (int i = 0; i < 300 && !(text(R.id.statusTextView).equals("Streaming")
                    && text(R.id.encodingDelaytextView).startsWith("Encoding delay: ")
                    && text(R.id.fpsTextView).startsWith("fps = ")
                    && !text(R.id.bitrateTextView).equals("0 kbps")); i++) {
                client.readRtp(20);
                AppHost.runFor(40, 20, null);
            }
            assertEquals("Streaming", text(R.id.statusTextView));
            assertTrue(text(R.id.encodingDelaytextView).matches("Encoding delay: \\d+ ms"));
            assertTrue(text(R.id.fpsTextView), text(R.id.fpsTextView).matches("fps = \\d+[.,]\\d\\d"));
            assertTrue(text(R.id.bitrateTextView).matches("[1-9]\\d* kbps"));
            // While streaming the framerate bar is locked; it is enabled again once streaming
            // stops.
            assertFalse(fps.isEnabled());
        }
        assertEquals("Stop RTSP server", text(R.id.startButton));
        // Stopping goes through the start button. The status text changes later, hence the wait
        // with AppHost.until.
        a.findViewById(R.id.startButton).performClick();
        assertEquals("Start RTSP server", text(R.id.startButton));
        assertFalse(server.isRunning());
        AppHost.until(() -> text(R.id.statusTextView).equals("Not streaming"));
        assertTrue(fps.isEnabled());
    }

    @Test
    public void portInUseMovesTheServerToTheNextPort() throws Exception {
        CameraHost.install();
        launch();
        s = AppHost.hostService(WebCamRtspServer.class);
        // Port 0 lets the OS pick a free port, and holding the socket open keeps it busy, so the
        // server has to move one port up.
        try (ServerSocket busy = new ServerSocket(0)) {
            s.service().port = busy.getLocalPort();
            AppHost.answerPermissionRequest(a, true);
            assertTrue(s.service().isRunning());
            assertEquals(busy.getLocalPort() + 1, s.service().port);
        }
    }

    @Test
    public void reopenedScreenKeepsTheStoredFramerate() {
        launch();
        AppHost.answerPermissionRequest(a, true);
        // Pauses and stops the screen and changes the stored framerate while it is away. The
        // screen is then brought back to check that the bar shows the stored value.
        c.pause().stop();
        StreamSettings.getInstance().encoder.framerate = 15;
        c.restart().resume();
        AppHost.idle();
        assertEquals("15 fps", text(R.id.framerateProgressTextView));
        assertEquals(15, StreamSettings.getInstance().encoder.framerate);
    }

    @Test
    public void deniedPermissionsCloseTheScreen() {
        launch();
        assertTrue(AppHost.answerPermissionRequest(a, false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedEncoderIsTestedStoredAndShownAndALaterPickRestoresIt() {
        launch();
        smallSize();
        AppHost.answerPermissionRequest(a, true);
        pickEncoder();
        assertTrue(text(R.id.codecInfoTextView).startsWith("Codec info:\nName: " + AvcCodecs.ENCODER + "\n"));
        assertTrue(text(R.id.codecInfoTextView).contains("Supported profile and levels:\nProfile: "));
        var prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(prefs.getBoolean("libstreaming-640x360-success", false));
        assertEquals(AvcCodecs.ENCODER, prefs.getString("libstreaming-640x360-encoderName", null));

        // Stores a stride of 672 for 640x360 and clears the info text. The second pick must take
        // the stored result, so the converter gets that stride, and must show the codec info
        // again.
        prefs.edit().putInt("libstreaming-640x360-stride", 672).commit();
        ((TextView) a.findViewById(R.id.codecInfoTextView)).setText("");
        pickEncoder();
        assertEquals(672, a.encoderDebugger.converter.stride);
        assertTrue(text(R.id.codecInfoTextView).startsWith("Codec info:\nName: " + AvcCodecs.ENCODER + "\n"));
    }

    @Test
    public void failureIsStoredAndShownOnEachPick() {
        // The size is set before launch, so the pick is made for 2560x1440, where the test expects
        // no usable encoder. The first pick records the failure; the second reads it back and
        // shows a different message.
        StreamSettings.getInstance().encoder.width = 2560;
        StreamSettings.getInstance().encoder.height = 1440;
        launch();
        AppHost.answerPermissionRequest(a, true);
        pickEncoder();
        assertEquals("No usable encoder were found on the phone for resolution 2560x1440", text(R.id.codecInfoTextView));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("libstreaming-2560x1440-success", true));
        pickEncoder();
        assertEquals("Phone not supported with this resolution (2560x1440)", text(R.id.codecInfoTextView));
    }

    @Test
    public void testActivityShowsItsLayoutWithSystemBars() {
        TestActivity t = AppHost.launch(TestActivity.class).get();
        View layout = ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(t.getColor(R.color.colorBackground), ((ColorDrawable) layout.getBackground()).getColor());
        // Of the three bar flags only FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS may be set: the mask keeps
        // all three, and the result must equal that one flag alone.
        int bars = LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        assertEquals(bars, t.getWindow().getAttributes().flags
                & (bars | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
    }
}
