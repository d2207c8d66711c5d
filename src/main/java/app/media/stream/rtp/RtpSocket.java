/*
 * Packetizers call send() for every payload. It writes the 12-byte RTP header into one shared
 * packet buffer, wraps it for the transport in use, and, once enough time has passed, emits a
 * sender report from the counters it keeps. setDestination and setTcpOutput each clear the other,
 * so the last call picks UDP or TCP; UDP sockets open lazily and close() drops them. The SSRC, the
 * timestamp base and the first sequence number are random per instance, and the mutable state is
 * guarded by the instance lock.
 */
package app.media.stream.rtp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Sends RTP packets (RFC 3550) with a 90 kHz clock and payload type 96, over UDP or interleaved in
 * the RTSP connection (RFC 2326 §10.12: '$', channel, 16-bit length, packet). Every ~3 s it also
 * sends an RTCP sender report on the RTCP port or channel.
 */
public class RtpSocket {

    public static final int HEADER_LENGTH = 12;
    public static final int PAYLOAD_TYPE = 96;
    public static final int CLOCK_RATE = 90000;
    private static final long REPORT_INTERVAL_NS = 3_000_000_000L;

    private final int ssrc;
    private final int timestampBase;
    private int sequence;

    private DatagramSocket rtpSocket;
    private DatagramSocket rtcpSocket;
    private InetAddress destination;
    private int rtpPort;
    private int rtcpPort;

    private OutputStream tcpOutput;
    private byte rtpChannel;
    private byte rtcpChannel;

    /**
     * Room for the 4-byte interleaved prefix, the header and the largest 16-bit payload. All sends
     * share it, which is one reason send() is synchronized.
     */
    private final byte[] packet = new byte[4 + HEADER_LENGTH + 65535];
    private volatile long bytesSent = 0;
    private int packetCount = 0;
    private int octetCount = 0;
    /**
     * Packets and payload octets sent, and when the last report went out; send() updates them
     * under the lock and sendReport reads them.
     */
    private long lastReport = 0;

    public RtpSocket() {
        SecureRandom random = new SecureRandom();
        ssrc = random.nextInt();
        timestampBase = random.nextInt();
        // The sequence starts somewhere in 0..65535 and wraps at 16 bits in send().
        sequence = random.nextInt(0x10000);
    }

    public synchronized void setDestination(InetAddress address, int rtpPort, int rtcpPort) {
        this.destination = address;
        this.rtpPort = rtpPort;
        this.rtcpPort = rtcpPort;
        this.tcpOutput = null;
    }

    /** RTP and RTCP go interleaved on the RTSP connection; writes lock on the stream. */
    public synchronized void setTcpOutput(OutputStream output, byte rtpChannel, byte rtcpChannel) {
        this.tcpOutput = output;
        this.rtpChannel = rtpChannel;
        this.rtcpChannel = rtcpChannel;
        this.destination = null;
    }

    /** The local UDP ports {rtp, rtcp}, opening the sockets if needed. */
    public synchronized int[] getLocalPorts() throws IOException {
        openSockets();
        return new int[]{rtpSocket.getLocalPort(), rtcpSocket.getLocalPort()};
    }

    private void openSockets() throws IOException {
        if (rtpSocket == null) rtpSocket = new DatagramSocket();
        if (rtcpSocket == null) rtcpSocket = new DatagramSocket();
    }

    public long getSSRC() {
        // Masked to an unsigned 32-bit value, so an SSRC int of -1 reads as 4294967295.
        return ssrc & 0xFFFFFFFFL;
    }

    /** Sequence number of the next packet. */
    public synchronized int getSequence() {
        return sequence;
    }

