/*
 * Reassembles RTP H.264 payloads into Annex-B access units and decodes them. push takes packets in
 * arrival order and appends each NAL unit, whole or rebuilt from FU-A fragments, through nal()
 * into the shared au and types buffers. finish() turns those buffers into an AccessUnit and resets
 * them. Sequence gaps and broken fragments set broken, which finish reports as complete = false.
 * nal() also keeps the latest SPS and PPS, which Decoder puts in front of any unit lacking them,
 * so a stream whose parameter sets came only in the SDP still decodes.
 */
package host;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

/**
 * RTP H.264 payload (RFC 6184: single NAL unit and FU-A) to Annex-B access units. An access
 * unit ends at a packet with the marker bit, or when the timestamp changes. A lost packet (a gap in
 * sequence numbers) or a broken FU-A marks the access unit incomplete.
 */
public final class H264Depacketizer {

    /** One access unit: Annex-B bytes (4-byte start codes), RTP timestamp and NAL unit types. */
    public static final class AccessUnit {
        public final long timestamp;
        public final byte[] annexB;
        public final List<Integer> nalTypes;
        public final boolean complete;

        AccessUnit(long timestamp, byte[] annexB, List<Integer> nalTypes, boolean complete) {
            this.timestamp = timestamp;
            this.annexB = annexB;
            this.nalTypes = nalTypes;
            this.complete = complete;
        }

        /**
         * NAL type 5 is an IDR slice, so a unit holding one can be decoded without earlier
         * pictures.
         */
        public boolean isKeyFrame() {
            return nalTypes.contains(5);
        }

        @Override
        public String toString() {
            return "AU ts " + timestamp + " " + annexB.length + " bytes NALs " + nalTypes + (complete ? "" : " INCOMPLETE");
        }
    }

    /**
     * au and types collect the unit being built. fragment is non-null only while an FU-A is open.
     * timestamp and lastSeq start at -1, meaning no packet has been seen yet.
     */
    private final ByteArrayOutputStream au = new ByteArrayOutputStream();
    private final List<Integer> types = new ArrayList<>();
    private ByteArrayOutputStream fragment;
    private long timestamp = -1;
    private int lastSeq = -1;
    private boolean broken;
    /** Latest SPS and PPS seen (without start code), from the stream or {@link #setParameterSets}. */
    public byte[] sps, pps;

    /** SPS/PPS of the SDP's sprop-parameter-sets ("base64,base64"). */
    public void setParameterSets(String spropParameterSets) {
        // Each part is the base64 of one NAL unit. Its type is the low 5 bits of the first byte: 7
        // is an SPS and 8 a PPS. Empty parts and other types are ignored.
        String[] parts = spropParameterSets.split(",");
        for (String part : parts) {
            byte[] nal = Base64.getDecoder().decode(part.trim());
            if (nal.length == 0) continue;
            if ((nal[0] & 0x1f) == 7) sps = nal;
            if ((nal[0] & 0x1f) == 8) pps = nal;
        }
    }

    /** Feeds one packet; returns the access units it completed (0, 1 or 2). */
    public List<AccessUnit> push(RtpPacket p) {
        List<AccessUnit> done = new ArrayList<>();
        // A new timestamp closes the previous unit even when its marker packet was lost. Nothing
        // is emitted if no data was gathered, for example when a marker already finished the unit.
        // This check plus the marker check below is why push can return two units.
        if (timestamp != -1 && p.timestamp != timestamp && (au.size() > 0 || fragment != null)) {
            done.add(finish());
        }
        // Sequence numbers are 16 bits and wrap: after 65535 the expected next is (65535 + 1) &
        // 0xFFFF = 0, so that step is not a gap.
        if (lastSeq != -1 && p.sequence != ((lastSeq + 1) & 0xFFFF)) broken = true;
        lastSeq = p.sequence;
        timestamp = p.timestamp;
        byte[] d = p.payload;
        if (d.length > 0) {
            int type = d[0] & 0x1F;
            if (type >= 1 && type <= 23) {
                nal(d, 0, d.length);
            } else if (type == 28 && d.length >= 2) { // FU-A
                // The second byte of an FU-A is the FU header. Bit 0x80 marks the first fragment
                // of a NAL unit and bit 0x40 the last.
                boolean start = (d[1] & 0x80) != 0, end = (d[1] & 0x40) != 0;
                if (start) {
                    // A new start while a fragment is still open means the previous end was lost,
                    // so the unfinished NAL is dropped.
                    if (fragment != null) broken = true;
                    fragment = new ByteArrayOutputStream();
                    // The rebuilt NAL header takes F and NRI (top 3 bits) from the FU indicator
                    // and the type (low 5 bits) from the FU header. For example, indicator 0x7C
                    // and header 0x85 give 0x60 | 0x05 = 0x65, an IDR slice.
                    fragment.write((d[0] & 0xE0) | (d[1] & 0x1F));
                }
                // A middle or end fragment with no open fragment means its start was lost, so its
                // bytes are discarded.
                if (fragment == null) {
                    broken = true;
                } else {
                    fragment.write(d, 2, d.length - 2);
                    if (end) {
                        byte[] n = fragment.toByteArray();
                        fragment = null;
                        nal(n, 0, n.length);
                    }
                }
            } else {
                broken = true; // aggregation packets and FU-B: the app sends none
            }
        }
        if (p.marker) done.add(finish());
        return done;
    }

