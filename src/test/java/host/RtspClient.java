/*
 * Drives an RTSP session over one TCP socket and reads its RTP. Each request writes a
 * CSeq-numbered message, then loops on readMessage until the response with that CSeq arrives.
 * Interleaved '$' frames on the RTP channel read in the meantime are queued in pending for
 * readRtp, and requests from the server are dropped. describe fills sdp and contentBase, which
 * controlUrl resolves track controls against. setupTcp or setupUdp then fixes the session and
 * where readRtp gets packets, so SETUP must come before reading; request and the TCP branch of
 * readRtp share the stream under the object's lock.
 */
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain RTSP client (RFC 2326) over a real socket: OPTIONS, DESCRIBE, SETUP (RTP over the RTSP
 * connection, "interleaved", or over UDP), PLAY, GET_PARAMETER, TEARDOWN, any other request, and
 * reading the RTP packets of the set-up track. Extra request headers go in {@link #headers} (sent
 * with every request) or per request. Calls block the calling thread; one thread at a time.
 */
public final class RtspClient implements Closeable {

    /** An RTSP response: status line, headers (names case-insensitive) and body. */
    public static final class Response {
        public final int status;
        public final String reason;
        /**
         * Case-insensitive, so header("cseq") finds a server's "CSeq".
         */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Response(int status, String reason, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public final String host;
    public final int port;
    /** The presentation URL, rtsp://host:port/ by default. */
    public String url;
    /** Headers sent with every request (after CSeq, Session and User-Agent). */
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Session id from the last SETUP, sent with later requests. */
    public String session;
    /** SDP of the last DESCRIBE. */
    public String sdp;
    /** Content-Base (or the request URL) of the last DESCRIBE: base of relative control URLs. */
    public String contentBase;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * cseq numbers requests from 1. rtpChannel stays -1 until setupTcp succeeds, so no frames are
     * queued before that. rtpSocket being non-null means UDP mode.
     */
    private int cseq;
    private int rtpChannel = -1;
    private DatagramSocket rtpSocket, rtcpSocket;
    private final ArrayDeque<RtpPacket> pending = new ArrayDeque<>();

    /** Connects to host:port (timeouts in ms for connecting and for each read). */
    public RtspClient(String host, int port, int timeoutMs) throws IOException {
        this.host = host;
        this.port = port;
        this.url = "rtsp://" + host + ":" + port + "/";
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        // The same timeout bounds each read, so a silent server makes request throw
        // SocketTimeoutException instead of blocking.
        socket.setSoTimeout(timeoutMs);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    public RtspClient(String host, int port) throws IOException {
        this(host, port, 10_000);
    }

    public Socket socket() {
        return socket;
    }

    /** Sends a request and waits for its response (RTP frames arriving meanwhile are kept). */
    public synchronized Response request(String method, String uri, Map<String, String> extra, String body) throws IOException {
        int seq = ++cseq;
        StringBuilder r = new StringBuilder();
        r.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
        r.append("CSeq: ").append(seq).append("\r\n");
        // Session is sent once a SETUP stored one, and no longer after teardown clears it.
        if (session != null) r.append("Session: ").append(session).append("\r\n");
        r.append("User-Agent: host-rtsp-client\r\n");
        // Shared headers come before the per-request ones. A name present in both maps is sent
        // twice.
        for (Map.Entry<String, String> h : headers.entrySet()) r.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        if (extra != null) {
            for (Map.Entry<String, String> h : extra.entrySet()) r.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Content-Length is sent only when there is a body.
        if (content.length > 0) r.append("Content-Length: ").append(content.length).append("\r\n");
        r.append("\r\n");
        out.write(r.toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
        while (true) {
            Response resp = readMessage();
            if (resp == null) continue; // an RTP frame or a request from the server
            String c = resp.header("CSeq");
            // A response without CSeq is taken as the answer. One with another CSeq, such as a
            // late answer to an earlier request, is skipped.
            if (c == null || c.trim().equals(Integer.toString(seq))) return resp;
        }
    }

    public Response request(String method, String uri) throws IOException {
        return request(method, uri, null, null);
    }

    public Response options() throws IOException {
        return request("OPTIONS", url);
    }

    /** DESCRIBE with Accept: application/sdp; keeps {@link #sdp} and {@link #contentBase}. */
    public Response describe() throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept", "application/sdp");
        Response r = request("DESCRIBE", url, h, null);
        if (r.status == 200) {
            sdp = r.bodyText();
            String base = r.header("Content-Base");
            if (base == null) base = r.header("Content-Location");
            // Content-Base takes precedence over Content-Location. With neither, the request URL
            // becomes the base.
            contentBase = base != null ? base : url;
        }
        return r;
    }

    /** The URL of an SDP control attribute, resolved against the content base. */
    public String controlUrl(String control) {
        String base = contentBase != null ? contentBase : url;
        // A null or "*" control means the base itself, and an absolute rtsp URL is used as is.
        // Anything else is joined to the base with one slash: a base ending in "/live" and control
        // "track1" give ".../live/track1".
        if (control == null || control.equals("*")) return base;
        if (control.toLowerCase(Locale.ROOT).startsWith("rtsp://")) return control;
        return base.endsWith("/") ? base + control : base + "/" + control;
    }

    /** SETUP of a track with RTP/RTCP over this connection on channels rtp and rtp+1. */
    public Response setupTcp(String trackUrl, int rtp) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Transport", "RTP/AVP/TCP;unicast;interleaved=" + rtp + "-" + (rtp + 1));
        Response r = request("SETUP", trackUrl, h, null);
        afterSetup(r);
        if (r.status == 200) {
            rtpChannel = rtp;
            String t = r.header("Transport");
            String ch = t == null ? null : param(t, "interleaved");
            // The server may choose other channels. Its interleaved value overrides the requested
            // one, so "interleaved=2-3" makes 2 the RTP channel.
            if (ch != null) rtpChannel = Integer.parseInt(ch.split("-")[0].trim());
        }
        return r;
    }

    /** SETUP of a track over UDP: opens an even/odd local port pair and offers it as client_port. */
    public Response setupUdp(String trackUrl) throws IOException {
        openUdpPorts();
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Transport", "RTP/AVP;unicast;client_port=" + rtpSocket.getLocalPort() + "-" + rtcpSocket.getLocalPort());
        Response r = request("SETUP", trackUrl, h, null);
        afterSetup(r);
        return r;
    }

    private void afterSetup(Response r) {
        String s = r.header("Session");
        // A Session header may carry parameters such as a timeout after ';'. Only the id before it
        // is kept and sent later.
        if (r.status == 200 && s != null) session = s.split(";")[0].trim();
    }

    private void openUdpPorts() throws SocketException {
        // Sockets from an earlier UDP SETUP are closed first, so repeating setupUdp does not pile
        // them up.
        closeUdp();
        for (int attempt = 0; attempt < 50; attempt++) {
            // Port 0 lets the OS choose. RTP needs an even port with RTCP on the next one, so an
            // odd port or a busy p + 1 leads to another try, up to 50 before giving up.
            DatagramSocket a = new DatagramSocket(0, loopbackOrAny());
            int p = a.getLocalPort();
            if (p % 2 == 0) {
                try {
                    rtcpSocket = new DatagramSocket(p + 1, loopbackOrAny());
                    rtpSocket = a;
                    rtpSocket.setReceiveBufferSize(1 << 21);
                    return;
                } catch (SocketException busy) {
                    // try another pair
                }
            }
            a.close();
        }
        throw new SocketException("no free UDP port pair");
    }

    private InetAddress loopbackOrAny() {
        // Binding to the TCP socket's local address keeps the UDP ports on the interface through
        // which the server is reached.
        InetAddress a = socket.getLocalAddress();
        return a != null ? a : InetAddress.getLoopbackAddress();
    }

    public Response play() throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Range", "npt=0.000-");
        return request("PLAY", url, h, null);
    }

    /** GET_PARAMETER without a body: the keep-alive. */
    public Response getParameter() throws IOException {
        return request("GET_PARAMETER", url);
    }

    public Response teardown() throws IOException {
        Response r = request("TEARDOWN", url);
        // Cleared so that later requests stop sending the ended session's id.
        session = null;
        return r;
    }

    /**
     * The next RTP packet of the set-up track (TCP channel or UDP port), waiting up to
     * {@code timeoutMs}; null on timeout. RTCP packets are skipped.
     */
    public RtpPacket readRtp(int timeoutMs) throws IOException {
        // UDP mode touches neither pending nor the TCP stream, so it reads outside the lock. Each
        // call uses a fresh 64 KiB buffer, enough for any UDP datagram.
        if (rtpSocket != null) {
            byte[] buf = new byte[65536];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            rtpSocket.setSoTimeout(timeoutMs);
            try {
                rtpSocket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return RtpPacket.parse(buf, 0, p.getLength());
        }
        synchronized (this) {
            // Packets already queued while a request waited for its response are returned first,
            // without reading.
            if (!pending.isEmpty()) return pending.poll();
            // The connection's timeout is replaced only for this wait. finally restores it, so
            // later requests keep their own limit.
            int old = socket.getSoTimeout();
            socket.setSoTimeout(timeoutMs);
            try {
                while (pending.isEmpty()) readMessage();
            } catch (SocketTimeoutException e) {
                return null;
            } finally {
                socket.setSoTimeout(old);
            }
            return pending.poll();
        }
    }

    /** Reads one message: returns a response, or null after keeping an RTP frame or skipping a request. */
    private Response readMessage() throws IOException {
        // '$' starts an interleaved frame: a 1-byte channel, a 2-byte big-endian length, then the
        // data. Frames on other channels, RTCP on rtp + 1 among them, and frames shorter than 12
        // bytes are read and dropped.
        int first = in.readUnsignedByte();
        if (first == '$') {
            int channel = in.readUnsignedByte();
            int len = in.readUnsignedShort();
            byte[] data = new byte[len];
            in.readFully(data);
            if (channel == rtpChannel && len >= 12) pending.add(RtpPacket.parse(data, 0, len));
            return null;
        }
        String line = (char) first + readLine();
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String l;
        while (!(l = readLine()).isEmpty()) {
            int c = l.indexOf(':');
            if (c > 0) h.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
        // The body is consumed even for server requests, so the next read starts at a message
        // boundary. A request then returns null because its line does not start with "RTSP/".
        int length = h.containsKey("Content-Length") ? Integer.parseInt(h.get("Content-Length")) : 0;
        byte[] body = new byte[length];
        in.readFully(body);
        if (!line.startsWith("RTSP/")) return null;
        String[] parts = line.split(" ", 3);
        // "RTSP/1.0 200 OK" gives status 200 and reason "OK". Limiting the split to 3 parts keeps
        // spaces inside the reason.
        Response r = new Response(Integer.parseInt(parts[1].trim()), parts.length > 2 ? parts[2] : "", body);
        r.headers.putAll(h);
        return r;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            int c = in.read();
            if (c < 0) throw new EOFException("connection closed by the server");
            if (c == '\n') break;
            // CR is dropped, so both CRLF and a bare LF end a line. End of stream throws instead
            // of returning a partial line.
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** A parameter of a Transport header ("name=value;..."), or null. */
    public static String param(String transport, String name) {
        for (String p : transport.split(";")) {
            int e = p.indexOf('=');
            // Names match case-insensitively and the first match wins. A part without '=', such as
            // "unicast", is skipped.
            if (e > 0 && p.substring(0, e).trim().equalsIgnoreCase(name)) return p.substring(e + 1).trim();
        }
        return null;
    }

    private void closeUdp() {
        if (rtpSocket != null) rtpSocket.close();
        if (rtcpSocket != null) rtcpSocket.close();
        rtpSocket = rtcpSocket = null;
    }

    @Override
    public void close() {
        closeUdp();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The parts of an SDP the client needs: first video media's rtpmap, fmtp and control. */
    public static final class Sdp {
        public String rtpmap, control;
        public final Map<String, String> fmtp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public static Sdp parse(String sdp) {
            Sdp s = new Sdp();
            boolean inVideo = false, seen = false;
            for (String raw : sdp.split("\r?\n")) {
                String l = raw.trim();
                if (l.startsWith("m=")) {
                    // Only the first m=video section is collected. Any later m= line, a second
                    // video section included, ends it, and seen keeps it from reopening.
                    inVideo = !seen && l.startsWith("m=video");
                    seen |= inVideo;
                } else if (inVideo && l.startsWith("a=control:")) {
                    // substring(10) drops the "a=control:" prefix, leaving a relative or absolute
                    // control for controlUrl.
                    s.control = l.substring(10);
                } else if (inVideo && l.startsWith("a=rtpmap:")) {
                    // Keeps the text after the payload type, so "a=rtpmap:96 H264/90000" gives
                    // "H264/90000".
                    s.rtpmap = l.substring(l.indexOf(' ') + 1);
                } else if (inVideo && l.startsWith("a=fmtp:")) {
                    // The parameters after the payload type are split on ';' into name=value
                    // entries with trimmed names and values. A part without '=' is skipped.
                    for (String p : l.substring(l.indexOf(' ') + 1).split(";")) {
                        int e = p.indexOf('=');
                        if (e > 0) s.fmtp.put(p.substring(0, e).trim(), p.substring(e + 1).trim());
                    }
                }
            }
            return s;
        }
    }
}
