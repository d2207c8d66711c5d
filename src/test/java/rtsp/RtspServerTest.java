/*
 * Robolectric tests that run the app's RTSP server against a loopback client. A hosted service
 * supplies the server, a frame pump feeds the shadowed camera, and a listener records the server's
 * message and error codes. The streaming tests launch the streaming activity to start the server.
 * They then drive an RtspClient through runClient on a worker thread while the main looper keeps
 * running, checking the SDP, the RTP packets and the decoded pictures. Other tests cover moving to
 * the next port when the chosen one is taken, and the status codes returned for bad requests.
 */
package rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;

import app.camera.Config;
import app.discovery.NsdServiceAdvertiser;
import app.models.ConnectedDevice;
import app.settings2.AppSettings;
import app.stream.Session;
import app.stream.StreamSettings;
import com.dorbevo.StreamingActivity;
import com.dorbevo.WebCamRtspServer;
import com.ralnezo.webcam.R;
import rtsp.display.RtspServer;

import host.AppHost;
import host.CameraHost;
import host.H264Depacketizer;
import host.RecorderHost;
import host.RtpPacket;
import host.RtspClient;

import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {CameraHost.HostCamera.class, RecorderHost.HostRecorder.class, RecorderHost.HostPipe.class})
public class RtspServerTest {
    // Copy-on-write lists, so the listener can add codes from any thread while the test thread
    // reads them.
    final List<Integer> messages = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
    AppHost.HostedService<WebCamRtspServer> service;
    RtspServer server;
    CameraHost.FramePump pump;
    RtspClient client;
    // Holds a port open so the server's configured port is taken; tearDown closes it.
    ServerSocket blocker;

