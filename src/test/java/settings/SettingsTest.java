/*
 * Robolectric tests of the settings screen in StreamingActivity while a WebCamRtspServer service
 * runs. They cover brightness and mirror persistence, mirroring of the frames a real RTSP client
 * decodes, and encoder and bitrate choices reaching a running codec. They also cover port
 * validation, the protocol and encoder the advertiser publishes, and removal of a device through
 * an NSD-found desktop. setUp resets singletons and app settings, installs the fake codecs and
 * camera, then hosts the service before launching the activity, because launch asserts the server
 * is already running. The helpers assume open has run: v looks views up only inside the settings
 * fragment it stores in f.
 */
package settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaCodec;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import app.brightness.BrightnessLevel;
import app.brightness.BrightnessPrefs;
import app.discovery.NsdServiceAdvertiser;
import app.models.ConnectedDevice;
import app.settings.SettingsFragment;
import app.settings2.AppSettings;
import app.stream.StreamSettings;
import com.dorbevo.StreamingActivity;
import com.dorbevo.WebCamRtspServer;
import com.ralnezo.webcam.R;
import com.sun.net.httpserver.HttpServer;
import host.*;
import io.intercom.android.sdk.Intercom;

import org.junit.*;
import org.jcodec.common.model.Picture;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaCodec is shadowed by Codec so bitrate changes sent to a running encoder can be read back;
 * the camera is replaced by CameraHost.HostCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.HostCamera.class, SettingsTest.Codec.class})
