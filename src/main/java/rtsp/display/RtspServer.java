/*
 * Android service that owns the camera and an RTSP listener: start opens the camera preview and a
 * ServerSocket, RequestHandler accepts sockets and hands each to a ConnectionState worker, and
 * that worker parses requests, admits the client, builds a Session on DESCRIBE, wires its
 * transport on SETUP and starts it on PLAY. Live sessions sit in the shared sessions map, and
 * endSession or stop remove them and add their byte counts to the bitrate totals. Listener, link
 * and error notifications are all posted to the main looper, while client identity and acceptance
 * live in volatile fields read across threads. Callers bind through LocalBinder, set enabled and
 * then call start.
 */
package rtsp.display;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Range;

import com.valrevex.streaming.gl.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.camera.CameraApi;
import app.camera.CameraController;
import app.camera.CameraManager2;
import app.camera.Config;
import app.camera.H263Stream;
import app.camera.H264Stream;
import app.camera.OrientationHelper;
import app.camera.VideoStream;
import app.media.stream.errors.InvalidSurfaceException;
import app.settings2.AppSettings;
import app.stream.ReadyNotifier;
import app.stream.Session;
import app.stream.StopTask;
import app.stream.StreamSettings;

/**
 * The webcam's RTSP server (RFC 2326): a service that listens on {@link #port} and streams the
 * camera as H.264 over RTP (RFC 3550, RFC 6184) to one client at a time; a new connection
 * replaces the current one. Methods: OPTIONS, DESCRIBE (SDP), SETUP, PLAY, GET_PARAMETER
 * (keep-alive), TEARDOWN.
 *
 * <p>Transport: "RTP/AVP/TCP;interleaved=a-b" (RTP inside the RTSP connection) is always
 * accepted; "RTP/AVP[/UDP];unicast;client_port=a-b" is accepted unless the protocol setting
 * (AppSettings.protocol) is "tcp", in which case SETUP answers 461 and clients retry over TCP.
 *
 * <p>What the client tells about itself travels in request headers (values in UTF-8):
 * <ul>
 * <li>{@code X-Client-Id: <id>} and {@code X-Client-Name: <name>} on the first request of a
 * connection (normally OPTIONS). Without them the id is the client's IP address and the name its
 * User-Agent. A client whose id this server has not accepted yet is put to the user through
 * {@link ConnectionCallback#onConnectionRequest} before that first request is answered; when the
 * user denies, the app interrupts the worker and closes the connection: the client gets no answer,
 * or a 403 if the interrupted worker sends it before the socket closes.</li>
 * <li>{@code X-Client-Data: <JSON object on one line>} on any request: the client's user data
 * (userid, username, email, intercom, client, clientversion, fps, w, h), handed to
 * {@link LinkListener#onLinkReceived} when it changes.</li>
 * <li>{@code X-Orientation: portrait|landscape|auto} on any request: handed to
 * {@link ConnectionCallback#onOrientationChanged}; when that accepts it, the next DESCRIBE
 * streams in that orientation.</li>
 * </ul>
 * The DESCRIBE URL may carry the wanted stream as a query: {@code ?w=1280&h=720&fps=30} (snapped
 * to a size the camera offers) and {@code codec=h263}.
 *
 * <p>Listener messages: 0 streaming started (PLAY), 1 streaming stopped, 2 server started,
 * 3 server stopped, 4 client set up (SETUP); errors: 0 port in use, 1 stream failed. Listener
 * calls are posted on the main looper.
 */
public class RtspServer extends Service {

    public static final String TAG = "RtspServer";

    public interface Listener {
        void onError(RtspServer server, Exception e, int error);

        void onMessage(RtspServer server, int message);
    }

    /** Called on the connection's worker thread. */
    public interface ConnectionCallback {
        boolean onOrientationChanged(RtspServer server, Config.Orientation orientation);

        /** Blocks the worker until the user has answered; true accepts the client. */
        boolean onConnectionRequest(RtspServer server, String clientId, String clientName, boolean force);

        /** The client hung up while its request was pending. */
        void onConnectionRequestHandled(RtspServer server, boolean force);
    }

    public interface LinkListener {
        void onLinkReceived(RtspServer server, String data);
    }

    /**
     * Returned by onBind, so code bound in the same process reaches the service instance directly
     * through server.
     */
    public class LocalBinder extends Binder {
        public final RtspServer server = RtspServer.this;
    }