    @Before
    public void setUp() {
        CameraHost.install();
        AppHost.deviceState();
        AppHost.orientation(true);
        pump = CameraHost.FramePump.start(15);
        service = AppHost.hostService(WebCamRtspServer.class);
        server = service.service();
        server.addListener(new RtspServer.Listener() {
            @Override
            public void onError(RtspServer s, Exception e, int error) {
                errors.add(error);
            }

            @Override
            public void onMessage(RtspServer s, int message) {
                messages.add(message);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        if (client != null) client.close();
        if (blocker != null) blocker.close();
        service.destroy();
        pump.close();
        NsdServiceAdvertiser.instance.stop();
    }

    @Test
    public void streamsDecodableH264OverTcpThenUdp() throws Exception {
        // Saving a device with the same id the client sends in X-Client-Id makes this client
        // known. The screen tests show that a known client is served without a connection request.
        AppSettings.instance.saveDevices(new ConnectedDevice[] {new ConnectedDevice("Desk", "rtsp-test")});
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        AppHost.launch(StreamingActivity.class);
        assertTrue(server.isRunning());
        client = new RtspClient("127.0.0.1", server.port);
        client.headers.put("X-Client-Id", "rtsp-test");
        // The encoder config gives the size that both the SPS and the decoded picture must report.
        Config size = StreamSettings.getInstance().encoder;
        runClient(() -> {
            assertEquals(200, client.options().status);
            // Streams over TCP interleaving first and then UDP, on the same RTSP connection. Each
            // round must end with the server no longer streaming.
            for (boolean tcp : new boolean[] {true, false}) {
                receiveFrame(tcp, size.width + "x" + size.height);
                assertEquals(200, client.teardown().status);
                assertFalse(server.isStreaming());
            }
            return null;
        });
        // Codes of 2 and above are filtered out. Each streaming round must add 0 then 1, so the
        // two rounds give 0, 1, 0, 1.
        assertEquals(Arrays.asList(0, 1, 0, 1), messages.stream().filter(m -> m < 2).collect(Collectors.toList()));
    }

    /** Runs the client's steps on their own thread while the main looper runs, up to 60 s. */
    static void runClient(Callable<Void> steps) throws Exception {
        FutureTask<Void> session = new FutureTask<>(steps);
        new Thread(session).start();
        // Keeps running the main looper in short slices until the client finishes or 60 s pass.
        // Blocking on the future here would leave any work the server posts to the main thread
        // unrun.
        for (long end = System.nanoTime() + 60_000_000_000L; !session.isDone() && System.nanoTime() < end; ) {
            AppHost.runFor(50, 10, null);
        }
        // get rethrows an assertion failure from the client thread wrapped in ExecutionException.
        // It throws TimeoutException if the steps are still running after the 60 s.
        session.get(1, TimeUnit.SECONDS);
        AppHost.idle();
    }

    void receiveFrame(boolean tcp, String size) throws IOException {
        assertEquals(200, client.describe().status);
        RtspClient.Sdp sdp = RtspClient.Sdp.parse(client.sdp);
        assertEquals("H264/90000", sdp.rtpmap);
        H264Depacketizer depacketizer = new H264Depacketizer();
        // The SPS and PPS come from the SDP's sprop-parameter-sets, so the picture size is checked
        // before any RTP arrives.
        depacketizer.setParameterSets(sdp.fmtp.get("sprop-parameter-sets"));
        Size sps = H264Depacketizer.pictureSize(depacketizer.sps);
        assertEquals(size, sps.getWidth() + "x" + sps.getHeight());
        String track = client.controlUrl(sdp.control);
        assertEquals(200, (tcp ? client.setupTcp(track, 0) : client.setupUdp(track)).status);
        assertEquals(200, client.play().status);
        H264Depacketizer.Decoder decoder = new H264Depacketizer.Decoder();
        Picture picture = null;
        // Reads packets until an access unit decodes to a picture. The loop allows up to 5000
        // packets, waiting at most 10 s for each.
        for (int n = 0, seq = -1; picture == null; n++) {
            RtpPacket p = client.readRtp(10_000);
            assertTrue("packets: " + n, p != null && n < 5000);
            assertEquals(2, p.version);
            assertEquals(96, p.payloadType);
            // Sequence numbers must rise by one, wrapping at 16 bits, so 65535 is followed by 0.
            if (seq >= 0) assertEquals((seq + 1) & 0xFFFF, p.sequence);
            seq = p.sequence;
            for (H264Depacketizer.AccessUnit unit : depacketizer.push(p)) {
                // An access unit may only be emitted by the marker packet carrying its own
                // timestamp, and it must be complete.
                assertTrue(unit + " ends without marker", p.marker && unit.timestamp == p.timestamp && unit.complete);
                picture = decoder.decode(unit, depacketizer.sps, depacketizer.pps);
            }
        }
        // The cropped size must equal the encoder size, which checks the cropping the SPS carries.
        assertEquals(size, picture.getCroppedWidth() + "x" + picture.getCroppedHeight());
    }

    @Test
    public void streamsTheRecordersH263PicturesOverTcp() throws Exception {
        AppSettings.instance.saveDevices(new ConnectedDevice[] {new ConnectedDevice("Desk", "rtsp-test")});
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        TextView live = AppHost.launch(StreamingActivity.class).get().findViewById(R.id.liveTextView);
        client = new RtspClient("127.0.0.1", server.port);
        client.headers.put("X-Client-Id", "rtsp-test");
        // The codec query on the URL selects H.263, and the SDP must then advertise H263-1998.
        client.url += "?codec=h263";
        List<byte[]> received = new ArrayList<>();
        List<byte[]> written = new ArrayList<>();
        runClient(() -> {
            assertEquals(200, client.describe().status);
            RtspClient.Sdp sdp = RtspClient.Sdp.parse(client.sdp);
            assertEquals("H263-1998/90000", sdp.rtpmap);
            assertEquals(200, client.setupTcp(client.controlUrl(sdp.control), 0).status);
            assertEquals(200, client.play().status);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            while (received.size() < 3) {
                RtpPacket p = client.readRtp(10_000);
                assertTrue("a packet in 10 s", p != null);
                assertEquals("P bit on a picture's first packet only", picture.size() == 0, (p.payload[0] & 0x04) != 0);
                if (picture.size() == 0) picture.write(new byte[2]); // the start code's two zero bytes
                // Every packet drops its 2-byte payload header. This takes the header to carry no
                // extra picture-header bytes.
                picture.write(p.payload, 2, p.payload.length - 2);
                // The marker ends a picture. Pictures are then compared, byte for byte and by
                // index, with those the shadowed recorder produced.
                if (p.marker) {
                    received.add(picture.toByteArray());
                    picture.reset();
                }
            }
            // Takes the only session and reads the pictures from its recorder's shadow.
            Session s = server.sessions.keySet().iterator().next();
            written.addAll(((RecorderHost.HostRecorder) Shadow.extract(s.videoStream.recorder)).pictures);
            assertEquals(200, client.teardown().status);
            return null;
        });
        for (int i = 0; i < received.size(); i++) assertArrayEquals("picture " + i, written.get(i), received.get(i));
        assertEquals(Arrays.asList(0, 1), messages.stream().filter(m -> m < 2).collect(Collectors.toList()));
        // After teardown the live label on the streaming screen reads Not live again.
        assertEquals("Not live", live.getText().toString());
    }

    @Test
    public void portInUseRetriesOnNextPort() throws IOException {
        // Port 0 binds any free port. Saving that port as the server port makes the server's first
        // bind fail.
        blocker = new ServerSocket(0);
        AppSettings.instance.setServerPort(blocker.getLocalPort());
        assertTrue(AppHost.answerPermissionRequest(AppHost.launch(StreamingActivity.class).get(), true));
        // Exactly one error, code 0, is reported, and the server then runs on the next port up.
        assertEquals(Arrays.asList(0), errors);
        assertTrue(server.isRunning());
        assertEquals(blocker.getLocalPort() + 1, server.port);
    }

    @Test
    public void answersBadRequestsWithErrors() throws IOException {
        // Port 0 lets the system choose, and server.port then holds the bound port, which the raw
        // socket below connects to.
        server.port = 0;
        server.start();
        try (Socket raw = new Socket("127.0.0.1", server.port)) {
            raw.setSoTimeout(10_000);
            // A bare request line with no headers must get 400 as the first response line.
            raw.getOutputStream().write("OPTIONS * RTSP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("RTSP/1.0 400 Bad Request", new BufferedReader(new InputStreamReader(raw.getInputStream())).readLine());
        }
        client = new RtspClient("127.0.0.1", server.port);
        // An unknown method gets 501, and SETUP before any DESCRIBE gets 455. Neither error ends
        // the connection, so OPTIONS and GET_PARAMETER still return 200.
        assertEquals(501, client.request("FOO", client.url).status);
        assertEquals(455, client.setupTcp(client.url + "trackID=0", 0).status);
        assertEquals(200, client.options().status);
        assertEquals(200, client.getParameter().status);
    }
}
