package app.media.stream.hw;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over an encoder's output buffers. A read never spans two buffers: once
 * available() is 0 after a read, the bytes of one output buffer (one access unit) are complete,
 * and info describes that buffer (presentation time, flags).
 */
public class MediaCodecInputStream extends InputStream {

    /** Told about each output buffer, on the reading thread. */
    public interface Listener {
        void onOutputBuffer(MediaCodec.BufferInfo info);
    }

    public final MediaCodec codec;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    public Listener listener;

    private ByteBuffer buffer = null;
    private int index = -1;
    private volatile boolean closed = false;

    public MediaCodecInputStream(MediaCodec codec) {
        this.codec = codec;
    }

    /** Presentation time in µs of the current (or last) output buffer. */
    public long getPresentationTimeUs() {
        return info.presentationTimeUs;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            while (buffer == null) {
                if (closed) return -1;
                int i = codec.dequeueOutputBuffer(info, 10_000);
                if (i >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(i);
                    out.limit(info.offset + info.size);
                    out.position(info.offset);
                    if (listener != null) listener.onOutputBuffer(info);
                    if (info.size == 0) {
                        codec.releaseOutputBuffer(i, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return -1;
                        continue;
                    }
                    buffer = out;
                    index = i;
                }
            }
            int n = Math.min(len, buffer.remaining());
            buffer.get(b, off, n);
            if (!buffer.hasRemaining()) {
                buffer = null;
                codec.releaseOutputBuffer(index, false);
            }
            return n;
        } catch (IllegalStateException e) {
            // The codec was stopped or released under the reader.
            throw new IOException(e);
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int available() {
        ByteBuffer b = buffer;
        return b == null ? 0 : b.remaining();
    }

    @Override
    public void close() {
        closed = true;
    }
}