    /**
     * The wanted port; start overwrites it with the port actually bound, so 0 picks any free port
     * and is then replaced by the real one.
     */
    public int port = 8086;
    /** start() does nothing until this is set. */
    public boolean enabled = false;
    /** True while listening. */
    public boolean shouldAdvertise = false;
    public CameraApi camera;
    public OrientationHelper displayState = new OrientationHelper();
    /**
     * Keys are the live sessions; the value is FALSE after DESCRIBE and TRUE once SETUP succeeded,
     * and stop and endSession read it to decide on message 1. Iteration together with clear is
     * guarded by synchronizing on the map itself.
     */
    public final Map<Session, Object> sessions = new ConcurrentHashMap<>(2);
    public ConnectionCallback connectionCallback;
    public LinkListener linkListener;
    /**
     * Non-null only between a successful start and the next stop; isRunning also checks that its
     * thread is alive.
     */
    public RequestHandler handler;

    private final IBinder binder = new LocalBinder();
    private final LinkedList<Listener> listeners = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectionDisplayListener displayListener;
    private SurfaceView surface;
    /**
     * The one client id let in without asking; each accepted request replaces it, so switching to
     * another client asks the user again.
     */
    private volatile String acceptedClientId;
    /**
     * Id of the client whose request is being shown to the user; setConnectionAccepted copies it
     * into acceptedClientId.
     */
    private volatile String pendingClientId;