    /** The RTP timestamp of a presentation time in µs (the System.nanoTime()/1000 clock). */
    public long getRtpTime(long presentationTimeUs) {
        // Example: 1,000,000 µs is 90,000 ticks. A negative int base is sign-extended, which the
        // 32-bit mask turns into the same value modulo 2^32.
        return (timestampBase + presentationTimeUs * CLOCK_RATE / 1_000_000L) & 0xFFFFFFFFL;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Sends one RTP packet carrying payload[offset, offset+length) with the timestamp of
     * presentationTimeUs. Without a destination the packet is dropped.
     */
    public synchronized void send(byte[] payload, int offset, int length, long presentationTimeUs,
                                  boolean marker) throws IOException {
        OutputStream tcp = tcpOutput;
        if (tcp == null && destination == null) return;
        // With TCP the RTP packet starts at index 4, leaving room for the interleaved prefix
        // written below.
        int start = tcp != null ? 4 : 0;
        long timestamp = getRtpTime(presentationTimeUs);
        byte[] p = packet;
        p[start] = (byte) 0x80; // V=2, P=0, X=0, CC=0
        p[start + 1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
        p[start + 2] = (byte) (sequence >> 8);
        p[start + 3] = (byte) sequence;
        putInt(p, start + 4, (int) timestamp);
        putInt(p, start + 8, ssrc);
        System.arraycopy(payload, offset, p, start + HEADER_LENGTH, length);
        int size = HEADER_LENGTH + length;
        sequence = (sequence + 1) & 0xFFFF;

        if (tcp != null) {
            p[0] = '$';
            p[1] = rtpChannel;
            // The length is that of the RTP packet alone, header included: 12 + 1400 = 1412 for a
            // full payload.
            p[2] = (byte) (size >> 8);
            p[3] = (byte) size;
            synchronized (tcp) {
                tcp.write(p, 0, size + 4);
                tcp.flush();
            }
        } else {
            // Opens the sockets if nothing has opened them yet or close() dropped them.
            openSockets();
            rtpSocket.send(new DatagramPacket(p, size, destination, rtpPort));
        }
        bytesSent += size;
        packetCount++;
        // bytesSent counts headers too, while octetCount counts only payload bytes, as the sender
        // report's octet count expects.
        octetCount += length;

        long now = System.nanoTime();
        if (now - lastReport >= REPORT_INTERVAL_NS) {
            lastReport = now;
            sendReport(now / 1000);
        }
    }

    /** RTCP sender report (RFC 3550 §6.4.1) with no report blocks. */
    private void sendReport(long nowUs) throws IOException {
        // 28 bytes: header, SSRC, 64-bit NTP time, RTP time, packet count and octet count. The
        // first 4 bytes of r hold the TCP prefix when TCP is used.
        byte[] r = new byte[4 + 28];
        int s = tcpOutput != null ? 4 : 0;
        r[s] = (byte) 0x80;
        r[s + 1] = (byte) 200;
        r[s + 2] = 0;
        r[s + 3] = 6; // length in 32-bit words minus one
        putInt(r, s + 4, ssrc);
        long millis = System.currentTimeMillis();
        long seconds = millis / 1000 + 2208988800L; // NTP epoch is 1900
        // Milliseconds become a 32-bit fraction of a second: 500 ms gives 500 * 2^32 / 1000 =
        // 2^31.
        long fraction = ((millis % 1000) << 32) / 1000;
        putInt(r, s + 8, (int) seconds);
        putInt(r, s + 12, (int) fraction);
        // The RTP time of the same moment, on the clock getRtpTime uses, pairs the wall-clock NTP
        // time with the media clock.
        putInt(r, s + 16, (int) getRtpTime(nowUs));
        putInt(r, s + 20, packetCount);
        putInt(r, s + 24, octetCount);
        if (tcpOutput != null) {
            r[0] = '$';
            r[1] = rtcpChannel;
            r[2] = 0;
            r[3] = 28;
            synchronized (tcpOutput) {
                tcpOutput.write(r);
                tcpOutput.flush();
            }
        } else {
            // send() opened the sockets before calling here.
            rtcpSocket.send(new DatagramPacket(r, 28, destination, rtcpPort));
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        // Big-endian, as network byte order requires.
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    /** Closes the UDP sockets; a later send opens new ones. */
    public synchronized void close() {
        if (rtpSocket != null) rtpSocket.close();
        if (rtcpSocket != null) rtcpSocket.close();
        rtpSocket = null;
        rtcpSocket = null;
    }
}
