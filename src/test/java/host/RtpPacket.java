/*
 * Parses one RTP packet from a byte range into its fixed-header fields and a payload copied out of
 * that range. parse is the only entry point, used alike for interleaved TCP frames and UDP
 * datagrams.
 */
package host;

/** An RTP packet (RFC 3550): fixed header fields and the payload after CSRCs and extension. */
public final class RtpPacket {
    public final int version;
    public final boolean padding, extension, marker;
    public final int csrcCount, payloadType, sequence;
    public final long timestamp;
    public final byte[] payload;

    private RtpPacket(byte[] b, int off, int len) {
        // 12 bytes is the size of the fixed header, so any shorter input is rejected.
        if (len < 12) throw new IllegalArgumentException("RTP packet of " + len + " bytes");
        version = (b[off] & 0xC0) >> 6;
        padding = (b[off] & 0x20) != 0;
        extension = (b[off] & 0x10) != 0;
        csrcCount = b[off] & 0x0F;
        marker = (b[off + 1] & 0x80) != 0;
        payloadType = b[off + 1] & 0x7F;
        sequence = ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        timestamp = u32(b, off + 4);
        // The payload starts after the 12-byte header and 4 bytes per CSRC. An extension adds its
        // 4-byte header plus its length in 32-bit words. For example, 2 CSRCs and a 3-word
        // extension start the payload at 12 + 8 + 4 + 12 = 36.
        int start = off + 12 + 4 * csrcCount;
        int end = off + len;
        if (extension) {
            int words = ((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF);
            start += 4 + 4 * words;
        }
        // With the padding bit set, the last byte counts the padding bytes to drop from the end.
        if (padding) end -= b[end - 1] & 0xFF;
        if (start > end) throw new IllegalArgumentException("RTP header longer than the packet");
        payload = new byte[end - start];
        System.arraycopy(b, start, payload, 0, payload.length);
    }

    /** Parses {@code len} bytes at {@code off}. */
    public static RtpPacket parse(byte[] b, int off, int len) {
        return new RtpPacket(b, off, len);
    }

    static long u32(byte[] b, int i) {
        // The top byte is widened to long before shifting, so bytes of 0x80 and above give a
        // positive timestamp up to 2^32 - 1 instead of a negative int.
        return ((long) (b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }
}