    /**
     * closedBytes keeps the bytes of sessions already ended, so the bitrate total does not drop
     * when a session goes away; the other three fields hold the last sample taken by getBitrate.
     */
    private final Object bitrateLock = new Object();
    private long closedBytes = 0;
    private long lastBytes = 0;
    private long lastBitrateTime = 0;
    private long bitrate = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Camera2 where the camera guarantees manual white balance (FULL, LEVEL_3), else Camera1.
        CameraManager2 camera2 = new CameraManager2();
        camera2.initialize(this);
        // A null cameraId, meaning no camera was found, also falls back to the Camera1 controller.
        Integer level = camera2.cameraId == null ? null
                : camera2.getCharacteristics().get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        boolean full = level != null && (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        camera = full ? camera2 : new CameraController(this);
        displayState.camera = camera;
        // Registered with the main handler so display changes arrive on the main thread; onDestroy
        // unregisters this same instance.
        displayListener = new ConnectionDisplayListener(this);
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, mainHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system recreates the service after killing it, passing a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind picks up a preview view published in StreamSettings since the last one, and
        // the same view is never handed to the camera twice.
        SurfaceView current = StreamSettings.getInstance().surface;
        if (current != null && current != surface) {
            surface = current;
            camera.setSurface(current);
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the socket, the sessions and the camera before the display
        // listener is removed.
        stop();
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDestroy();
    }

    public synchronized void addListener(Listener listener) {
        // Duplicates are ignored, so a listener is called once per event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A snapshot taken under the lock, so listeners may add or remove themselves while they are
     * being called.
     */
    private synchronized Listener[] listenerArray() {
        return listeners.toArray(new Listener[0]);
    }

    private void postMessage(final int message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the post runs, not when it was made, so a listener removed
                // in between is no longer called.
                for (Listener l : listenerArray()) l.onMessage(RtspServer.this, message);
            }
        });
    }

    private void postError(final Exception e, final int error) {
        Log.e(TAG, "error " + error + ": " + e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listenerArray()) l.onError(RtspServer.this, e, error);
            }
        });
    }

    private void postLink(final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Also read at run time, so a link listener cleared before the post runs gets
                // nothing.
                LinkListener l = linkListener;
                if (l != null) l.onLinkReceived(RtspServer.this, data);
            }
        });
    }

    /**
     * Starts the camera preview with the current settings and listens on the port. A port in use
     * is reported as error 0 (the screens then try the next port).
     */
    public synchronized void start() {
        // enabled stops a start before the app has configured the service, and a live handler
        // makes a second start do nothing.
        if (!enabled || isRunning()) return;
        StreamSettings settings = StreamSettings.getInstance();
        camera.setVideoSettings(settings.encoder);
        if (settings.surface != null) {
            surface = settings.surface;
            camera.setSurface(surface);
            // The preview opens turned for the display as it is now; later turns come through
            // the display listener.
            displayState.update(this);
        }
        // A preview failure other than a missing surface is reported as error 1, but the server
        // still goes on to listen.
        try {
            camera.startStream();
        } catch (InvalidSurfaceException e) {
            // The preview starts once the surface is created.
            Log.d(TAG, "No surface yet: " + e.getMessage());
        } catch (RuntimeException e) {
            postError(e, 1);
        }

        ServerSocket server = null;
        try {
            server = new ServerSocket();
            // Address reuse lets a restart bind the same port while old connections are still in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // The socket may exist with its bind failed, so it is closed before error 0 is
            // reported.
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }
            postError(e, 0);
            return;
        }
        // Reads back the real port, which differs from the wanted one when port was 0.
        port = server.getLocalPort();
        handler = new RequestHandler(server);
        handler.start();
        shouldAdvertise = true;
        Log.i(TAG, "Listening on port " + port);
        // Posted after handler is set and started, so a listener that calls isRunning on message 2
        // sees true.
        postMessage(2);
    }

    /** Closes the server and its client, stops the sessions and releases the camera. */
    public synchronized void stop() {
        // handler is cleared first, so client(), isRunning and isConnected already report no
        // server while teardown runs.
        RequestHandler h = handler;
        handler = null;
        List<Session> stopped = new ArrayList<>();
        boolean streamed = false;
        // The map is emptied under its lock before anything is stopped, so a worker's endSession
        // for the same session finds nothing and neither stops it twice nor counts its bytes
        // twice.
        synchronized (sessions) {
            for (Map.Entry<Session, Object> entry : sessions.entrySet()) {
                Session s = entry.getKey();
                stopped.add(s);
                if (s.started || Boolean.TRUE.equals(entry.getValue())) streamed = true;
            }
            sessions.clear();
        }
        // Closing the handler closes the listening socket and the current client; that client's
        // worker then calls endSession, which returns at once.
        if (h != null) h.close();
        for (Session s : stopped) {
            synchronized (bitrateLock) {
                closedBytes += s.getBytesSent();
            }
            // The camera frames stop here, before the camera is released below; the encoder
            // stops on the session's own thread.
            if (s.videoStream != null) s.videoStream.detachFrames();
            // StopTask is queued before quitSafely, which still runs messages already due, so the
            // stop runs before the session's looper ends.
            s.workerHandler.post(new StopTask(s));
            s.workerHandler.getLooper().quitSafely();
        }
        shouldAdvertise = false;
        camera.stop();
        // Message 1 only if some session had been set up or started, message 3 only if a server
        // had been running.
        if (streamed) postMessage(1);
        if (h != null) postMessage(3);
    }

    public void restart() {
        // stop and start each take the object lock on their own, and start reads StreamSettings
        // again, so settings changed before this call reach the new preview and socket.
        stop();
        start();
    }

    public boolean isRunning() {
        RequestHandler h = handler;
        return h != null && h.isAlive();
    }

    public boolean isStreaming() {
        synchronized (sessions) {
            for (Session s : sessions.keySet()) {
                if (s.isStreaming()) return true;
            }
        }
        return false;
    }

    private ConnectionState client() {
        RequestHandler h = handler;
        ConnectionState state = h != null ? h.thread : null;
        // admitted keeps an accepted client visible during the gap while its probe still runs and
        // running is false; a refused or closed client has neither flag set.
        return state != null && (state.running || state.admitted) ? state : null;
    }

    public boolean isConnected() {
        ConnectionState state = client();
        return state != null && !state.socket.isClosed();
    }

    /** The client comes through the loopback address, that is over an adb-forwarded USB link. */
    public boolean isUsb() {
        ConnectionState state = client();
        return state != null && state.socket.getInetAddress().isLoopbackAddress();
    }

    public String getClientId() {
        ConnectionState state = client();
        return state != null ? state.clientId : null;
    }

    public String getClientName() {
        ConnectionState state = client();
        return state != null ? state.clientName : null;
    }

    /** The user's answer to the pending connection request. */
    public void setConnectionAccepted(boolean accepted) {
        // A refusal clears the accepted id, so the next client, even one accepted earlier, is
        // asked again.
        acceptedClientId = accepted ? pendingClientId : null;
    }

    /** Bits per second sent, measured over the time since the previous call. */
    public long getBitrate() {
        long total;
        // bitrateLock is released before the sessions lock is taken, so the two are never held
        // together.
        synchronized (bitrateLock) {
            total = closedBytes;
        }
        synchronized (sessions) {
            for (Session s : sessions.keySet()) {
                total += s.getBytesSent();
            }
        }
        synchronized (bitrateLock) {
            long now = System.nanoTime();
            // Example: the first call only stores the total and the time and returns 0; if
            // 1,250,000 more bytes go out and the next call comes 1 s later, bitrate =
            // 1,250,000*8*1e9/1e9 = 10,000,000 bit/s. Calls less than 0.5 s apart return the
            // previous value and leave the sample as it was.
            if (lastBitrateTime == 0) {
                lastBytes = total;
                lastBitrateTime = now;
            } else if (now - lastBitrateTime >= 500_000_000L) {
                bitrate = (total - lastBytes) * 8 * 1_000_000_000L / (now - lastBitrateTime);
                lastBytes = total;
                lastBitrateTime = now;
            }
            return bitrate;
        }
    }

    /** The distinct upper bounds of the camera's auto-exposure target fps ranges. */
    public List<Integer> getSupportedFrameRates(String cameraId) throws CameraAccessException {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Range<Integer>[] ranges = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        List<Integer> rates = new ArrayList<>();
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                // Upper bounds only, in the order the ranges come; e.g. [15,15],[15,30],[30,30]
                // gives [15,30]. A camera reporting no ranges gives an empty list.
                if (!rates.contains(range.getUpper())) rates.add(range.getUpper());
            }
        }
        return rates;
    }

    /** Asks the user about a client not accepted yet, with StreamProbe watching for a hang-up. */
    private boolean admit(ConnectionState state) {
        String id = state.clientId;
        // A known id goes through without asking, even when it comes in on a new socket.
        if (id.equals(acceptedClientId)) return true;
        ConnectionCallback callback = connectionCallback;
        // Without a callback every client is accepted and remembered.
        if (callback == null) {
            acceptedClientId = id;
            return true;
        }
        // Recorded before asking, so a setConnectionAccepted made while onConnectionRequest blocks
        // knows which id it answers.
        pendingClientId = id;
        // The probe keeps watching the socket while this worker blocks in the callback and then
        // answers the current request; run() joins it before parsing again, so the two never read
        // at the same time.
        state.probe = new Thread(new StreamProbe(state), "StreamProbe");
        state.probe.start();
        boolean accepted;
        try {
            // The secure stream setting is passed as the callback's force flag.
            accepted = callback.onConnectionRequest(this, id, state.clientName, StreamSettings.getInstance().secure);
        } catch (Exception e) {
            // Interrupted when the user refuses or the connection is replaced.
            accepted = false;
        }
        if (accepted) {
            acceptedClientId = id;
            state.admitted = true;
        }
        // The request is no longer pending: the probe, still waiting for the next request, must
        // not report a later hang-up. The worker sets running again once the probe has ended.
        state.running = false;
        return accepted;
    }

    /** Removes and stops a session; tells the listeners when it had been set up or started. */
    private void endSession(Session session) {
        Object announced;
        synchronized (sessions) {
            announced = sessions.remove(session);
        }
        // Null means stop already removed the session, or it was never added, so it is stopped
        // once and its bytes are counted once.
        if (announced == null) return;
        synchronized (bitrateLock) {
            closedBytes += session.getBytesSent();
        }
        boolean streamed = session.started || Boolean.TRUE.equals(announced);
        session.stop();
        // Unlike stop(), which posts StopTask to the session's thread, this stops the session on
        // the calling worker and then ends its looper.
        session.workerHandler.getLooper().quitSafely();
        if (streamed) postMessage(1);
    }

    /** Accepts clients; a new client replaces the current one. */
    public class RequestHandler extends Thread {
        public final ServerSocket server;
        /** The current client's worker. */
        public volatile ConnectionState thread;

        public RequestHandler(ServerSocket server) {
            super("RtspServer");
            this.server = server;
        }

        @Override
        public void run() {
            // Closing the server socket makes accept throw, which ends the loop.
            while (!server.isClosed()) {
                Socket client;
                try {
                    client = server.accept();
                } catch (IOException e) {
                    break;
                }
                // One client at a time: the old worker is closed and waited for up to 2 s so that
                // its session ends before the new one can DESCRIBE; after the timeout the new
                // client goes ahead anyway.
                ConnectionState previous = thread;
                if (previous != null && previous.isAlive()) {
                    previous.close();
                    try {
                        previous.join(2000);
                    } catch (InterruptedException e) {
                        // Interrupted by close(): the waiting socket is dropped and the handler
                        // ends.
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                        break;
                    }
                }
                try {
                    // The constructor can throw while opening the streams, which drops only that
                    // socket.
                    ConnectionState state = new ConnectionState(RtspServer.this, client);
                    // Published before start, so a close() from another thread already reaches the
                    // new worker.
                    thread = state;
                    state.start();
                } catch (IOException e) {
                    Log.e(TAG, "Client dropped: " + e.getMessage());
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public void close() {
            // The interrupt breaks a join in run, closing the server socket ends accept, and the
            // current worker is closed last.
            interrupt();
            try {
                server.close();
            } catch (IOException ignored) {
            }
            ConnectionState state = thread;
            if (state != null) state.close();
        }
    }

    /** One client's RTSP connection and its worker thread. */
    public static class ConnectionState extends Thread {
        /**
         * TRACK finds the track number in a SETUP URL; INTERLEAVED and CLIENT_PORT read a channel
         * or port plus an optional second one, e.g. "interleaved=2-3" gives 2 and 3 and
         * "client_port=5000" gives 5000 and null.
         */
        private static final Pattern TRACK = Pattern.compile("trackID=(\\d+)");
        private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)(?:-(\\d+))?");
        private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?");

        public final Socket socket;
        public final BufferedInputStream input;
        public final OutputStream output;
        /**
         * Cleared to end the request loop once the current request is done.
         */
        public volatile boolean running = true;
        public volatile boolean probing = false;
        /** Accepted while its probe still waits for the next request (running is false till then). */
        volatile boolean admitted = false;
        public final RtspServer server;

        volatile String clientId;
        volatile String clientName;
        /**
         * Set by admit on this worker and read and cleared only by this worker, so it needs no
         * volatile.
         */
        Thread probe;
        /**
         * Per-connection RTSP state touched only by the worker: sessionId is the random hex id
         * sent back, contentBase the DESCRIBE URL without its query and with a trailing slash, and
         * transportSet whether SETUP succeeded for the current session.
         */
        private boolean identified = false;
        private Session session;
        private String sessionId;
        private String contentBase;
        private boolean transportSet = false;
        private Config.Orientation orientation;
        private boolean orientationAccepted = false;
        private String userData;

        public ConnectionState(RtspServer server, Socket socket) throws IOException {
            super("RtspConnection");
            this.server = server;
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.input = new BufferedInputStream(socket.getInputStream());
            this.output = socket.getOutputStream();
        }

        /** Ends the connection from outside (server stop, refusal, replacement). */
        public void close() {
            // admitted is cleared so client() stops reporting this connection at once; the
            // interrupt breaks a probe join or a blocked connection request, and closing the
            // socket makes a blocked read throw.
            admitted = false;
            running = false;
            interrupt();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                // Loops while running, or while a probe from admit still has to be joined even
                // though admit has set running false.
                while (running || probe != null) {
                    if (probe != null) {
                        // The probe ends when the next request starts arriving or the client
                        // hangs up; it must not read beside the parser.
                        probe.join();
                        probe = null;
                        // The connection goes on only if the socket survived; when it was closed,
                        // the read just below fails and ends the worker.
                        running = !socket.isClosed();
                        // From here running alone tells whether the client is connected.
                        admitted = false;
                    }
                    Request request = Request.read(input);
                    // Null means the client closed its side between requests.
                    if (request == null) break;
                    if (!handle(request)) break;
                }
            } catch (IOException e) {
                // Logged only for an unexpected end; a close from outside has already set running
                // false.
                if (running) Log.d(TAG, "Connection ended: " + e.getMessage());
            } catch (InterruptedException e) {
                Log.d(TAG, "Connection interrupted");
            } finally {
                running = false;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                // However the loop ends, the current session is ended here; endSession does
                // nothing if stop() already took it.
                if (session != null) server.endSession(session);
                session = null;
            }
        }

        /** Answers one request; false closes the connection. */
        private boolean handle(Request request) throws IOException {
            String cseq = request.header("CSeq");
            // Without CSeq the reply cannot be matched, so 400 goes out without a CSeq header and
            // the connection stays open.
            if (request.method == null || cseq == null) {
                reply(new Response(400, null));
                return true;
            }
            Response response = new Response(200, cseq);
            // The version is checked before identification, so a request that is not RTSP/1.0
            // never triggers admission.
            if (!"RTSP/1.0".equals(request.version)) {
                response.status = 505;
                reply(response);
                return true;
            }
            // Only the first well-formed request identifies the client; later X-Client-Id headers
            // are ignored.
            if (!identified) {
                identified = true;
                String id = request.header("X-Client-Id");
                String name = request.header("X-Client-Name");
                String agent = request.header("User-Agent");
                clientId = id != null && !id.isEmpty() ? id : socket.getInetAddress().getHostAddress();
                clientName = name != null ? name : (agent != null ? agent : clientId);
                // The worker blocks in admit until the user answers; on refusal it tries to send
                // 403, and false closes the connection.
                if (!server.admit(this)) {
                    running = false;
                    response.status = 403;
                    reply(response);
                    return false;
                }
            }
            // Read on every request after admission, so a refused client's data is never
            // forwarded.
            readClientHeaders(request);

            switch (request.method) {
                case "OPTIONS":
                    response.header("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN");
                    break;
                case "DESCRIBE":
                    describe(request, response);
                    break;
                case "SETUP":
                    setup(request, response);
                    break;
                case "PLAY":
                    // PLAY writes its own reply inside the output lock, so it returns here instead
                    // of reaching the shared reply below.
                    return play(request, response);
                case "GET_PARAMETER":
                    // Works as a keep-alive even without a session; a Session header, when sent,
                    // must match.
                    if (!sessionMatches(request)) {
                        response.status = 454;
                    } else if (sessionId != null) {
                        response.header("Session", sessionId);
                    }
                    break;
                case "TEARDOWN":
                    // Clearing the session and transport means a new DESCRIBE and SETUP are needed
                    // before the next PLAY; the connection itself stays open.
                    if (session == null || !sessionMatches(request)) {
                        response.status = 454;
                        break;
                    }
                    response.header("Session", sessionId);
                    Session ended = session;
                    session = null;
                    sessionId = null;
                    transportSet = false;
                    server.endSession(ended);
                    break;
                default:
                    response.status = 501;
                    break;
            }
            reply(response);
            return true;
        }

        /** The client's user data and wanted orientation, when they change. */
        private void readClientHeaders(Request request) {
            String data = request.header("X-Client-Data");
            // Compared with the last value, so the link listener gets each distinct payload once
            // per connection.
            if (data != null && !data.equals(userData)) {
                userData = data;
                server.postLink(data);
            }
            String wanted = request.header("X-Orientation");
            if (wanted != null) {
                Config.Orientation o = null;
                // Unknown values are ignored and the previous orientation stays.
                switch (wanted.trim().toLowerCase()) {
                    case "portrait":
                        o = Config.Orientation.PORTRAIT;
                        break;
                    case "landscape":
                        o = Config.Orientation.LANDSCAPE;
                        break;
                    case "auto":
                        o = Config.Orientation.AUTO;
                        break;
                }
                // The callback is asked only when the wanted value changes; its answer decides
                // whether describe applies it, so e.g. a refused landscape leaves the encoder's
                // own orientation.
                if (o != null && o != orientation) {
                    orientation = o;
                    ConnectionCallback callback = server.connectionCallback;
                    orientationAccepted = callback == null || callback.onOrientationChanged(server, o);
                }
            }
        }

        /** A Session header, when sent, must name this connection's session. */
        private boolean sessionMatches(Request request) {
            String header = request.header("Session");
            if (header == null) return true;
            // Parameters after ';' are dropped, e.g. "1A2B;timeout=60" compares "1A2B"; with no
            // session yet, a sent header never matches because sessionId is null.
            int semicolon = header.indexOf(';');
            String id = (semicolon >= 0 ? header.substring(0, semicolon) : header).trim();
            return id.equals(sessionId);
        }

        /** Builds the session for the camera stream and answers its SDP. */
        private void describe(Request request, Response response) {
            // getQueryParameter throws UnsupportedOperationException for an opaque URI such as
            // "rtsp:cam"; that and a value that is not a number both answer 400.
            Uri query = Uri.parse(request.uri);
            StreamSettings settings = StreamSettings.getInstance();
            // A clone, so query values change only this stream and not the shared encoder
            // settings.
            Config config = settings.encoder.clone();
            try {
                String w = query.getQueryParameter("w"), h = query.getQueryParameter("h"), fps = query.getQueryParameter("fps");
                if (w != null) config.width = Integer.parseInt(w);
                if (h != null) config.height = Integer.parseInt(h);
                // e.g. ?w=1280&h=720 sets width and height and keeps the configured framerate.
                if (fps != null) config.framerate = Integer.parseInt(fps);
            } catch (NumberFormatException | UnsupportedOperationException e) {
                response.status = 400;
                return;
            }
            if (orientation != null && orientationAccepted) config.streamOrientation = orientation;

            // A repeated DESCRIBE replaces the session: the old one is ended and its transport has
            // to be set up again.
            if (session != null) {
                Session previous = session;
                session = null;
                sessionId = null;
                transportSet = false;
                server.endSession(previous);
            }

            CameraApi camera = server.camera;
            // Any codec value other than h263, in any case, gives H.264.
            VideoStream stream = "h263".equalsIgnoreCase(query.getQueryParameter("codec"))
                    ? new H263Stream(settings.sourceType.id) : new H264Stream(settings.sourceType.id);
            try {
                camera.selectPreviewSize(config);
                stream.defaultConfig = config;
                camera.setVideoSettings(config);
                camera.setStreamListener(stream);
                // A missing preview surface is only logged, so DESCRIBE still answers; the stream
                // is prepared either way.
                try {
                    camera.startStream();
                    camera.startPreview();
                    if (camera.isOpened()) camera.updateRotation(server);
                } catch (InvalidSurfaceException e) {
                    Log.e(TAG, "No preview surface: " + e.getMessage());
                }
                stream.prepare();
            } catch (IOException | RuntimeException e) {
                // Error 1 goes to the listeners and 500 to the client, and no session is kept.
                server.postError(e, 1);
                response.status = 500;
                return;
            }

            Session s = new Session();
            s.videoStream = stream;
            s.listener = settings.callback;
            s.host = socket.getInetAddress().getHostAddress();
            s.origin = socket.getLocalAddress().getHostAddress();
            String uri = request.uri;
            int q = uri.indexOf('?');
            contentBase = q >= 0 ? uri.substring(0, q) : uri;
            if (!contentBase.endsWith("/")) contentBase += "/";
            s.uri = contentBase;
            synchronized (server.sessions) {
                // FALSE marks a session not set up yet, so ending it before SETUP posts no message
                // 1 unless it had started.
                server.sessions.put(s, Boolean.FALSE);
            }
            s.mainHandler.post(new ReadyNotifier(s));
            session = s;
            // A non-negative random 63-bit value in upper-case hex; e.g. 255 would become "FF".
            sessionId = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE).toUpperCase();

            response.header("Content-Base", contentBase);
            response.header("Content-Type", "application/sdp");
            response.body = s.getSessionDescription().getBytes(StandardCharsets.UTF_8);
        }

        /** Sets up the RTP transport: interleaved in this connection, or UDP to the client's ports. */
        private void setup(Request request, Response response) throws IOException {
            // SETUP before DESCRIBE answers 455.
            if (session == null) {
                response.status = 455;
                return;
            }
            if (!sessionMatches(request)) {
                response.status = 454;
                return;
            }
            Matcher track = TRACK.matcher(request.uri);
            // Only track 0 exists; a URL without trackID is taken as track 0.
            if (track.find() && !"0".equals(track.group(1))) {
                response.status = 404;
                return;
            }
            String transport = request.header("Transport");
            if (transport == null) {
                response.status = 461;
                return;
            }
            // Only the first offered transport is considered; a client offering UDP first under
            // the tcp setting gets 461 and has to retry.
            transport = transport.split(",")[0].trim();
            VideoStream stream = session.videoStream;
            // The SSRC as 8 upper-case hex digits, e.g. 0x1A2B gives 00001A2B.
            String ssrc = String.format("%08X", stream.getSSRC());
            if (transport.startsWith("RTP/AVP/TCP")) {
                Matcher m = INTERLEAVED.matcher(transport);
                int rtp = 0;
                int rtcp = 1;
                if (m.find()) {
                    rtp = Integer.parseInt(m.group(1));
                    // Example: "interleaved=4" gives channels 4 and 5, and no interleaved
                    // parameter gives 0 and 1.
                    rtcp = m.group(2) != null ? Integer.parseInt(m.group(2)) : rtp + 1;
                }
                // RTP then goes into this connection's own output stream, mixed with replies,
                // which is why replies lock on output.
                stream.setTcpOutput(output, (byte) rtp, (byte) rtcp);
                response.header("Transport", "RTP/AVP/TCP;unicast;interleaved=" + rtp + "-" + rtcp + ";ssrc=" + ssrc);
            } else if (transport.startsWith("RTP/AVP") && !transport.contains("multicast")
                    && !"tcp".equalsIgnoreCase(AppSettings.instance.getProtocol())) {
                // Reached only for a unicast RTP/AVP or RTP/AVP/UDP offer while the protocol
                // setting is not "tcp"; multicast always falls to the 461 below.
                Matcher m = CLIENT_PORT.matcher(transport);
                if (!m.find()) {
                    response.status = 461;
                    return;
                }
                int rtp = Integer.parseInt(m.group(1));
                int rtcp = m.group(2) != null ? Integer.parseInt(m.group(2)) : rtp + 1;
                // Packets go to the address the RTSP connection came from, never to a destination
                // named in the header.
                stream.setDestinationAddress(socket.getInetAddress());
                stream.setDestinationPorts(rtp, rtcp);
                int[] local = stream.getLocalPorts();
                response.header("Transport", "RTP/AVP/UDP;unicast;client_port=" + rtp + "-" + rtcp
                        + ";server_port=" + local[0] + "-" + local[1] + ";ssrc=" + ssrc);
            } else {
                response.status = 461;
                return;
            }
            transportSet = true;
            // Clients are told to send keep-alives within 60 s.
            response.header("Session", sessionId + ";timeout=60");
            synchronized (server.sessions) {
                // Checked first so that a session stop() already removed is not put back.
                if (server.sessions.containsKey(session)) server.sessions.put(session, Boolean.TRUE);
            }
            // Message 4 goes out for every successful SETUP, including a repeated one.
            server.postMessage(4);
        }

        /**
         * Starts the session (a PLAY on a started session is only answered). The answer is written
         * before any RTP packet can go out on this connection (the packets wait for the output lock).
         */
        private boolean play(Request request, Response response) throws IOException {
            // PLAY before a successful SETUP answers 455.
            if (session == null || !transportSet) {
                response.status = 455;
                reply(response);
                return true;
            }
            if (!sessionMatches(request)) {
                response.status = 454;
                reply(response);
                return true;
            }
            Session s = session;
            VideoStream stream = s.videoStream;
            boolean wasStarted = s.started;
            // Read before taking the output lock: a sending packetizer holds the RtpSocket's lock
            // while it waits for the output lock.
            int seq = stream.packetizer.socket.getSequence();
            long rtpTime = stream.packetizer.socket.getRtpTime(System.nanoTime() / 1000);
            synchronized (output) {
                try {
                    // A second PLAY on a started session only answers again with the current seq
                    // and rtptime.
                    if (!wasStarted) s.start();
                } catch (IOException | RuntimeException e) {
                    server.postError(e, 1);
                    response.status = 500;
                    reply(response);
                    return true;
                }
                response.header("Session", sessionId);
                response.header("Range", "npt=0.000-");
                response.header("RTP-Info", "url=" + contentBase + "trackID=0;seq=" + seq + ";rtptime=" + rtpTime);
                reply(response);
            }
            // Message 0 is posted after the reply and only for the first PLAY of this session.
            if (!wasStarted) server.postMessage(0);
            return true;
        }

        private void reply(Response response) throws IOException {
            StringBuilder head = new StringBuilder();
            // Status line, CSeq, the collected headers, Content-Length only with a body, then the
            // blank line; e.g. a GET_PARAMETER without a session gives "RTSP/1.0 200 OK", "CSeq:
            // 5" and an empty line.
            head.append("RTSP/1.0 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
            if (response.cseq != null) head.append("CSeq: ").append(response.cseq).append("\r\n");
            head.append(response.headers);
            if (response.body != null) head.append("Content-Length: ").append(response.body.length).append("\r\n");
            head.append("\r\n");
            byte[] bytes = head.toString().getBytes(StandardCharsets.UTF_8);
            // Head and body go out under the output lock, so interleaved RTP packets cannot land
            // between them.
            synchronized (output) {
                output.write(bytes);
                if (response.body != null) output.write(response.body);
                output.flush();
            }
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 400: return "Bad Request";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 454: return "Session Not Found";
                case 455: return "Method Not Valid in This State";
                case 461: return "Unsupported Transport";
                case 500: return "Internal Server Error";
                case 501: return "Not Implemented";
                case 505: return "RTSP Version Not Supported";
                // Status codes not listed get the generic phrase.
                default: return "Error";
            }
        }
    }

    /** An RTSP response being built. */
    static class Response {
        int status;
        final String cseq;
        /**
         * Header lines kept already formatted, each ending in CR LF, in the order they were added.
         */
        final StringBuilder headers = new StringBuilder();
        byte[] body;

        Response(int status, String cseq) {
            this.status = status;
            this.cseq = cseq;
        }

        void header(String name, String value) {
            headers.append(name).append(": ").append(value).append("\r\n");
        }
    }

    /** An RTSP request (RFC 2326 §6): request line and headers (a body is read and skipped). */
    static class Request {
        String method;
        String uri;
        String version;
        /**
         * Keys are case-insensitive, so "cseq" and "CSeq" are the same header, and a repeated
         * header keeps its last value.
         */
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        String header(String name) {
            return headers.get(name);
        }

        /**
         * Reads the next request, skipping interleaved binary data ('$' frames, such as the
         * client's RTCP reports) and empty lines. Returns null at the end of the stream; a request
         * line that is not "METHOD URI VERSION" gives a request without method.
         */
        static Request read(BufferedInputStream in) throws IOException {
            String line;
            while (true) {
                int c = in.read();
                if (c < 0) return null;
                if (c == '$') {
                    // An interleaved frame is '$', one channel byte, a 16-bit big-endian length
                    // and the payload; e.g. length bytes 0x00 0x1C skip 28 bytes. A -1 from either
                    // length read makes the length negative, which ends the stream.
                    in.read(); // channel
                    int length = (in.read() << 8) | in.read();
                    if (length < 0) return null;
                    for (int skipped = 0; skipped < length; skipped++) {
                        if (in.read() < 0) return null;
                    }
                    continue;
                }
                // Stray CR or LF between requests is skipped.
                if (c == '\r' || c == '\n') continue;
                line = (char) c + readLine(in);
                break;
            }
            Request request = new Request();
            String[] parts = line.trim().split(" +");
            if (parts.length == 3) {
                request.method = parts[0];
                request.uri = parts[1];
                request.version = parts[2];
            }
            String header;
            while (!(header = readLine(in)).isEmpty()) {
                int colon = header.indexOf(':');
                // Lines without a colon, or starting with one, are dropped.
                if (colon > 0) request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            String length = request.header("Content-Length");
            if (length != null) {
                int n;
                try {
                    n = Integer.parseInt(length.trim());
                } catch (NumberFormatException e) {
                    n = 0;
                }
                // The body is read in full so the next request starts at the right byte, then
                // discarded; a length that cannot be parsed, or a negative one, reads nothing.
                byte[] body = new byte[Math.max(n, 0)];
                int read = 0;
                while (read < body.length) {
                    int r = in.read(body, read, body.length - read);
                    // Closing in the middle of a body is an error, unlike closing between
                    // requests.
                    if (r < 0) throw new EOFException();
                    read += r;
                }
            }
            return request;
        }

        /** A line up to LF, without CR LF, decoded as UTF-8. */
        private static String readLine(BufferedInputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream(128);
            int c;
            // Raw bytes are collected up to LF so multi-byte UTF-8 in headers decodes as a whole;
            // end of stream in mid-line throws.
            while ((c = in.read()) != '\n') {
                if (c < 0) throw new EOFException();
                line.write(c);
            }
            byte[] bytes = line.toByteArray();
            int n = bytes.length;
            // Only one trailing CR is removed, so both CRLF and bare LF line endings work.
            if (n > 0 && bytes[n - 1] == '\r') n--;
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }
    }
}
