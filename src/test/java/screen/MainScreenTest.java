/*
 * Robolectric tests of the streaming screen, backed by a real RTSP server on a loopback port. The
 * activity is launched through AppHost, and RtspClient calls run on a thread pool while the test
 * thread waits with until. The tests check the UI, window brightness, saved devices, discovery
 * records, analytics and the review flow. setUp clears saved devices and discovery, then starts a
 * hosted server and a frame pump. tearDown closes clients, stops the pool, takes the activity
 * down, and restores brightness and discovery, so every test starts from the same state.
 */
package screen;

import static android.Manifest.permission.CAMERA;
import static com.dorbevo.StreamingActivity.CONNECTION_REQUEST_TAG;
import static host.AppHost.advertised;
import static host.AppHost.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.brightness.BrightnessLevel;
import app.brightness.BrightnessPrefs;
import app.discovery.NsdServiceAdvertiser;
import app.intercom.IntercomUserStore;
import app.models.ConnectedDevice;
import app.session.review.ReviewCompleteListener;
import app.settings2.AppSettings;
import com.dorbevo.StreamingActivity;
import com.dorbevo.WebCamApp;
import com.dorbevo.WebCamRtspServer;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.ralnezo.webcam.R;
import host.*;
import io.intercom.android.sdk.Intercom;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.EOFException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.HostCamera.class, AnalyticsHost.class}, instrumentedPackages = "com.google.firebase.analytics")
public class MainScreenTest {
    // A cached pool gives each blocking client call its own thread; shutdownNow in tearDown
    // interrupts any call still waiting.
    final ExecutorService pool = Executors.newCachedThreadPool();
    final List<RtspClient> clients = new ArrayList<>();
    // Tests that save these devices before launch expect pc-1 to be served without the connection
    // dialog.
    final ConnectedDevice[] known = {new ConnectedDevice("Studio PC", "pc-1"), new ConnectedDevice("Laptop", "pc-2")};
    AppHost.HostedService<WebCamRtspServer> service;
    ActivityController<StreamingActivity> controller;
    StreamingActivity a;
    CameraHost.FramePump pump;

    @Before
    public void setUp() {
        CameraHost.install();
        AppHost.deviceState();
        AppHost.orientation(true);
        AppHost.startupProvider();
        // An empty device list makes any new client id trigger a connection request.
        AppSettings.instance.saveDevices(new ConnectedDevice[0]);
        NsdServiceAdvertiser.instance.stop();
        service = AppHost.hostService(WebCamRtspServer.class);
        pump = CameraHost.FramePump.start(30);
    }

    @After
    public void tearDown() throws Exception {
        for (RtspClient c : clients) c.close();
        pool.shutdownNow();
        // The activity is paused, stopped and destroyed before the looper idles and the service is
        // destroyed.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.idle();
        service.destroy();
        pump.close();
        // Restores the brightness status, because one test sets it to BLACK.
        BrightnessPrefs.instance.setStatus(BrightnessLevel.NORMAL);
        NsdServiceAdvertiser.instance.stop();
    }

    void launch(boolean camera) {
        if (camera) AppHost.grantPermissions(CAMERA);
        controller = AppHost.launch(StreamingActivity.class);
        a = controller.get();
        // With the permission granted, the server starts on launch. Waiting here means the port is
        // bound before any client reads it.
        if (camera) until(() -> service.service().isRunning());
    }

