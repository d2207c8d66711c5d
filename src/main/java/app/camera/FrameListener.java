/*
 * Runs on each camera preview frame and pushes it into the encoder of the VideoStream it was made
 * for, doing all the work under that stream's frameLock so VideoStream.stop cannot release the
 * codec mid-frame. onData works out the net rotation and mirroring, rotate and target remap the
 * luma plane and the interleaved chroma plane into a reused buffer, and then either the stream's
 * converter fills an encoder input buffer or, in mode 3, draw paints an RGB bitmap onto the
 * encoder's input surface.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

import com.valrevex.streaming.gl.SurfaceView;

import app.brightness.BrightnessPrefs;

import java.nio.ByteBuffer;

/**
 * Hands the camera's NV21 frames to a stream's encoder: rotated and mirrored as the camera says,
 * mirrored left to right once more while the Settings mirror switch is on, converted to the
 * encoder's layout and queued with the capture time (µs, System.nanoTime clock). A frame is
 * dropped when the encoder has no free input buffer. The camera reuses the array after the call,
 * so nothing keeps it.
 */
public class FrameListener implements SurfaceView.OnFrameListener {

    private static final String TAG = "FrameListener";
    private static final long INPUT_TIMEOUT_US = 5_000;

    public final VideoStream stream;
    /**
     * Reused between frames and reallocated only when the frame's byte length changes.
     */
    private byte[] rotated;
    private int[] argb;

    public FrameListener(VideoStream stream) {
        this.stream = stream;
    }

    @Override
    public void onData(byte[] nv21) {
        VideoStream s = stream;
        synchronized (s.frameLock) {
            MediaCodec codec = s.mediaCodec;
            if (!s.streaming || codec == null) return;
            // In mode 2 this becomes the presentation time, so the delay onEncoded reports on the
            // same clock includes the rotation and conversion below.
            long ptsUs = System.nanoTime() / 1000;

            // The camera's frame size: the encoder's, turned back by the rotation it was set for.
            boolean turned = s.frameRotation == 90 || s.frameRotation == 270;
            int width = turned ? s.frameHeight : s.frameWidth;
            int height = turned ? s.frameWidth : s.frameHeight;
            // Frames shorter than one full NV21 picture at this size are skipped; 640 x 480 needs
            // 460800 bytes.
            if (nv21.length < width * height * 3 / 2) return;
            // A later rotation that would change the frame size keeps the encoder's own.
            int degrees = s.rotation;
            if ((degrees == 90 || degrees == 270) != turned) degrees = s.frameRotation;
            // Mirroring the result equals flipping the source first, turned half a turn more
            // when the turn is a quarter one.
            boolean mirror = BrightnessPrefs.instance.isMirrorEnabled();
            // The camera's own mirroring and the Settings mirror cancel when both are on, leaving
            // no flip.
            boolean flip = s.flip != mirror;
            // For example, a 90 degree turn with the mirror on and s.flip false becomes a 270
            // degree turn with a flip.
            if (mirror && (degrees == 90 || degrees == 270)) degrees = (degrees + 180) % 360;

            byte[] frame = nv21;
            if (degrees != 0 || flip) {
                if (rotated == null || rotated.length != nv21.length) rotated = new byte[nv21.length];
                rotate(nv21, width, height, degrees, flip, rotated);
                frame = rotated;
            }

            try {
                if (s.mode == 3) {
                    draw(frame, s.frameWidth, s.frameHeight, s.inputSurface);
                    return;
                }
                int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                // No free input buffer within INPUT_TIMEOUT_US (5 ms): the frame is dropped rather
                // than waiting longer.
                if (index < 0) return;
                // Conversion happens only after an input buffer is secured, so dropped frames cost
                // no conversion.
                byte[] converted = s.converter.convert(frame, s.frameWidth, s.frameHeight);
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(converted);
                codec.queueInputBuffer(index, 0, converted.length, ptsUs, 0);
            } catch (IllegalStateException e) {
                // The codec is stopping.
                Log.d(TAG, "frame dropped: " + e.getMessage());
            }
        }
    }

    /**
     * Rotates a w x h NV21 frame clockwise by 0, 90, 180 or 270 degrees, mirrored horizontally
     * first when flip. A 90 or 270 turn gives an h x w frame.
     */
    static void rotate(byte[] src, int w, int h, int degrees, boolean flip, byte[] dst) {
        int outW = (degrees == 90 || degrees == 270) ? h : w;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = flip ? w - 1 - x : x;
                dst[target(x, y, w, h, degrees, outW)] = src[y * w + sx];
            }
        }
        // The chroma plane holds V,U byte pairs at half size in both directions; each pair moves
        // as one unit through target, whose index is then doubled back to a byte offset.
        int cw = w / 2;
        int ch = h / 2;
        int base = w * h;
        int outCw = outW / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int sx = flip ? cw - 1 - x : x;
                int from = base + y * w + 2 * sx;
                int to = base + 2 * target(x, y, cw, ch, degrees, outCw);
                dst[to] = src[from];
                dst[to + 1] = src[from + 1];
            }
        }
    }

    /** Index in the rotated plane (row width outW) of the pixel (x, y) of a w x h plane. */
    private static int target(int x, int y, int w, int h, int degrees, int outW) {
        switch (degrees) {
            case 90:
                // Example for a 4 x 2 plane turned 90 degrees (outW 2): pixel (3,0) goes to 3*2 +
                // 1 = 7, the last cell of the 2 x 4 result.
                return x * outW + (h - 1 - y);
            case 180:
                return (h - 1 - y) * outW + (w - 1 - x);
            case 270:
                return (w - 1 - x) * outW + y;
            default:
                return y * outW + x;
        }
    }

    /** Mode 3: draws the frame (converted to RGB) on the encoder's input surface. */
    private void draw(byte[] nv21, int w, int h, Surface surface) {
        if (argb == null || argb.length != w * h) argb = new int[w * h];
        int base = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Luma below 16 is treated as 16; the coefficients carry a scale of 1024 that each
                // >> 10 removes, and clamp keeps every channel in 0..255.
                int luma = (nv21[y * w + x] & 0xFF) - 16;
                // One V,U pair covers two columns and two rows: x & ~1 picks the pair's first
                // byte, so x = 5 reads at offset 4 of chroma row y / 2.
                int c = base + (y / 2) * w + (x & ~1);
                int v = (nv21[c] & 0xFF) - 128;
                int u = (nv21[c + 1] & 0xFF) - 128;
                int l = 1192 * Math.max(luma, 0);
                int r = clamp((l + 1634 * v) >> 10);
                int g = clamp((l - 833 * v - 400 * u) >> 10);
                int b = clamp((l + 2066 * u) >> 10);
                argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Canvas canvas = surface.lockHardwareCanvas();
        try {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(argb, w, h,
                    android.graphics.Bitmap.Config.ARGB_8888);
            // The bitmap is stretched to the whole canvas, whatever the surface's size.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
