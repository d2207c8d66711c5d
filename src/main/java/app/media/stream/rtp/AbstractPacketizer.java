/*
 * Subclasses implement run() as the read-and-send loop, and this base owns the RtpSocket, the
 * input stream and the thread that runs the loop. Callers set the input stream and either a UDP
 * destination or the TCP output, then call start(). The loop keeps going while running is true;
 * stop() clears that flag, unblocks the loop and closes the sockets.
 */
package app.media.stream.rtp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Reads an encoded stream on its own thread and sends it as RTP packets through its RtpSocket.
 */
public abstract class AbstractPacketizer implements Runnable {

    /** Largest RTP payload, so that a packet fits a 1500-byte MTU with IP/UDP headers. */
    public static final int MAX_PAYLOAD = 1400;

    /**
     * Created with the packetizer, so getSSRC() and getLocalPorts() can answer before start().
     */
    public RtpSocket socket = new RtpSocket();
    public InputStream is;
    public Thread thread;
    public volatile boolean running = false;

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    public void setDestination(InetAddress address, int rtpPort, int rtcpPort) {
        socket.setDestination(address, rtpPort, rtcpPort);
    }

    public void setTcpOutput(OutputStream output, byte rtpChannel, byte rtcpChannel) {
        socket.setTcpOutput(output, rtpChannel, rtcpChannel);
    }

    public long getSSRC() {
        return socket.getSSRC();
    }

    public int[] getLocalPorts() throws IOException {
        return socket.getLocalPorts();
    }

    public long getBytesSent() {
        return socket.getBytesSent();
    }

    public synchronized void start() {
        // A second start() while a thread exists does nothing. stop() clears the field, so start()
        // after stop() runs a new thread, and that thread needs a new stream because stop() closed
        // this one.
        if (thread != null) return;
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    /** Stops the thread; closing the input stream unblocks a pending read. */
    public synchronized void stop() {
        // Cleared first, so run() treats the IOException from the closed stream as a stop and does
        // not log it as an error.
        running = false;
        Thread t = thread;
        thread = null;
        if (t == null) {
            // Not running: the UDP sockets a SETUP may have opened are closed all the same.
            socket.close();
            return;
        }
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            Log.d("Packetizer", "close: " + e.getMessage());
        }
        t.interrupt();
        // Joining its own thread would only wait out the timeout, so a stop() called from inside
        // run() skips the join.
        if (t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        socket.close();
    }
}