    private void nal(byte[] b, int off, int len) {
        if (len <= 0) return;
        int type = b[off] & 0x1F;
        types.add(type);
        // SPS and PPS are copied out so they outlive this unit and stay available to Decoder for
        // later units that carry none.
        if (type == 7) sps = java.util.Arrays.copyOfRange(b, off, off + len);
        if (type == 8) pps = java.util.Arrays.copyOfRange(b, off, off + len);
        // Every NAL gets the 4-byte start code 00 00 00 01, the Annex-B form that Decoder later
        // splits the unit on.
        au.write(0);
        au.write(0);
        au.write(0);
        au.write(1);
        au.write(b, off, len);
    }

    private AccessUnit finish() {
        // A unit finished while an FU-A is still open lacks that NAL's end, so it counts as
        // incomplete. The open fragment is then discarded.
        boolean complete = !broken && fragment == null;
        // types is copied because the same list is cleared and reused for the next unit.
        AccessUnit a = new AccessUnit(timestamp, au.toByteArray(), new ArrayList<>(types), complete);
        au.reset();
        types.clear();
        fragment = null;
        broken = false;
        return a;
    }

    /** The picture size (cropped) an SPS (without start code) gives. */
    public static Size pictureSize(byte[] sps) {
        // Skips the first byte, the NAL header, because readSPS parses the SPS payload that
        // follows it.
        return H264Utils.getPicSize(H264Utils.readSPS(ByteBuffer.wrap(sps, 1, sps.length - 1).slice()));
    }

    /**
     * Decodes access units with jcodec, using the parameter sets of the SDP or the stream when the
     * access unit has none. Decoding starts at the first key frame.
     */
    public static final class Decoder {
        /**
         * Decodes the stream a client plays (parameter sets from its DESCRIBE) on this thread,
         * handing each picture to {@code each}, until no RTP comes for 20 s; throws once the
         * connection is closed.
         */
        public static void decode(RtspClient client, Consumer<Picture> each) throws IOException {
            H264Depacketizer d = new H264Depacketizer();
            // describe() must have succeeded first, because the parameter sets are taken from the
            // video fmtp of client.sdp.
            d.setParameterSets(RtspClient.Sdp.parse(client.sdp).fmtp.get("sprop-parameter-sets"));
            Decoder decoder = new Decoder();
            // readRtp returns null after 20 s without a packet, which ends the loop normally. A
            // closed connection surfaces as its IOException.
            for (RtpPacket p; (p = client.readRtp(20_000)) != null; ) {
                for (AccessUnit unit : d.push(p)) {
                    // d.sps and d.pps are read after push, so parameter sets carried inside this
                    // unit are already the ones passed.
                    Picture picture = decoder.decode(unit, d.sps, d.pps);
                    if (picture != null) each.accept(picture);
                }
            }
        }

        private final H264Decoder decoder = new H264Decoder();
        /**
         * The three plane buffers are sized for the largest picture and reused for every frame the
         * decoder produces.
         */
        private final byte[][] planes = new byte[3][AvcCodecs.MAX_WIDTH * AvcCodecs.MAX_HEIGHT];
        private boolean started;

        /** The decoded picture (cropped size via getCroppedWidth/Height), or null before a key frame. */
        public Picture decode(AccessUnit unit, byte[] sps, byte[] pps) {
            // Units before the first key frame are dropped because they refer to pictures the
            // decoder never had. After that, every unit is passed on, incomplete ones included.
            if (!started && !unit.isKeyFrame()) return null;
            started = true;
            List<ByteBuffer> nals = new ArrayList<>();
            // Stored parameter sets are placed before the unit's own NAL units, and only for the
            // kinds the unit lacks.
            if (!unit.nalTypes.contains(7) && sps != null) nals.add(ByteBuffer.wrap(sps));
            if (!unit.nalTypes.contains(8) && pps != null) nals.add(ByteBuffer.wrap(pps));
            nals.addAll(H264Utils.splitFrame(ByteBuffer.wrap(unit.annexB)));
            return decoder.decodeFrameFromNals(nals, planes);
        }
    }
}
