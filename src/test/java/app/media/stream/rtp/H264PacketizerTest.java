/*
 * Feeds queued Annex B access units through H264Packetizer into an in-memory TCP stream, then
 * parses the interleaved frames back with RtpPacket and H264Depacketizer to check fragmentation,
 * payload size, marker bits and timestamps. Units plays the encoder's output, and annexB and nal
 * build its input.
 */
package app.media.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.media.stream.hw.MediaCodecInputStream;

import host.H264Depacketizer;
import host.RtpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {

    /** Encoder output: one access unit per buffer, 100 ms apart. */
    static class Units extends MediaCodecInputStream {
        final ArrayDeque<byte[]> units;
        ByteBuffer unit;

        Units(byte[]... units) {
            super(null);
            this.units = new ArrayDeque<>(Arrays.asList(units));
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // A new unit is taken only once the current one is used up, so a unit spanning many
            // reads still gets one 100 ms step; -1 after the last ends the stream.
            if (unit == null || !unit.hasRemaining()) {
                if (units.isEmpty()) return -1;
                unit = ByteBuffer.wrap(units.poll());
                info.presentationTimeUs += 100_000;
            }
            int n = Math.min(len, unit.remaining());
            unit.get(b, off, n);
            return n;
        }

        @Override
        public int available() {
            return unit == null ? 0 : unit.remaining();
        }
    }

    static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /**
     * Bytes after the header run 1 to 251 and are never zero, so the filler can never form a start
     * code that would split the NAL.
     */
    static byte[] nal(int header, int size) {
        byte[] n = new byte[size];
        n[0] = (byte) header;
        for (int i = 1; i < size; i++) n[i] = (byte) (1 + i % 251);
        return n;
    }

    @Test
    public void splitsLargeNalUnitsIntoFuA() {
        byte[] sps = {0x67, 0x42, 0, 30}, pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        // The slice is exactly MAX_PAYLOAD bytes, the largest size that still fits one packet,
        // while the 3000-byte IDR must be fragmented.
        byte[] idr = nal(0x65, 3000), slice = nal(0x41, AbstractPacketizer.MAX_PAYLOAD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        H264Packetizer packetizer = new H264Packetizer();
        packetizer.setStreamParameters(sps, pps);
        packetizer.setTcpOutput(out, (byte) 0, (byte) 1);
        packetizer.setInputStream(new Units(annexB(idr), annexB(slice)));
        // running is set by hand because run is called directly on the test thread, so all packets
        // are in out when it returns.
        packetizer.running = true;
        packetizer.run();

        byte[] b = out.toByteArray();
        H264Depacketizer depacketizer = new H264Depacketizer();
        List<H264Depacketizer.AccessUnit> units = new ArrayList<>();
        int packets = 0;
        // Each interleaved frame has a 4-byte header whose bytes 2 and 3 give the big-endian
        // length; frames on channel 1 are skipped, leaving channel 0's RTP packets.
        for (int i = 0; i < b.length; i += 4 + ((b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF)) {
            if (b[i + 1] != 0) continue;
            RtpPacket p = RtpPacket.parse(b, i + 4, (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF);
            packets++;
            assertTrue(p.payload.length <= AbstractPacketizer.MAX_PAYLOAD);
            for (H264Depacketizer.AccessUnit u : depacketizer.push(p)) {
                assertTrue(u + " ends without marker", p.marker && u.timestamp == p.timestamp && u.complete);
                units.add(u);
            }
        }
        // Two parameter sets, three IDR fragments and the single slice packet.
        assertEquals(2 + 3 + 1, packets);
        assertEquals(2, units.size());
        assertArrayEquals(annexB(sps, pps, idr), units.get(0).annexB);
        assertArrayEquals(annexB(slice), units.get(1).annexB);
        // 100 ms at the 90 kHz RTP clock is 9000 ticks; the mask reads the difference as unsigned
        // 32 bits, so a wrap still gives 9000.
        assertEquals(9000, (units.get(1).timestamp - units.get(0).timestamp) & 0xFFFFFFFFL);
    }
}
