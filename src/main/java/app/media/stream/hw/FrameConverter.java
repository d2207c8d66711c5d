package app.media.stream.hw;

import android.media.MediaCodecInfo;

/**
 * Converts NV21 camera frames into the YUV 4:2:0 layout an encoder reads from its input buffers:
 * planar (I420: Y, U, V) or semi-planar (NV12: Y, interleaved UV), with U and V swapped when
 * panesReversed. Rows are stride bytes apart, the luma plane is sliceHeight rows high and padding
 * bytes are inserted between the luma and the chroma.
 */
public class FrameConverter {

    public int stride;
    public int sliceHeight;
    public int padding = 0;
    public boolean planar = false;
    public boolean panesReversed = false;

    private byte[] buffer;

    /** Sets the frame size; stride and slice height default to it. */
    public void setSize(int width, int height) {
        this.stride = width;
        this.sliceHeight = height;
    }

    public void setColorFormat(int colorFormat) {
        planar = isPlanar(colorFormat);
    }

    /** Planar for the (packed) planar and flexible formats, semi-planar for the others. */
    public static boolean isPlanar(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /** Size in bytes of a converted w x h frame. */
    public int getBufferSize(int w, int h) {
        int s = Math.max(stride, w);
        int sh = Math.max(sliceHeight, h);
        int chroma = planar ? 2 * (s / 2) * (sh / 2) : s * (sh / 2);
        return s * sh + padding + chroma;
    }

    /** Converts a w x h NV21 frame; the returned buffer is reused by the next call. */
    public byte[] convert(byte[] data, int w, int h) {
        int s = Math.max(stride, w);
        int sh = Math.max(sliceHeight, h);
        int size = getBufferSize(w, h);
        if (buffer == null || buffer.length != size) buffer = new byte[size];
        byte[] out = buffer;

        if (s == w) {
            System.arraycopy(data, 0, out, 0, w * h);
        } else {
            for (int row = 0; row < h; row++) {
                System.arraycopy(data, row * w, out, row * s, w);
            }
        }

        int chromaStart = s * sh + padding;
        int src = w * h;
        int cw = w / 2;
        int ch = h / 2;
        if (planar) {
            int cs = s / 2;
            int first = chromaStart;
            int second = chromaStart + cs * (sh / 2);
            for (int row = 0; row < ch; row++) {
                int in = src + row * w;
                int o = row * cs;
                for (int col = 0; col < cw; col++) {
                    byte v = data[in + 2 * col];
                    byte u = data[in + 2 * col + 1];
                    out[first + o + col] = panesReversed ? v : u;
                    out[second + o + col] = panesReversed ? u : v;
                }
            }
        } else {
            for (int row = 0; row < ch; row++) {
                int in = src + row * w;
                int o = chromaStart + row * s;
                for (int col = 0; col < cw; col++) {
                    byte v = data[in + 2 * col];
                    byte u = data[in + 2 * col + 1];
                    out[o + 2 * col] = panesReversed ? v : u;
                    out[o + 2 * col + 1] = panesReversed ? u : v;
                }
            }
        }
        return out;
    }
}
