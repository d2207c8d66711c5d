/*
 * The loop in run() is the whole path: it skips the container header, collects bytes into picture
 * until the next start code, and then sendPicture cuts the finished picture into payloads. zeros
 * counts the zero bytes just before the current one, which is how a start code whose zero bytes
 * are already stored gets seen. picture grows by doubling and is reused for every picture.
 */
package app.media.stream.rtp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RTP payload format for H.263 (RFC 4629, H263-1998). Reads the MediaRecorder output (a 3GPP
 * stream written to a pipe: everything up to the "mdat" box header is skipped), splits it at
 * picture start codes and sends each picture with the 2-byte payload header. The first packet of
 * a picture has P=1 and drops the two zero bytes of the start code; the last has the marker bit.
 * Timestamps are the times the pictures are read, on a 90 kHz clock.
 */
public class H263Packetizer extends AbstractPacketizer {

    private static final String TAG = "H263Packetizer";

    private final byte[] payload = new byte[MAX_PAYLOAD];
    private byte[] picture = new byte[64 * 1024];

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(is, 8192);
            skipToMediaData(in);
            int length = 0;
            int zeros = 0;
            int c;
            while (running && (c = in.read()) >= 0) {
                // A picture start code is 22 bits: 0000 0000 0000 0000 1000 00.
                if (zeros >= 2 && (c & 0xFC) == 0x80 && length > 2) {
                    // The two zero bytes already stored belong to the next picture.
                    sendPicture(picture, length - 2, System.nanoTime() / 1000);
                    picture[0] = 0;
                    picture[1] = 0;
                    length = 2;
                }
                if (length == picture.length) picture = java.util.Arrays.copyOf(picture, length * 2);
                picture[length++] = (byte) c;
                zeros = c == 0 ? zeros + 1 : 0;
            }
        } catch (IOException e) {
            if (running) Log.e(TAG, "Packetizer stopped: " + e.getMessage());
        }
    }

    private static void skipToMediaData(InputStream in) throws IOException {
        int matched = 0;
        final byte[] box = {'m', 'd', 'a', 't'};
        while (matched < 4) {
            int c = in.read();
            if (c < 0) throw new IOException("no mdat box in the recorder's output");
            // On a mismatch an 'm' restarts the match at 1, so "mmdat" is still found; no other
            // prefix of "mdat" can overlap.
            matched = c == box[matched] ? matched + 1 : (c == 'm' ? 1 : 0);
        }
    }

    private void sendPicture(byte[] data, int length, long ptsUs) throws IOException {
        boolean startCode = length >= 2 && data[0] == 0 && data[1] == 0;
        int offset = startCode ? 2 : 0;
        boolean first = true;
        while (offset < length) {
            // Example: a picture of 3002 bytes with its start code sends 1398, 1398 and 204 bytes
            // after the 2-byte header. Only the first packet has P set and only the last has the
            // marker.
            int chunk = Math.min(MAX_PAYLOAD - 2, length - offset);
            payload[0] = (byte) (first && startCode ? 0x04 : 0x00); // RR=0, P, V=0, PLEN high bit
            payload[1] = 0; // PLEN low bits, PEBIT
            System.arraycopy(data, offset, payload, 2, chunk);
            offset += chunk;
            socket.send(payload, 0, chunk + 2, ptsUs, offset == length);
            first = false;
        }
    }
}
