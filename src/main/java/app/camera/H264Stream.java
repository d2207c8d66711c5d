/*
 * Makes a VideoStream into an H.264 encoder stream: prepare picks a codec, matches the frame
 * layout to it, builds the MediaFormat and runs a throwaway encoder until the SPS and PPS appear;
 * start hands those to the packetizer and opens the real encoder through VideoStream.start.
 * Encoded output comes back through onEncoded, which feeds delay and frame-rate values to the
 * StreamMonitor listener and, when forceIFrame is set, requests periodic sync frames. getSdp reads
 * the parameter sets, so it needs a successful prepare first.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.media.stream.hw.EncoderDebugger;
import app.media.stream.hw.EncoderLister;
import app.media.stream.hw.MediaCodecInputStream;
import app.media.stream.rtp.H264Packetizer;
import app.stream.MediaUtils;
import app.stream.StreamMonitor;
import app.stream.StreamSettings;

/**
 * A class for streaming H.264 from the camera of an Android device using RTP (RFC 6184). The
 * MediaCodec encoder is fed camera frames through its input buffers (mode 2) or its input surface
 * (mode 3, when the config asks for GL).
 */
public class H264Stream extends VideoStream {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Upper bound, 3 s, on how long probeParameterSets feeds black frames before giving up.
     */
    private static final long PROBE_TIMEOUT_NS = 3_000_000_000L;

    /** The parameter sets of the encoder's output, without start codes. */
    public byte[] sps;
    public byte[] pps;

    /**
     * Frames counted since lastRateTime, reset at each frame-rate report; lastSyncTime is when the
     * last forced sync frame was asked for. start resets all three.
     */
    private long frames;
    private long lastRateTime;
    private long lastSyncTime;

    public H264Stream(int id) {
        super(id);
        mode = 2;
        packetizer = new H264Packetizer();
        outputListener = new MediaCodecInputStream.Listener() {
            @Override
            public void onOutputBuffer(MediaCodec.BufferInfo info) {
                onEncoded(info);
            }
        };
    }

    /**
     * Picks the encoder and its input layout, builds the format from the config and runs the
     * encoder briefly to learn its SPS and PPS (needed by the SDP).
     */
    @Override
    public synchronized void prepare() throws IllegalStateException, IOException {
        super.prepare();
        // Replaces what super.prepare left, so every prepare starts again from defaultConfig and
        // earlier edits to config are dropped.
        config = defaultConfig.clone();
        mode = config.glEnabled ? 3 : 2;

        // The rotation is fixed here; FrameListener compares later rotations against frameRotation
        // so the encoder's frame size never changes. A 90 or 270 turn swaps the size: 1280 x 720
        // at 90 degrees is encoded as 720 x 1280.
        frameRotation = rotation;
        boolean turned = frameRotation == 90 || frameRotation == 270;
        frameWidth = turned ? config.height : config.width;
        frameHeight = turned ? config.width : config.height;

        // Order of encoder choice: encoderInfo when automaticEncoder, then the codec named
        // encoderName, then the first H.264 encoder EncoderLister reports.
        MediaCodecInfo info = config.automaticEncoder ? config.encoderInfo : null;
        if (info == null) {
            info = MediaUtils.instance.findCodec(new MediaCodecList(MediaCodecList.REGULAR_CODECS), config.encoderName);
        }
        if (info == null) {
            EncoderLister.EncoderInfo[] encoders = EncoderLister.findEncoders(MIME);
            if (encoders.length == 0) throw new IOException("No H.264 encoder on this device");
            info = encoders[0].info;
        }
        // Must be set before useStoredLayout, which only trusts a layout stored for this same
        // codec name.
        codecName = info.getName();
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME);

        int colorFormat = useStoredLayout();
        if (colorFormat == 0) {
            colorFormat = chooseColorFormat(caps.colorFormats);
            // With no stored layout the converter is reset to the frame size with no padding and
            // normal pane order, dropping what a previous prepare may have left.
            converter.setSize(frameWidth, frameHeight);
            converter.padding = 0;
            converter.panesReversed = false;
            converter.setColorFormat(colorFormat);
        }

