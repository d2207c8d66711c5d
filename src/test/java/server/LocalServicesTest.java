/*
 * Robolectric tests for two services the app runs on the device. The first hosts the RTSP
 * screen-mirror service and checks its listening notification, how its recorded orientation
 * follows display rotation, and that the notification's Quit action stops it. The second fills the
 * discovery advertiser's page cache, registers it, and fetches pages over HTTP on port 9005 until
 * stop closes the server socket. After each rotation or intent, the test calls AppHost.idle before
 * asserting.
 */
package server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.camera.Config.Orientation;
import app.discovery.AppConfig;
import app.discovery.NsdServiceAdvertiser;
import app.discovery.ProcessState;
import app.discovery.server.HttpServer;
import app.models.ConnectedDevice;
import com.valrevex.streaming.rtsp.RtspScreenMirrorServer;
import host.AppHost;
import host.AvcCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalServicesTest {

    @Test
    public void mirrorServiceQuitsFromItsNotification() throws Exception {
        // Start in portrait so the service's first recorded orientation is PORTRAIT, and the later
        // rotation gives a visible change.
        AppHost.orientation(false);
        AppHost.HostedService<RtspScreenMirrorServer> hosted = AppHost.hostService(RtspScreenMirrorServer.class);
        RtspScreenMirrorServer s = hosted.service();
        List<Integer> states = new ArrayList<>();
        // Collects every state the server reports to its mirror listeners; the Quit action must
        // produce exactly one, the value 5.
        s.mirrorListeners.add((server, state) -> states.add(state));
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // 123 is the id the service posts its notification under; the shadow returns null when
        // nothing is posted under an id, which the check after Quit relies on.
        Notification n = shadowOf(nm).getNotification(123);
        assertEquals("Service is listening for connections", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Orientation.PORTRAIT, s.serverState.orientation);
        AppHost.orientation(true);
        AppHost.idle();
        assertEquals(Orientation.LANDSCAPE, s.serverState.orientation);

        assertEquals("Quit", n.actions[0].title.toString());
        // Sending the action's PendingIntent runs the same path as a tap on Quit, so the service
        // must stop itself and withdraw the notification.
        n.actions[0].actionIntent.send();
        AppHost.idle();
        assertEquals(Collections.singletonList(5), states);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(123));
        hosted.destroy();
        AppHost.orientation(false);
        AppHost.idle();
        assertEquals("a destroyed service follows the display", Orientation.LANDSCAPE, s.serverState.orientation);
    }

    @Test
    public void registeredAdvertiserServesTheCacheUntilStopped() throws Exception {
        AppHost.deviceState();
        NsdServiceAdvertiser adv = NsdServiceAdvertiser.instance;
        byte[] page = "<html>webcam</html>".getBytes("UTF-8");
        ((AppConfig) ReflectionHelpers.getField(adv, "webServer")).cache.put("/web/public_html/index.html", page);
        // Registering the advertiser is what starts the HTTP server on 9005; the RTSP port given
        // is 8086 and no devices are passed.
        adv.register("_XSplitCam._tcp", ProcessState.FOREGROUND, null, AvcCodecs.ENCODER, Collections.emptyList(),
                null, new String[0], 8086, new ConnectedDevice[0]);
        try {
            HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:9005/index.html?v=1").openConnection();
            assertEquals(200, get.getResponseCode());
            assertArrayEquals(page, get.getInputStream().readAllBytes());
            // A path with no cache entry must answer 404.
            get = (HttpURLConnection) new URL("http://localhost:9005/other.html").openConnection();
            assertEquals(404, get.getResponseCode());
        } finally {
            // Stopping in finally frees port 9005 even when an assert fails, so the closed-socket
            // check and later tests see a stopped server.
            adv.stop();
        }
        assertTrue(HttpServer.Companion.getServerSocket().isClosed());
    }
}
