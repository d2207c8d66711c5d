/*
 * Holds one stream's video settings as public mutable fields, with DEFAULT as the values every new
 * config copies from. The no-argument constructor and clone both go through copyFrom, so a field
 * added later must be added there, and to isSameAs, to be carried over and compared. getFpsRange
 * turns the frame rate into a camera preview range picked from what the camera offers.
 */
package app.camera;

import android.hardware.Camera;
import android.media.MediaCodecInfo;

import java.util.List;

/**
 * Video settings of a stream: size, frame rate, bitrate and the encoder switches. The camera
 * previews at this size and the encoder is configured from it.
 */
public class Config implements Cloneable {

    /**
     * Wanted orientation of the streamed picture. AUTO follows the device; NONE means not known yet.
     */
    public enum Orientation { NONE, PORTRAIT, LANDSCAPE, AUTO }

    /** The low-resolution fallback values. Never changed: callers clone it. */
    public static final Config DEFAULT = new Config(640, 480, 30, 5_000_000);

    public int width;
    public int height;
    public int framerate;
    /** In bit/s. */
    public int bitrate;
    /** Seconds between key frames (KEY_I_FRAME_INTERVAL); negative: only the first frame. */
    public int keyframeInterval = 1;
    /** Frames of intra refresh (KEY_INTRA_REFRESH_PERIOD, API 24+); -1 is off. */
    public int frameRefreshInterval = -1;
    /** Frames of encoder latency (KEY_LATENCY, API 26+); -1 is unset. */
    public int latency = -1;

    /** Forces the AVC baseline profile. */
    public boolean baseline = false;
    /** Feeds the encoder through its input surface instead of buffers. */
    public boolean glEnabled = false;
    /** Requests a sync frame when a client starts and every key frame interval. */
    public boolean forceIFrame = false;
    /**
     * When true, H264Stream.prepare tries encoderInfo before looking encoderName up; when false,
     * or when encoderInfo is null, the codec is found by encoderName.
     */
    public boolean automaticEncoder = false;
    public String encoderName = "OMX.google.h264.encoder";
    public MediaCodecInfo encoderInfo = null;
    public Orientation streamOrientation = Orientation.AUTO;

    public Config(int width, int height, int framerate, int bitrate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }

    /** A copy of DEFAULT's values. */
    public Config() {
        // The four-argument call only satisfies the constructor chain; copyFrom then also takes
        // DEFAULT's key frame, encoder and orientation values.
        this(DEFAULT.width, DEFAULT.height, DEFAULT.framerate, DEFAULT.bitrate);
        copyFrom(DEFAULT);
    }

    private void copyFrom(Config o) {
        width = o.width;
        height = o.height;
        framerate = o.framerate;
        bitrate = o.bitrate;
        keyframeInterval = o.keyframeInterval;
        frameRefreshInterval = o.frameRefreshInterval;
        latency = o.latency;
        baseline = o.baseline;
        glEnabled = o.glEnabled;
        forceIFrame = o.forceIFrame;
        automaticEncoder = o.automaticEncoder;
        encoderName = o.encoderName;
        encoderInfo = o.encoderInfo;
        streamOrientation = o.streamOrientation;
    }

    /** A field copy; encoderInfo is shared. */
    @Override
    public Config clone() {
        Config c = new Config(width, height, framerate, bitrate);
        c.copyFrom(this);
        return c;
    }

    public boolean isSameAs(Config o) {
        if (o == null) return false;
        // encoderName is compared null-safely by value but encoderInfo only by reference, so two
        // configs holding equal but distinct MediaCodecInfo objects are not the same.
        return width == o.width && height == o.height && framerate == o.framerate
                && bitrate == o.bitrate && keyframeInterval == o.keyframeInterval
                && frameRefreshInterval == o.frameRefreshInterval && latency == o.latency
                && baseline == o.baseline && glEnabled == o.glEnabled
                && forceIFrame == o.forceIFrame && automaticEncoder == o.automaticEncoder
                && (encoderName == null ? o.encoderName == null : encoderName.equals(o.encoderName))
                && encoderInfo == o.encoderInfo && streamOrientation == o.streamOrientation;
    }

    /**
     * Only the size goes back to DEFAULT's; frame rate, bitrate and the encoder switches are kept.
     */
    public void useDefaultSize() {
        width = DEFAULT.width;
        height = DEFAULT.height;
    }

    /**
     * Picks a preview fps range (values x1000) for fps: [fps,fps] if offered, else the narrowest
     * range containing fps, else the one reaching highest.
     */
    public static int[] getFpsRange(int fps, Camera.Parameters p) {
        // Camera ranges are in frames per second times 1000, so 30 fps becomes 30000.
        int target = fps * 1000;
        List<int[]> ranges = p.getSupportedPreviewFpsRange();
        int[] best = null;
        int[] highest = null;
        if (ranges != null) {
            for (int[] r : ranges) {
                int lo = r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int hi = r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (lo == target && hi == target) return new int[]{lo, hi};
                // Of the ranges containing the target, the strictly narrowest wins and a tie keeps
                // the earlier one: for 30 fps, [7500,30000] then [15000,30000] leaves
                // [15000,30000].
                if (lo <= target && target <= hi && (best == null || hi - lo < best[1] - best[0])) {
                    best = new int[]{lo, hi};
                }
                // Fallback for a target above every range: for 60 fps with the ranges above, the
                // first range reaching 30000, [7500,30000], is kept because later ties do not
                // replace it.
                if (highest == null || hi > highest[1]) highest = new int[]{lo, hi};
            }
        }
        if (best != null) return best;
        if (highest != null) return highest;
        // Without a list from the camera, the exact target is returned unchecked, e.g.
        // [30000,30000].
        return new int[]{target, target};
    }
}
