/*
 * run() gathers one encoder buffer into unit, then sendAccessUnit splits it with
 * EncoderDebugger.splitNalUnits, records any SPS and PPS, and passes each NAL unit to sendNal,
 * which picks a single-packet or FU-A layout. sps and pps are the shared state:
 * setStreamParameters may set them from another thread while the packetizer thread replaces them
 * with in-band copies, so both sides touch them under the object's lock. is must be a
 * MediaCodecInputStream, because run() casts it.
 */
package app.media.stream.rtp;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.media.stream.hw.EncoderDebugger;
import app.media.stream.hw.MediaCodecInputStream;

/**
 * RTP payload format for H.264 (RFC 6184, packetization-mode=1). Reads the encoder's Annex-B
 * output one access unit at a time from a MediaCodecInputStream. A NAL unit that fits MAX_PAYLOAD
 * goes in a single NAL unit packet, a larger one in FU-A fragments. SPS and PPS are sent before
 * each IDR picture that does not carry them, the marker bit is set on the last packet of each
 * access unit, and timestamps are the presentation times on a 90 kHz clock.
 */
public class H264Packetizer extends AbstractPacketizer {

    private static final String TAG = "H264Packetizer";

    private byte[] sps;
    private byte[] pps;
    private byte[] unit = new byte[256 * 1024];
    private final byte[] payload = new byte[MAX_PAYLOAD];

    /** The parameter sets to send before IDR pictures until the stream brings its own. */
    public synchronized void setStreamParameters(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    @Override
    public void run() {
        MediaCodecInputStream input = (MediaCodecInputStream) is;
        try {
            while (running) {
                int length = 0;
                do {
                    // Grows unit when fewer than max(available, 4096) bytes are free. With 262,144
                    // bytes, length 260,000 and 10,000 available, the new size is max(524,288,
                    // 274,096) = 524,288.
                    if (unit.length - length < Math.max(input.available(), 4096)) {
                        byte[] bigger = new byte[Math.max(unit.length * 2, length + input.available() + 4096)];
                        System.arraycopy(unit, 0, bigger, 0, length);
                        unit = bigger;
                    }
                    int n = input.read(unit, length, unit.length - length);
                    // End of stream ends the thread, and bytes gathered for a partial unit are not
                    // sent.
                    if (n < 0) return;
                    length += n;
                } while (input.available() > 0);
                // The flags and the presentation time are read after the loop, so they describe
                // the last buffer read into this unit.
                boolean config = (input.info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                sendAccessUnit(unit, length, input.getPresentationTimeUs(), config);
            }
        } catch (IOException e) {
            if (running) Log.e(TAG, "Packetizer stopped: " + e.getMessage());
        }
    }

    /** Splits an Annex-B access unit into NAL units and sends them. */
    private void sendAccessUnit(byte[] data, int length, long ptsUs, boolean config) throws IOException {
        List<int[]> nals = EncoderDebugger.splitNalUnits(data, length);
        int count = nals.size();
        int[] starts = new int[count];
        int[] ends = new int[count];
        for (int n = 0; n < count; n++) {
            starts[n] = nals.get(n)[0];
            ends[n] = nals.get(n)[1];
        }

        // Keep the newest parameter sets; a buffer of nothing but parameter sets is configuration.
        boolean onlyParameterSets = true;
        for (int n = 0; n < count; n++) {
            // Each pair is taken as [start, end) of a NAL unit whose first byte is its header;
            // empty ones are skipped here and below.
            if (ends[n] <= starts[n]) continue;
            int type = data[starts[n]] & 0x1F;
            if (type == 7) {
                synchronized (this) {
                    sps = Arrays.copyOfRange(data, starts[n], ends[n]);
                }
            } else if (type == 8) {
                synchronized (this) {
                    pps = Arrays.copyOfRange(data, starts[n], ends[n]);
                }
            } else {
                onlyParameterSets = false;
            }
        }
        // An empty unit also returns here, since no NAL unit clears onlyParameterSets.
        if (config || onlyParameterSets) return;

        int last = count - 1;
        while (last > 0 && ends[last] <= starts[last]) last--;
        boolean spsSent = false;
        boolean ppsSent = false;
        for (int n = 0; n < count; n++) {
            int start = starts[n];
            int size = ends[n] - start;
            if (size <= 0) continue;
            int type = data[start] & 0x1F;
            if (type == 7) spsSent = true;
            if (type == 8) ppsSent = true;
            // If this unit brought SPS and PPS before the IDR slice, they are not repeated;
            // otherwise the stored pair, already refreshed from this unit by the loop above, goes
            // first. Setting both flags keeps a second IDR slice of the unit from repeating them,
            // and nothing is inserted while either set is unknown.
            if (type == 5 && !(spsSent && ppsSent)) {
                byte[] s;
                byte[] p;
                synchronized (this) {
                    s = sps;
                    p = pps;
                }
                if (s != null && p != null) {
                    sendNal(s, 0, s.length, ptsUs, false);
                    sendNal(p, 0, p.length, ptsUs, false);
                }
                spsSent = true;
                ppsSent = true;
            }
            sendNal(data, start, size, ptsUs, n == last);
        }
    }

    private void sendNal(byte[] data, int start, int size, long ptsUs, boolean lastOfUnit) throws IOException {
        // Boundary: 1400 bytes still fit one packet, while 1401 becomes FU-A fragments of 1398 and
        // 2 bytes, because the header byte is not copied.
        if (size <= MAX_PAYLOAD) {
            // Single NAL unit packet: the payload is the NAL unit itself.
            socket.send(data, start, size, ptsUs, lastOfUnit);
            return;
        }
        // FU-A: indicator (F, NRI, type 28), header (S, E, original type), then a fragment.
        byte header = data[start];
        payload[0] = (byte) ((header & 0xE0) | 28);
        int offset = start + 1;
        int end = start + size;
        boolean first = true;
        while (offset < end) {
            int chunk = Math.min(MAX_PAYLOAD - 2, end - offset);
            boolean lastFragment = offset + chunk == end;
            // Example: the original header 0x65 (NRI 3, type 5) gives indicator 0x7C and headers
            // 0x85, 0x05 … 0x45. The marker needs both the last fragment and the last NAL unit of
            // the access unit.
            payload[1] = (byte) ((first ? 0x80 : 0) | (lastFragment ? 0x40 : 0) | (header & 0x1F));
            System.arraycopy(data, offset, payload, 2, chunk);
            socket.send(payload, 0, chunk + 2, ptsUs, lastFragment && lastOfUnit);
            offset += chunk;
            first = false;
        }
    }
}