public class SettingsTest {
    /** Records the "video-bitrate" parameter given to running encoders. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /**
         * A CopyOnWriteArrayList lets setParameters add from any thread while the test thread
         * checks contains; setUp clears it.
         */
        static final List<Integer> rates = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setParameters(Bundle b) {
            // Bundle.getInt gives 0 when the key is absent, so a parameter call without a bitrate
            // is recorded as 0.
            rates.add(b.getInt("video-bitrate"));
        }
    }

    // The encoder name installed in setUp, chosen by label in the encoder radio list.
    static final String C2 = "c2.android.avc.encoder";
    // The five brightness rows; the first test checks that exactly one of them shows its
    // checkmark.
    static final int[] LEVELS = {R.id.optionDisplayBlack, R.id.optionDisplayDim, R.id.optionDisplayNormal,
            R.id.optionDisplayBright, R.id.optionDisplayFullBright};
    AppHost.HostedService<WebCamRtspServer> service;
    ActivityController<StreamingActivity> c;
    StreamingActivity a;
    SettingsFragment f;
    // Set by connect and closed in tearDown; it stays null in tests that never connect.
    RtspClient client;
    // Only the device-removal test starts it; tearDown stops it when set.
    HttpServer http;

    @Before
    public void setUp() {
        // the app's singletons outlive each test's Application; a new process starts them afresh
        BrightnessPrefs.instance.statusLoaded = BrightnessPrefs.instance.mirrorLoaded = false;
        // Stops an advertiser a previous test left registered, so this test starts without one.
        NsdServiceAdvertiser.getInstance().stop();
        AppSettings.instance.saveDevices(new ConnectedDevice[0]);
        // Each test gets a fresh free port, so a port still held from an earlier test cannot block
        // the server.
        AppSettings.instance.setServerPort(freePort());
        Codec.rates.clear();
        AvcCodecs.install(C2, "c2.android.avc.decoder");
        CameraHost.install();
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        AppHost.deviceState();
        // Starts in landscape, the same call that gave LANDSCAPE in the mirror service test.
        AppHost.orientation(true);
        AppHost.startupProvider();
        // The service must be hosted before launch, whose assert expects the server to be running
        // already.
        service = AppHost.hostService(WebCamRtspServer.class);
        launch();
    }

    @After
    public void tearDown() {
        // The client and HTTP server are closed before the activity and service go down; closing
        // the client also ends the decoder thread of the mirror test.
        if (client != null) client.close();
        if (http != null) http.stop(0);
        c.pause().stop().destroy();
        AppHost.idle();
        service.destroy();
        NsdServiceAdvertiser.getInstance().stop();
    }

    static int freePort() {
        // Binding port 0 lets the OS choose a free port; try-with-resources closes it again so the
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            // Rethrown as AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    void launch() {
        c = AppHost.launch(StreamingActivity.class);
        a = c.get();
        assertTrue(server().isRunning());
    }

    WebCamRtspServer server() {
        return service.service();
    }

    void open() {
        a.findViewById(R.id.settingsButton).performClick();
        // The click adds the fragment under SETTINGS_TAG; until polls until it is found and
        // resumed, storing it in f as a side effect for v.
        AppHost.until(() -> (f = (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag("SETTINGS_TAG")) != null && f.isResumed());
    }

    void back() {
        a.onBackPressed();
        AppHost.idle();
        // Back must close settings, not leave the activity.
        assertFalse(a.isSettingsOpen());
    }

    <T extends View> T v(int id) {
        // Searches only the fragment's views, so views outside settings, such as tipsContainer,
        // need a.findViewById; the result is cast unchecked to the caller's type.
        return f.requireView().findViewById(id);
    }

    void click(int row) {
        // Each option row holds an actionButton, and clicking it selects that row's option.
        v(row).findViewById(R.id.actionButton).performClick();
        AppHost.idle();
    }

    boolean checked(int row) {
        // A row counts as selected when its itemAccesory view is visible.
        return v(row).findViewById(R.id.itemAccesory).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    RadioButton radio(int list, String label) {
        ViewGroup g = v(list);
        for (int i = 0; i < g.getChildCount(); i++) {
            // Assumes every child of the list is a RadioButton; any other child throws
            // ClassCastException.
            RadioButton b = (RadioButton) g.getChildAt(i);
            if (b.getText().toString().equals(label)) return b;
        }
        // No child with that label fails the test, with the label as the message.
        throw new AssertionError(label);
    }

    void restart() {
        c.pause().stop().destroy();
        // Clears the same flags as setUp so brightness settings are read again, as after a new
        // process; the service keeps running across the relaunch.
        BrightnessPrefs.instance.statusLoaded = BrightnessPrefs.instance.mirrorLoaded = false;
        launch();
        open();
    }

    void connect(boolean play, ConnectedDevice... saved) throws Exception {
        AppSettings.instance.saveDevices(saved);
        client = new RtspClient("127.0.0.1", server().port, 30_000);
        // The id d1 matches the saved Desk device the tests pass in, so the server sees a known,
        // connected device.
        client.headers.put("X-Client-Id", "d1");
        client.headers.put("X-Client-Name", "Desk");
        // The blocking RTSP exchange runs on its own thread while the test thread keeps calling
        // AppHost.until, so the app's side can proceed and answer.
        FutureTask<Object> t = new FutureTask<>(() -> {
            client.options();
            // With play false, only OPTIONS is sent, so the client is connected without a stream.
            if (play) {
                client.describe();
                // Sets up an interleaved TCP stream on channel 0 for the control URL taken from
                // the DESCRIBE answer's SDP.
                client.setupTcp(client.controlUrl(RtspClient.Sdp.parse(client.sdp).control), 0);
                client.play();
            }
            return null;
        });
        new Thread(t).start();
        AppHost.until(t::isDone);
        // get rethrows any failure from the exchange, wrapped in ExecutionException.
        t.get();
        AppHost.idle();
    }

    NsdManager nsd() {
        return (NsdManager) a.getSystemService(Context.NSD_SERVICE);
    }

    @Test
    public void mirrorAndLevelAreKeptAcrossARestart() {
        open();
        v(R.id.mirrorSwitch).performClick();
        click(R.id.optionDisplayFullBright);
        for (int row : LEVELS) assertEquals(row == R.id.optionDisplayFullBright, checked(row));
        assertEquals(BrightnessLevel.FULL_BRIGHT, BrightnessPrefs.getInstance().getStatus());
        restart();
        assertTrue(((Switch) v(R.id.mirrorSwitch)).isChecked());
        assertTrue(checked(R.id.optionDisplayFullBright));
        assertFalse(checked(R.id.optionDisplayNormal));
    }

    /** 1 when the left half of the picture is brighter than the right half, -1 when darker. */
    static int brighterHalf(Picture p) {
        // Plane 0 is luma. Rows are indexed with the plane width, which may exceed the cropped
        // width, so padding is skipped.
        byte[] y = p.getPlaneData(0);
        long balance = 0;
        for (int row = 0; row < p.getCroppedHeight(); row++) {
            for (int x = 0; x < p.getCroppedWidth(); x++) {
                // Left-half samples add and right-half ones subtract; with width 4, x 0 and 1 add
                // while x 2 and 3 subtract because 2*2 is not below 4.
                balance += (2 * x < p.getCroppedWidth() ? 1 : -1) * y[row * p.getPlaneWidth(0) + x];
            }
        }
        // Equal halves give 0, which the mirror test treats as no frame decoded yet.
        return Long.signum(balance);
    }

    @Test
    public void mirrorSwitchFlipsThePictureTheClientDecodesWhileItStreams() throws Exception {
        // The pump feeds camera frames for the whole test; try-with-resources stops it at the end.
        try (CameraHost.FramePump pump = CameraHost.FramePump.start(15)) {
            connect(true, new ConnectedDevice("Desk", "d1"));
            AtomicInteger brighter = new AtomicInteger();
            new Thread(() -> {
                try {
                    // Runs until the client is closed in tearDown; the exception that ends it is
                    // ignored on purpose.
                    H264Depacketizer.Decoder.decode(client, p -> brighter.set(brighterHalf(p)));
                } catch (Exception closed) {
                }
            }).start();
            AppHost.until(() -> brighter.get() != 0);
            // A horizontal flip swaps the halves, so mirroring must turn this sign into its
            // negative and switching back must restore it.
            int unmirrored = brighter.get();
            open();
            v(R.id.mirrorSwitch).performClick();
            AppHost.until(() -> brighter.get() == -unmirrored);
            v(R.id.mirrorSwitch).performClick();
            AppHost.until(() -> brighter.get() == unmirrored);
        }
    }

    @Test
    public void manualEncoderBitrateReachesTheRunningSessionAndTheListStoresTheEncoder() throws Exception {
        // Playing first makes an encoder run, so the bitrate change must arrive through
        // setParameters and be recorded by Codec.
        connect(true, new ConnectedDevice("Desk", "d1"));
        open();
        assertEquals(View.GONE, v(R.id.encoderManualDetails).getVisibility());
        click(R.id.encoderManual);
        assertEquals(View.VISIBLE, v(R.id.encoderManualDetails).getVisibility());
        assertFalse(AppSettings.instance.isAutomaticEncoder());
        ((SeekBar) v(R.id.bitrateSeekBar)).setProgress(19);
        assertEquals("2000 kbps", text(R.id.bitrateTextView));
        assertEquals(2_000_000, AppSettings.instance.getBitrate());
        assertTrue(Codec.rates.contains(2_000_000));
        // Two choices: C2 and AppSettings.defaultVideoEncoder, the one the automatic test finds
        // checked.
        assertEquals(2, ((ViewGroup) v(R.id.encodersLinearLayout)).getChildCount());
        radio(R.id.encodersLinearLayout, C2).performClick();
        assertEquals(C2, AppSettings.instance.getVideoEncoder());
        assertEquals(C2, StreamSettings.getInstance().encoder.encoderName);
    }

    @Test
    public void automaticEncoderSelectsAgainFromBitrateZero() {
        open();
        click(R.id.encoderManual);
        ((SeekBar) v(R.id.bitrateSeekBar)).setProgress(19);
        radio(R.id.encodersLinearLayout, C2).performClick();
        click(R.id.encoderAutomatic);
        assertTrue(checked(R.id.encoderAutomatic));
        assertEquals(View.GONE, v(R.id.encoderManualDetails).getVisibility());
        assertTrue(AppSettings.instance.isAutomaticEncoder());
        // Going back to automatic restores a bitrate of 5,000,000, a width of 1280 and the default
        // encoder, whatever was chosen by hand.
        assertEquals(5_000_000, AppSettings.instance.getBitrate());
        assertEquals(1280, StreamSettings.getInstance().encoder.width);
        assertEquals(AppSettings.defaultVideoEncoder, AppSettings.instance.getVideoEncoder());
        assertTrue(radio(R.id.encodersLinearLayout, AppSettings.defaultVideoEncoder).isChecked());
    }

    @Test
    public void typedPortIsStoredAndTheServerListensThereOnClose() throws Exception {
        int port = freePort();
        open();
        click(R.id.networkManual);
        assertEquals(View.VISIBLE, v(R.id.networkManualDetails).getVisibility());
        ((EditText) v(R.id.bitrateEditText)).setText(String.valueOf(port));
        assertEquals(port, AppSettings.instance.getServerPort());
        back();
        // The stored port takes effect once settings close; the socket connect proves the server
        // is listening there.
        assertEquals(port, server().port);
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void portOutsideOneTo65534ShowsTheStoredPortAndAutomaticForces8086() {
        open();
        click(R.id.networkManual);
        EditText field = v(R.id.bitrateEditText);
        String stored = String.valueOf(AppSettings.instance.getServerPort());
        // Both 0 and 65535 are rejected, and the field shows the stored port again.
        for (String typed : new String[] {"0", "65535"}) {
            field.setText(typed);
            assertEquals(stored, field.getText().toString());
        }
        field.setText("65534");
        assertEquals(65534, AppSettings.instance.getServerPort());
        assertEquals(65534, server().port);
        click(R.id.networkAutomatic);
        assertEquals(8086, AppSettings.instance.getServerPort());
        assertEquals("8086", field.getText().toString());
        assertEquals(View.GONE, v(R.id.networkManualDetails).getVisibility());
    }

    @Test
    public void chosenProtocolAndEncoderAreAdvertisedOnCloseWithoutRestartAndAutomaticResetsUdp() {
        // Before any change the advertised stream protocol is udp.
        assertTrue(AppHost.advertised("stream").contains("\"protocol\":\"udp\""));
        open();
        click(R.id.connectionManual);
        assertEquals(View.VISIBLE, v(R.id.connectionManualDetails).getVisibility());
        radio(R.id.connectionLinearLayout, "tcp").performClick();
        assertFalse(radio(R.id.connectionLinearLayout, "udp").isChecked());
        assertEquals("tcp", AppSettings.instance.getProtocol());
        click(R.id.encoderManual);
        radio(R.id.encodersLinearLayout, C2).performClick();
        // The same handler object after closing shows the server was not restarted to publish the
        // new choices.
        Object listening = server().handler;
        // Encoder choices are not published while settings stay open, only when they close.
        assertFalse(AppHost.advertised("stream").contains(C2));
        back();
        assertSame(listening, server().handler);
        assertTrue(AppHost.advertised("stream").contains("\"protocol\":\"tcp\""));
        assertTrue(AppHost.advertised("stream").contains("\"encoder\":\"" + C2 + "\""));
        open();
        click(R.id.connectionAutomatic);
        assertEquals("udp", AppSettings.instance.getProtocol());
        assertEquals(View.GONE, v(R.id.connectionManualDetails).getVisibility());
    }

    @Test
    public void deletingTheConnectedDeviceForgetsItAndAsksTheAdvertisedDesktop() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            // A length of -1 sends headers with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        http.start();
        // Only OPTIONS is sent, so d1 (Desk) is connected while d2 (Laptop) is only saved.
        connect(false, new ConnectedDevice("Desk", "d1"), new ConnectedDevice("Laptop", "d2"));
        open();
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("d1");
        found.setServiceType("_XSplitConnect._tcp");
        // Fakes NSD discovery of desktop d1 through the listener the app registered; resolving it
        // to loopback and the test server's port routes the app's removal request here.
        shadowOf(nsd()).getDiscoveryListeners("_XSplitConnect._tcp").get(0).onServiceFound(found);
        AppHost.idle();
        found.setHostAddresses(Collections.singletonList(InetAddress.getLoopbackAddress()));
        found.setPort(http.getAddress().getPort());
        shadowOf(nsd()).getResolveListeners(found).get(0).onServiceResolved(found);
        // The advertiser must know d1 before its row can reach the desktop.
        AppHost.until(() -> NsdServiceAdvertiser.getInstance().getDevices().stream().anyMatch(d -> d.getUuid().equals("d1")));
        RecyclerView list = v(R.id.devicesRecyclerView);
        View desk = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean active = ((TextView) row.findViewById(R.id.nameTextView)).getText().toString().equals("Desk");
            // Only the connected device's delete button is enabled.
            assertEquals(active, row.findViewById(R.id.deleteButton).isEnabled());
            if (active) desk = row.findViewById(R.id.deleteButton);
        }
        assertEquals(2, list.getChildCount());
        desk.performClick();
        // The desktop is asked to remove this phone by ANDROID_ID; poll returns null after 20
        // seconds, failing the assert.
        assertEquals("POST /devices/remove?uuid=" + DeviceHost.ANDROID_ID, requests.poll(20, TimeUnit.SECONDS));
        AppHost.until(() -> AppSettings.instance.getDevices().length == 1);
        assertEquals("d2", AppSettings.instance.getDevices()[0].getUuid());
        // Both the stored list and the adapter drop Desk, leaving d2.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void versionFeedbackAddConnectionAndHide() {
        open();
        assertEquals("1.0", text(R.id.versionTextView));
        // The messenger count is read before the click, since the Intercom client persists between
        // tests.
        int shown = Intercom.client().messengerShownCount;
        v(R.id.feedbackButton).performClick();
        assertEquals(shown + 1, Intercom.client().messengerShownCount);
        AppSettings.instance.saveDevices(new ConnectedDevice[] {new ConnectedDevice("Desk", "d1")});
        v(R.id.addConnectionButton).performClick();
        AppHost.idle();
        assertFalse(a.isSettingsOpen());
        // Adding a connection closes settings and hides the tips container, which lies outside the
        // fragment.
        assertEquals(View.GONE, a.findViewById(R.id.tipsContainer).getVisibility());
        open();
        v(R.id.backButton).performClick();
        AppHost.idle();
        assertFalse(a.isSettingsOpen());
    }
}