    void touch() {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Gives the main looper 200 ms so the touch handling and any work it posts can run.
        idleFor(200);
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's clock, running the delayed tasks that fall due within
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T> T call(Callable<T> c) throws Exception {
        // Runs the blocking call on the pool while until keeps the main thread working. get then
        // rethrows any failure wrapped in ExecutionException.
        Future<T> f = pool.submit(c);
        until(f::isDone);
        return f.get();
    }

    RtspClient client(String id, String name) throws Exception {
        // The port is read when the client is created, so the server must already be running.
        RtspClient c = new RtspClient("127.0.0.1", service.service().port);
        c.headers.put("X-Client-Id", id);
        c.headers.put("X-Client-Name", name);
        clients.add(c);
        return c;
    }

    Object stream(RtspClient c) throws Exception {
        // Asks for 640x360 at 30 fps through the query string, then performs DESCRIBE, a UDP SETUP
        // of trackID=0 and PLAY. It returns the PLAY status as an Integer.
        c.url += "?w=640&h=360&fps=30";
        assertEquals(200, c.describe().status);
        assertEquals(200, c.setupUdp(c.controlUrl("trackID=0")).status);
        return c.play().status;
    }

    Fragment fragment(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    View dialog() {
        Fragment f = fragment(CONNECTION_REQUEST_TAG);
        // Only a resumed dialog counts, so a dialog that is added but not yet shown, or one being
        // removed, reads as none.
        return f != null && f.isResumed() ? f.getView() : null;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String uuids() {
        String s = "";
        // Each device appears as uuid=name followed by a space, in stored order. Tests compare the
        // whole string, so order matters.
        for (ConnectedDevice d : AppSettings.instance.getDevices()) s += d.getUuid() + "=" + d.getName() + " ";
        return s;
    }

    /** A finger's tap at the view's centre (performClick would pass a disabled or unclickable view). */
    void tap(int id) {
        View v = a.findViewById(id);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Coordinates are local to the view, and the view receives the events directly. Its
            // own enabled and clickable handling therefore decides whether a click happens.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
        AppHost.idle();
    }

    /** Taps on the bottom bar open and close Settings and the adjustments panel. */
    void bottomBarOpensSettingsAndAdjustments() {
        tap(R.id.settingsButton);
        assertTrue(a.isSettingsOpen());
        // Back must close Settings before the panel is toggled.
        a.onBackPressed();
        AppHost.idle();
        View panel = a.findViewById(R.id.adjustmentsContainer);
        tap(R.id.adjustmentsButton);
        // Each tap toggles the panel between VISIBLE and GONE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        tap(R.id.adjustmentsButton);
        assertEquals(View.GONE, panel.getVisibility());
    }

    JSONObject txt(String key) throws Exception {
        // Parses the advertised discovery attribute under key as JSON.
        return new JSONObject(advertised(key));
    }

    @Test
    public void connectionRequestAcceptSavesDeviceAndDenyClosesSocket() throws Exception {
        launch(true);
        // With no saved devices, the tips panel is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tipsContainer).getVisibility());
        RtspClient c1 = client("pc-1", "Studio PC");
        // OPTIONS blocks until the user answers the dialog, so it runs on the pool.
        Future<RtspClient.Response> r1 = pool.submit(c1::options);
        until(() -> dialog() != null);
        assertEquals("Studio PC wants to connect to this camera.",
                ((TextView) dialog().findViewById(R.id.connectionRequestTextView)).getText().toString());
        // Accepting answers the pending request with 200 and saves the device.
        dialog().findViewById(R.id.acceptButton).performClick();
        until(r1::isDone);
        assertEquals(200, r1.get().status);
        assertEquals("pc-1=Studio PC ", uuids());

        a.findViewById(R.id.settingsButton).performClick();
        AppHost.idle();
        assertTrue(a.isSettingsOpen());
        RtspClient c2 = client("pc-2", "Laptop");
        Future<RtspClient.Response> r2 = pool.submit(c2::options);
        until(() -> dialog() != null);
        // A request that arrives while Settings is open closes Settings to show the dialog.
        assertFalse(a.isSettingsOpen());
        dialog().findViewById(R.id.denyButton).performClick();
        until(r2::isDone);
        // A denial may come back as a 403 response, or as the connection closing before any
        // response, which surfaces as EOFException.
        try {
            assertEquals(403, r2.get().status);
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof EOFException);
        }
        // Either way the server has closed the socket, so read returns -1.
        assertEquals(-1, c2.socket().getInputStream().read());
        assertEquals("pc-1=Studio PC ", uuids());
        until(() -> fragment(CONNECTION_REQUEST_TAG) == null);
    }

    @Test
    public void clientHangingUpWhileAskedRemovesTheRequest() throws Exception {
        launch(true);
        RtspClient c = client("pc-3", "Gone");
        pool.submit(c::options);
        until(() -> dialog() != null);
        // Half-closing the client's output tells the server the client has left. The pending
        // request and its dialog must then go, and no device is saved.
        c.socket().shutdownOutput();
        until(() -> fragment(CONNECTION_REQUEST_TAG) == null);
        assertEquals("", uuids());
    }

    @Test
    public void liveStateOfAKnownClientWithoutAskingAndTheBottomBarAtRestAndLive() throws Exception {
        AppSettings.instance.saveDevices(known);
        launch(true);
        // With saved devices, the tips panel is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tipsContainer).getVisibility());
        bottomBarOpensSettingsAndAdjustments();
        RtspClient c = client("pc-1", "Studio PC");
        assertEquals(200, call(() -> stream(c)));
        // No dialog appears, because pc-1 is already saved.
        assertNull(fragment(CONNECTION_REQUEST_TAG));
        until(() -> text(R.id.liveTextView).equals("Studio PC is live (USB)"));
        bottomBarOpensSettingsAndAdjustments();
        TextView live = a.findViewById(R.id.liveTextView);
        assertEquals(a.getColor(R.color.colorLive), live.getCurrentTextColor());
        ImageView image = a.findViewById(R.id.liveImageView);
        assertEquals(R.drawable.ic_fiber_manual_record_green_24px, shadowOf(image.getDrawable()).getCreatedFromResId());
        // While streaming, the bitrate label must show a positive whole number of kbps; after
        // teardown it becomes empty.
        until(() -> text(R.id.bitrateTextView).matches("[1-9]\\d* kbps"));
        // The saved order was pc-1 then pc-2, so connecting moves the client's device to the end
        // of the list.
        assertEquals("pc-2=Laptop pc-1=Studio PC ", uuids());

        call(c::teardown);
        until(() -> text(R.id.liveTextView).equals("Not live"));
        assertEquals(a.getColor(R.color.colorNotLive), live.getCurrentTextColor());
        assertEquals(R.drawable.ic_fiber_manual_record_24px, shadowOf(image.getDrawable()).getCreatedFromResId());
        until(() -> text(R.id.bitrateTextView).isEmpty());
    }

    @Test
    public void displayDimsFiveSecondsIntoStreamingAndTouchRestoresIt() throws Exception {
        AppSettings.instance.saveDevices(known);
        // The BLACK brightness status makes the screen dim during a stream.
        BrightnessPrefs.instance.setStatus(BrightnessLevel.BLACK);
        launch(true);
        RtspClient c = client("pc-1", "Studio PC");
        call(() -> stream(c));
        until(() -> text(R.id.liveTextView).startsWith("Studio PC"));
        View root = a.findViewById(R.id.rootView);
        // At 3 s into streaming, brightness is still -1. By 5.1 s it is 0 and the root view is
        // invisible.
        idleFor(3000);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        idleFor(2100);
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(View.INVISIBLE, root.getVisibility());

        // With the adjustments panel open, a touch restores brightness and a dim amount of
        // 128/255, and no dimming happens in the next 6 s.
        a.findViewById(R.id.adjustmentsButton).performClick();
        touch();
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(128 / 255f, a.getWindow().getAttributes().dimAmount, 1e-6);
        assertEquals(View.VISIBLE, root.getVisibility());
        idleFor(6000);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);

        // Closing the panel again lets the 5 s dimming return after a touch.
        a.findViewById(R.id.adjustmentsButton).performClick();
        touch();
        idleFor(5000);
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0);

        call(c::teardown);
        // Ending the stream shows the root view again and restores brightness.
        until(() -> root.getVisibility() == View.VISIBLE);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void grantingCameraPermissionStartsTheServer() {
        launch(false);
        // Launching without the permission requests only CAMERA, and the server stays stopped
        // until it is granted.
        assertArrayEquals(new String[] {CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertFalse(service.service().isRunning());
        AppHost.answerPermissionRequest(a, true);
        until(() -> service.service().isRunning());
    }

    @Test
    public void deniedCameraPermissionShowsPageLeadingToAppSettings() {
        launch(false);
        AppHost.answerPermissionRequest(a, false);
        Fragment f = fragment("PERMISSION_REQUIRED_TAG");
        // The denied page's button opens this package's app-details settings.
        f.getView().findViewById(R.id.settingsButton).performClick();
        Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.ralnezo.webcam", i.getDataString());
        assertFalse(service.service().isRunning());

        AppHost.grantPermissions(CAMERA);
        // Restarting the activity after the grant checks the permission again, removes the page
        // and starts the server.
        controller.pause().stop().start().resume();
        AppHost.idle();
        assertNull(fragment("PERMISSION_REQUIRED_TAG"));
        until(() -> service.service().isRunning());
    }

    @Test
    public void discoveryAdvertisesTheServerAndFollowsNetworkPowerAndAppState() throws Exception {
        String name = "Смартфон Александры Владимировны Петровой";
        // A long non-ASCII device name makes the advertised name go through truncation.
        Settings.Secure.putString(AppHost.app().getContentResolver(), "device_name", name);
        AppSettings.instance.saveDevices(known);
        launch(true);
        // Waits until the linking record carries the analytics instance id before reading the
        // other records.
        until(() -> advertised("linking").contains(AnalyticsHost.APP_INSTANCE_ID));
        NsdServiceInfo info = advertised();
        assertEquals(service.service().port, info.getPort());
        // The info attribute must stay within 248 bytes. The name sent in name_b64 must therefore
        // be a prefix of the device name, longer than 10 characters.
        assertTrue(info.getAttributes().get("info").length <= 248);
        String sent = new String(Base64.decode(txt("info").getString("name_b64"), 0), UTF_8);
        assertTrue(sent, sent.length() > 10 && name.startsWith(sent));
        assertTrue(txt("info").getBoolean("usb"));
        assertEquals(service.service().port, txt("network").getInt("port"));
        // The stream record lists resolutions in this order, largest first, along with the encoder
        // name. The users record lists the saved uuids.
        assertEquals("[{\"w\":1280,\"h\":720},{\"w\":640,\"h\":480},{\"w\":640,\"h\":360}]", txt("stream").getJSONArray("res").toString());
        assertEquals("OMX.google.h264.encoder", txt("stream").getString("encoder"));
        assertEquals("[\"pc-1\",\"pc-2\"]", txt("users").getJSONArray("uuids").toString());
        assertEquals("foreground", txt("state").getString("appState"));
        assertEquals("[15,30]", txt("camera").getJSONArray("fps").toString());
        assertEquals(AnalyticsHost.APP_INSTANCE_ID, txt("linking").getString("user_pseudo_id"));

        AppHost.battery(80, 0);
        // After the battery state changes, the info record must report usb as false.
        until(() -> advertised("info").contains("\"usb\":false"));
        assertNull(NsdServiceAdvertiser.instance.onUnregistered);
        long session = txt("state").getLong("sessionID");
        // A connectivity broadcast must make the advertised sessionID change.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> !advertised("state").contains(Long.toString(session)));

        ((WebCamApp) AppHost.app()).onAppBackgrounded();
        // Backgrounding updates appState at once, and after another 1.6 s the service is no longer
        // advertised.
        assertEquals("background", txt("state").getString("appState"));
        idleFor(1600);
        assertNull(advertised());
        ((WebCamApp) AppHost.app()).onAppForegrounded();
        // Foregrounding advertises again, with appState set to foreground.
        assertEquals("foreground", txt("state").getString("appState"));
    }

    @Test
    public void analyticsEventsUserDataAndReview() throws Exception {
        AppSettings.instance.saveDevices(known);
        // A stored review time of 1 lets the review request fire once the stream ends; the
        // PlayCore log check below waits for it.
        AppHost.app().getSharedPreferences(AppSettings.prefsName, 0).edit().putLong(AppSettings.instance.getReviewTimeKey(), 1).commit();
        launch(true);
        RtspClient c = client("pc-1", "Studio PC");
        // The X-Client-Data JSON supplies the analytics user id and user properties, and
        // identifies the user to Intercom.
        c.headers.put("X-Client-Data", "{\"userid\":\"u-7\",\"username\":\"Ana\",\"email\":\"ana@example.com\","
                + "\"client\":\"desk\",\"clientversion\":\"2.1\",\"fps\":\"30\",\"w\":\"640\",\"h\":\"360\"}");
        call(() -> stream(c));
        until(() -> AnalyticsHost.recorded().stream().anyMatch(s -> s.matches("event DELAY \\{ADVERTISED_IPS=[1-9]\\d*}")));
        assertEquals(5000000, AppSettings.instance.getBitrate());
        String rec = String.join("\n", AnalyticsHost.recorded());
        assertTrue(rec, rec.contains("event CURRENT_ENCODER_TYPE {QUALITY_CAPABILITY=HD, RES_360P_FRAMERATES="));
        assertTrue(rec, rec.contains("event IPS_TYPE {ADVERTISED_IPS="));
        // User data is recorded in this order: the user id, then the client, client version, fps,
        // width and height properties.
        assertTrue(rec, rec.contains("userId u-7\nproperty client=desk\nproperty clientversion=2.1\nproperty fps=30\nproperty width=640\nproperty height=360"));
        assertEquals("u-7", IntercomUserStore.instance.getStoredUserId());
        assertEquals("u-7", Intercom.client().registration.getUserId());

        AppHost.runFor(1000, 20, null);
        call(c::teardown);
        until(() -> ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview (com.ralnezo.webcam)")));

        // X-Client-Data holding only an intercom key clears the stored user id, leaving Intercom
        // with an unidentified user.
        c.headers.put("X-Client-Data", "{\"intercom\":\"staging\"}");
        call(c::options);
        until(() -> IntercomUserStore.instance.getStoredUserId() == null);
        assertTrue(Intercom.client().unidentifiedUser);
    }

    @Test
    public void reviewInfoLaunchesPlaysReviewFlow() {
        launch(false);
        // Passing a completed FakeReviewManager review-info task to ReviewCompleteListener must
        // start the Play Core review dialog activity.
        new ReviewCompleteListener(a, ReviewManagerFactory.create(a)).onComplete(new FakeReviewManager(a).requestReviewFlow());
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
