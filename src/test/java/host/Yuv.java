/*
 * Produces a moving NV21 test pattern and converts frames between the host's codec byte layouts
 * and jcodec pictures. testPatternNv21 fills a camera-style buffer. codecToPicture reads an I420
 * or NV12 codec buffer into a picture, and pictureToCodec writes a picture back in either layout.
 * newPicture makes a picture whose planes both conversions index. Reading subtracts 128 from every
 * sample and writing adds it back, so a round trip returns the same bytes.
 */
package host;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Frame layouts the host's camera and codec use: NV21 from the camera, I420 (planar) and NV12
 * (semi-planar) for the codec, and jcodec pictures (8-bit planes stored as value - 128).
 */
public final class Yuv {
    private Yuv() {}

    /**
     * Writes frame {@code n} of a moving test pattern as NV21 (Y plane, then V/U pairs) into
     * {@code out}, which must hold width*height*3/2 bytes: colour bars, a white square that crosses
     * the picture and a band of stripes that scrolls down.
     */
    public static void testPatternNv21(int width, int height, int n, byte[] out) {
        int bars = 8;
        int[][] barColours = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
                {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};
        // The square's side is a quarter of the height, but at least 16 rows; at 640x480 it is
        // 120.
        int square = Math.max(16, height / 4);
        // The square moves 8 pixels right per frame and wraps before its right edge leaves the
        // picture. Math.max keeps the modulus at least 1 when the square is as wide as the
        // picture. At width 640 and side 120, frame 70 gives 560 % 520 = 40.
        int sx = (n * 8) % Math.max(1, width - square);
        int sy = (height - square) / 2;
        // The 16-row stripe band moves 4 rows down per frame and wraps at the height. Near the
        // bottom, the rows past the height are simply not drawn.
        int band = (n * 4) % height;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            boolean inBand = y >= band && y < band + 16;
            for (int x = 0; x < width; x++) {
                // x * bars / width maps each column to one of the 8 bars, and x < width keeps the
                // index at most 7.
                int luma = barColours[x * bars / width][0];
                // Later assignments win: the band replaces the bar luma with alternating 8-pixel
                // stripes, and the square overrides both.
                if (inBand) luma = ((x / 8) & 1) == 0 ? 235 : 16;
                if (x >= sx && x < sx + square && y >= sy && y < sy + square) luma = 235;
                out[row + x] = (byte) luma;
            }
        }
        // Chroma starts right after the full-size Y plane. Each chroma row holds width/2 V/U
        // pairs, which is width bytes, so the row offset is y * width.
        int uv = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int[] c = barColours[(x * 2) * bars / width];
                int px = x * 2, py = y * 2;
                // Each chroma pair is judged by the top-left luma pixel of its 2x2 block. Under
                // the band or the square it is set to 128 on both channels, so those areas carry
                // no colour.
                boolean grey = (py >= band && py < band + 16)
                        || (px >= sx && px < sx + square && py >= sy && py < sy + square);
                int i = uv + y * width + x * 2;
                out[i] = (byte) (grey ? 128 : c[2]);     // V
                out[i + 1] = (byte) (grey ? 128 : c[1]); // U
            }
        }
    }

    /**
     * Reads a frame in a codec layout from {@code in} (from its position) into {@code pic}:
     * rows of {@code stride} bytes, chroma starting at stride*sliceHeight. Missing bytes read as 0.
     */
    public static void codecToPicture(ByteBuffer in, int stride, int sliceHeight, boolean planar, Picture pic) {
        int w = pic.getWidth(), h = pic.getHeight();
        // All offsets are absolute from the starting position, and get(int) never moves the
        // buffer's position.
        int base = in.position(), limit = in.limit();
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Each byte is read unsigned (0..255) and stored minus 128.
                y[r * w + c] = (byte) (at(in, base + r * stride + c, limit) - 128);
            }
        }
        // Chroma dimensions round up, so a 5x3 picture has 3x2 chroma samples.
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        // Chroma begins after sliceHeight rows rather than h rows, which skips any padding rows in
        // the codec buffer.
        int chroma = base + stride * sliceHeight;
        int cstride = stride / 2;
        // In the planar layout, V follows a U plane of half the stride by half of sliceHeight,
        // rounded up. With stride 640 and sliceHeight 480, U starts 307200 bytes in and V starts
        // 76800 bytes after U.
        int vPlane = chroma + cstride * ((sliceHeight + 1) / 2);
        for (int r = 0; r < ch; r++) {
            for (int c = 0; c < cw; c++) {
                int uu, vv;
                if (planar) {
                    uu = at(in, chroma + r * cstride + c, limit);
                    vv = at(in, vPlane + r * cstride + c, limit);
                } else {
                    // NV12 interleaves U then V in full-stride rows, so sample c sits at bytes 2c
                    // and 2c+1.
                    uu = at(in, chroma + r * stride + 2 * c, limit);
                    vv = at(in, chroma + r * stride + 2 * c + 1, limit);
                }
                u[r * cw + c] = (byte) (uu - 128);
                v[r * cw + c] = (byte) (vv - 128);
            }
        }
    }

    private static int at(ByteBuffer b, int i, int limit) {
        // Indexes at or past the limit read as 0, so a short buffer gives zero samples instead of
        // an exception.
        return i < limit ? b.get(i) & 0xff : 0;
    }

    /**
     * Writes the visible {@code width} x {@code height} part of a decoded picture to {@code out}
     * in a codec layout (I420 or NV12, stride = width), and returns the byte count.
     */
    public static int pictureToCodec(Picture pic, int width, int height, boolean planar, ByteBuffer out) {
        // Rows are indexed by each plane's own width, which may exceed the visible width; only
        // width columns are copied.
        int pw = pic.getPlaneWidth(0), cpw = pic.getPlaneWidth(1);
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        // put advances the buffer, so the byte count is how far the position moved from here. The
        // buffer needs room for every byte, or put throws BufferOverflowException.
        int start = out.position();
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) out.put((byte) (y[r * pw + c] + 128));
        }
        // Chroma size here is width/2 by height/2, truncating odd sizes.
        int cw = width / 2, ch = height / 2;
        if (planar) {
            for (int r = 0; r < ch; r++) for (int c = 0; c < cw; c++) out.put((byte) (u[r * cpw + c] + 128));
            for (int r = 0; r < ch; r++) for (int c = 0; c < cw; c++) out.put((byte) (v[r * cpw + c] + 128));
        } else {
            for (int r = 0; r < ch; r++) {
                for (int c = 0; c < cw; c++) {
                    out.put((byte) (u[r * cpw + c] + 128));
                    out.put((byte) (v[r * cpw + c] + 128));
                }
            }
        }
        return out.position() - start;
    }

    /** A jcodec picture of the size, in the colour space jcodec's H.264 encoder takes. */
    public static Picture newPicture(int width, int height) {
        return Picture.create(width, height, ColorSpace.YUV420J);
    }
}