        format = MediaFormat.createVideoFormat(MIME, frameWidth, frameHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.framerate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyframeInterval);
        if (config.baseline) {
            int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            int level = 0;
            // Sets the highest level the codec lists for baseline; when it lists none, no level is
            // set.
            for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                if (pl.profile == profile) level = Math.max(level, pl.level);
            }
            if (level > 0) format.setInteger(MediaFormat.KEY_LEVEL, level);
        }
        if (config.frameRefreshInterval > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format.setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, config.frameRefreshInterval);
        }
        if (config.latency > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            format.setInteger(MediaFormat.KEY_LATENCY, config.latency);
        }

        // The probe runs while the format still names a buffer colour format, since it feeds input
        // buffers; mode 3 switches to the surface format only afterwards.
        probeParameterSets();
        if (mode == 3) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        }
        StreamMonitor.getInstance().name = codecName;
    }

    /**
     * In mode 2, the layout the encoder test stored for this codec and size
     * ("libstreaming-WxH-*"): sets up the converter and returns the colour format, or 0 if none.
     */
    private int useStoredLayout() {
        Context context = StreamSettings.getInstance().context;
        // Mode 3 never reads a stored layout because its frames go through the surface, not the
        // converter.
        if (mode != 2 || context == null) return 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = EncoderDebugger.prefix(frameWidth, frameHeight);
        // Both the success flag and a matching encoder name are required; a layout stored for
        // another codec at the same size is ignored.
        if (!prefs.getBoolean(key + "success", false)
                || !codecName.equals(prefs.getString(key + "encoderName", ""))) return 0;
        converter.setSize(frameWidth, frameHeight);
        converter.sliceHeight = prefs.getInt(key + "sliceHeight", frameHeight);
        converter.stride = prefs.getInt(key + "stride", frameWidth);
        converter.padding = prefs.getInt(key + "padding", 0);
        converter.planar = prefs.getBoolean(key + "planar", false);
        converter.panesReversed = prefs.getBoolean(key + "reversed", false);
        // A stored success without a colour format returns 0, which sends prepare down the
        // chooseColorFormat path.
        return prefs.getInt(key + "colorFormat", 0);
    }

    /** Semi-planar, then planar, then flexible YUV 4:2:0; else the first the codec lists. */
    private static int chooseColorFormat(int[] formats) {
        int[] preferred = {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        };
        for (int wanted : preferred) {
            for (int f : formats) {
                if (f == wanted) return f;
            }
        }
        if (formats.length == 0) return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        return formats[0];
    }

    /** Encodes black frames until the encoder gives its SPS and PPS. */
    private void probeParameterSets() throws IOException {
        sps = null;
        pps = null;
        MediaCodec codec = MediaCodec.createByCodecName(codecName);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Black in NV21: luma 16 for the w*h luma bytes and 128 for the chroma, so 640 x 480
            // gives 307200 bytes of 16 and 153600 of 128.
            byte[] black = new byte[frameWidth * frameHeight * 3 / 2];
            java.util.Arrays.fill(black, 0, frameWidth * frameHeight, (byte) 16);
            java.util.Arrays.fill(black, frameWidth * frameHeight, black.length, (byte) 128);
            byte[] frame = converter.convert(black, frameWidth, frameHeight).clone();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long deadline = System.nanoTime() + PROBE_TIMEOUT_NS;
            // Each pass queues at most one frame and takes at most one output, waiting up to 10 ms
            // for each; the loop ends once both sets are seen or at the deadline.
            while ((sps == null || pps == null) && System.nanoTime() < deadline) {
                int in = codec.dequeueInputBuffer(10_000);
                if (in >= 0) {
                    ByteBuffer input = codec.getInputBuffer(in);
                    input.clear();
                    input.put(frame);
                    codec.queueInputBuffer(in, 0, frame.length, System.nanoTime() / 1000, 0);
                }
                int out = codec.dequeueOutputBuffer(info, 10_000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Parameter sets are taken both from the output format's codec-specific data
                    // and from output buffers, whichever carries them.
                    for (byte[] csd : EncoderDebugger.codecSpecificData(codec.getOutputFormat())) takeParameterSets(csd);
                } else if (out >= 0) {
                    byte[] data = EncoderDebugger.read(codec.getOutputBuffer(out), info);
                    codec.releaseOutputBuffer(out, false);
                    takeParameterSets(data);
                }
            }
        } finally {
            // stop may throw if the codec never started; release must still run so the codec's
            // resources are freed.
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }
        // Missing either set after the deadline fails prepare, since getSdp cannot be built
        // without them.
        if (sps == null || pps == null) throw new IOException("Could not determine the SPS & PPS of " + codecName);
    }

    private void takeParameterSets(byte[] annexB) {
        byte[][] sets = EncoderDebugger.findParameterSets(annexB, annexB.length);
        // Only sets actually found are kept, so an SPS from one buffer and a PPS from a later one
        // combine.
        if (sets[0] != null) sps = sets[0];
        if (sets[1] != null) pps = sets[1];
    }

    @Override
    public synchronized void start() throws IllegalStateException, IOException {
        if (streaming) return;
        // A stream left idle or stopped (state 0) is prepared again before starting.
        if (state != 1) prepare();
        ((H264Packetizer) packetizer).setStreamParameters(sps, pps);
        frames = 0;
        lastRateTime = System.nanoTime();
        lastSyncTime = lastRateTime;
        super.start();
        // Requested after super.start, because requestSyncFrame does nothing until streaming is
        // true and mediaCodec is set.
        if (config.forceIFrame) requestSyncFrame();
    }

    /**
     * Per encoded frame: the encoding delay (µs) to the stream monitor, the frame rate once a
     * second, and a sync frame request every key frame interval when the config forces them.
     */
    private void onEncoded(MediaCodec.BufferInfo info) {
        // Empty buffers and codec-config buffers (SPS/PPS) are not frames, so they neither count
        // nor report a delay.
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
        long now = System.nanoTime();
        StreamMonitor.ValueListener listener = StreamMonitor.getInstance().listener;
        // Delay in µs; in mode 2 the presentation time is the capture time FrameListener queued,
        // on the same System.nanoTime clock.
        if (listener != null) listener.onValue(now / 1000 - info.presentationTimeUs);
        frames++;
        if (now - lastRateTime >= 1_000_000_000L) {
            // Example: 31 frames over 1.02 s give 31e9 / 1.02e9 ≈ 30.4 fps.
            double fps = frames * 1e9 / (now - lastRateTime);
            if (listener != null) listener.onValue(fps);
            frames = 0;
            lastRateTime = now;
        }
        // The long literal keeps the product in long arithmetic; a keyframeInterval of 0 or below
        // disables these requests.
        if (config.forceIFrame && config.keyframeInterval > 0
                && now - lastSyncTime >= config.keyframeInterval * 1_000_000_000L) {
            lastSyncTime = now;
            requestSyncFrame();
        }
    }

    /** Returns a description of the stream using SDP. */
    @Override
    public String getSdp() {
        // The SPS has no start code, so byte 0 is the NAL header and bytes 1 to 3 form the
        // profile-level-id; bytes 0x42 0x80 0x1f become "42801f".
        String profileLevelId = String.format("%02x%02x%02x", sps[1] & 0xFF, sps[2] & 0xFF, sps[3] & 0xFF);
        return "m=video " + getDestinationPorts()[0] + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=" + profileLevelId
                + ";sprop-parameter-sets=" + Base64.encodeToString(sps, Base64.NO_WRAP) + ","
                + Base64.encodeToString(pps, Base64.NO_WRAP) + "\r\n";
    }
}
