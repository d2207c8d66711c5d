/*
 * Makes Robolectric's MediaCodecList and MediaCodec offer a working H.264 encoder and decoder
 * whose work jcodec does. install builds a MediaCodecInfo for each name through info, then
 * registers a CodecConfig from a fresh Encoder or Decoder under both the codec name and the mime
 * type. It also drops MediaCodecList's cached lists so the new entries show. When the app
 * configures a MediaCodec, the shadow calls onConfigured on the registered PerCodec, which claims
 * it and registers a fresh one for the next MediaCodec; process then turns each queued input
 * buffer into its output buffer. The Encoder puts SPS/PPS into the format as csd-0/csd-1, and the
 * Decoder feeds csd and config-only inputs ahead of the next access unit through the shared NAL
 * helpers.
 */
package host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.media.stream.hw.FrameConverter;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's H.264 codecs: a {@code video/avc} encoder and decoder listed in MediaCodecList and
 * created by MediaCodec (Robolectric's ShadowMediaCodecList / ShadowMediaCodec), whose work jcodec
 * does. The encoder turns each queued YUV420 frame (I420 or NV12, per the configured
 * KEY_COLOR_FORMAT, size from KEY_WIDTH/KEY_HEIGHT) into Annex-B H.264; the decoder turns an
 * access unit back into a frame. Call {@link #install()} in each test (Robolectric resets both
 * lists between tests).
 *
 * <p>What the app's code sees (ShadowMediaCodec 4.18.1, synchronous mode): each queued input gives
 * exactly one output buffer with the same index, presentationTimeUs and flags as queued (so no
 * BUFFER_FLAG_KEY_FRAME or BUFFER_FLAG_CODEC_CONFIG unless the input carried them). The first
 * dequeueOutputBuffer after configure returns INFO_OUTPUT_FORMAT_CHANGED; the output format then
 * holds the configured keys plus csd-0 / csd-1 (SPS / PPS with 4-byte start codes). The first
 * output after configure carries SPS + PPS + IDR inline; later IDRs come every KEY_I_FRAME_INTERVAL
 * seconds (0: every frame, negative: only the first), without SPS/PPS unless the format asks for
 * "prepend-sps-pps-to-idr-frames". An input buffer index is offered again only once its output
 * buffer is released.
 */
public final class AvcCodecs {
    private AvcCodecs() {}

    /**
     * The key under which install registers the codecs a second time, so createEncoderByType and
     * createDecoderByType reach them as well as createByCodecName.
     */
    public static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** The names the app looks for first (its default encoder) and the matching decoder. */
    public static final String ENCODER = "OMX.google.h264.encoder";
    public static final String DECODER = "OMX.google.h264.decoder";
    /** Largest frame the codec buffers hold (either orientation), and the longest edge. */
    public static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088, MAX_EDGE = 2048;
    /**
     * Bytes of one YUV420 frame at the largest size: 1920 * 1088 * 3 / 2 = 3,133,440, a full luma
     * plane plus two quarter-size chroma planes. It sizes the encoder's input buffers and both of
     * the decoder's buffers.
     */
    static final int FRAME_BYTES = MAX_WIDTH * MAX_HEIGHT * 3 / 2;
    /**
     * Advertised by both codecs. The Encoder also falls back to the flexible format when
     * KEY_COLOR_FORMAT is absent.
     */
    static final int[] COLOR_FORMATS = {
            CodecCapabilities.COLOR_FormatYUV420Planar,
            CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            CodecCapabilities.COLOR_FormatYUV420Flexible};
    static final String TAG = "HostCodec";
    /** jcodec's motion search range (its default 16 takes twice as long at 1280x720). */
    static final int MOTION_SEARCH_RANGE = 4;

    /** Lists and registers the encoder {@link #ENCODER} and decoder {@link #DECODER}. */
    public static void install() {
        install(ENCODER, DECODER);
    }

    /**
     * Lists an H.264 encoder and decoder under the given names and registers their work under the
     * names and under the mime type (so createByCodecName and createEncoderByType /
     * createDecoderByType both reach jcodec).
     */
    public static void install(String encoderName, String decoderName) {
        // Both infos are added before the cached list is dropped, so the next MediaCodecList read
        // sees them together.
        ShadowMediaCodecList.addCodec(info(encoderName, true));
        ShadowMediaCodecList.addCodec(info(decoderName, false));
        forgetCachedList();
        // Each key gets its own Encoder instance, so the name path and the mime-type path never
        // share one codec's state.
        for (String key : new String[] {encoderName, MIME}) {
            ShadowMediaCodec.addEncoder(key, new Encoder(key).config());
        }
        for (String key : new String[] {decoderName, MIME}) {
            ShadowMediaCodec.addDecoder(key, new Decoder(key).config());
        }
    }

    /**
     * MediaCodecList reads the codecs once and keeps them (ShadowMediaCodecList.reset forgets them
     * between tests): forget them after a change, so that a list built earlier (e.g. by the app's
     * Application.onCreate) does not hide the codecs added since.
     */
    static void forgetCachedList() {
        // Both static caches are cleared, the list of all codecs and the regular one, so neither
        // keeps an older snapshot.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
    }

    /**
     * The MediaCodecInfo of an AVC codec: sizes up to 1920x1088 in either orientation, 1-60 fps,
     * Baseline/Main/High at level 4.
     */
    public static MediaCodecInfo info(String name, boolean encoder) {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, MIME);
        // Any even width and height from 16 to 2048. The block rate caps out at 1920x1088 at 60
        // fps: 120 * 68 = 8,160 macroblocks per frame, times 60 = 489,600.
        caps.setString("size-range", "16x16-" + MAX_EDGE + "x" + MAX_EDGE);
        caps.setString("alignment", "2x2");
        caps.setString("block-size", "16x16");
        caps.setString("blocks-per-second-range", "1-489600");
        caps.setString("frame-rate-range", "1-60");
        caps.setString("bitrate-range", "1-40000000");
        // Every profile is offered at the same level 4, for the encoder and the decoder alike.
        int level = CodecProfileLevel.AVCLevel4;
        CodecProfileLevel[] levels = {
                profileLevel(CodecProfileLevel.AVCProfileBaseline, level),
                profileLevel(CodecProfileLevel.AVCProfileConstrainedBaseline, level),
                profileLevel(CodecProfileLevel.AVCProfileMain, level),
                profileLevel(CodecProfileLevel.AVCProfileHigh, level)};
        CodecCapabilities capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(caps)
                .setIsEncoder(encoder)
                .setProfileLevels(levels)
                .setColorFormats(COLOR_FORMATS)
                .build();
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setIsSoftwareOnly(true)
                .setCapabilities(capabilities)
                .build();
    }

    static CodecProfileLevel profileLevel(int profile, int level) {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    /** Annex-B NAL units of an H.264 byte stream (each without its start code). */
    public static List<ByteBuffer> nalUnits(ByteBuffer annexB) {
        // The duplicate leaves the caller's position untouched. The returned NALs carry no start
        // codes, so callers must add them back when writing a stream.
        return H264Utils.splitFrame(annexB.duplicate());
    }

    /**
     * Returns otherwise when the key is missing or maps to null. A float value is truncated by
     * intValue, so a frame rate of 29.97 would give 29.
     */
    static int integer(MediaFormat f, String key, int otherwise) {
        if (!f.containsKey(key)) return otherwise;
        Object v = f.getNumber(key);
        return v instanceof Number ? ((Number) v).intValue() : otherwise;
    }

    /**
     * Keeps fractions such as KEY_I_FRAME_INTERVAL 0.5, which integer would cut to 0 and so turn
     * into an IDR on every frame.
     */
    static float number(MediaFormat f, String key, float otherwise) {
        if (!f.containsKey(key)) return otherwise;
        Number v = f.getNumber(key);
        return v != null ? v.floatValue() : otherwise;
    }

    /** Annex-B start code; written as bytes (the codec buffers are little-endian). */
    static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * Copies the NAL after a 4-byte start code into a new heap buffer, flipped for reading,
     * without moving nal's position; a 20-byte NAL gives 24 bytes.
     */
    static ByteBuffer withStartCode(ByteBuffer nal) {
        ByteBuffer b = ByteBuffer.allocate(nal.remaining() + 4);
        b.put(START_CODE).put(nal.duplicate()).flip();
        return b;
    }

    /**
     * ShadowMediaCodec hands every MediaCodec created under a key the Codec registered for that key
     * at creation time. So that each MediaCodec has its own state, a Codec registers a fresh one
     * for its key when it is configured the first time; the next MediaCodec created gets that one.
     */
    abstract static class PerCodec implements CodecConfig.Codec {
        /**
         * The codec name or mime type this instance was registered under; renew registers the
         * replacement under the same key.
         */
        final String key;
        boolean claimed;

        PerCodec(String key) {
            this.key = key;
        }

        abstract CodecConfig config();

        /**
         * Only the first call registers a replacement, so configuring the same MediaCodec again
         * keeps its Codec and adds no further registration.
         */
        synchronized void claim() {
            if (!claimed) {
                claimed = true;
                renew();
            }
        }

        abstract void renew();
    }

    /** jcodec H.264 encoder behind one MediaCodec. */
    static final class Encoder extends PerCodec {
        /**
         * Set by onConfigured. stride and sliceHeight describe the layout of queued input frames,
         * and colorFormat chooses planar or semi-planar reading.
         */
        int width, height, stride, sliceHeight, colorFormat;
        /** Frames between IDRs; 0 = every frame, -1 = only the first. */
        int keyFrames;
        boolean prependHeaders;
        /**
         * Null until onConfigured runs, and process refuses to work while it is null.
         */
        H264Encoder jcodec;
        Picture picture;
        ByteBuffer scratch;
        /**
         * Frames encoded since configure; zero marks the frame that must be an IDR carrying SPS
         * and PPS.
         */
        long count;
        /**
         * P frames since the last IDR; doEncodeFrame also gets it as the frame number, so the
         * first P frame after an IDR is 1.
         */
        int sinceKey;

        Encoder(String key) {
            super(key);
        }

        @Override
        CodecConfig config() {
            // Input buffers hold a raw frame of FRAME_BYTES; output buffers hold compressed data,
            // MAX_WIDTH * MAX_HEIGHT = 2,088,960 bytes.
            return new CodecConfig(FRAME_BYTES, MAX_WIDTH * MAX_HEIGHT, this);
        }

        @Override
        void renew() {
            ShadowMediaCodec.addEncoder(key, new Encoder(key).config());
        }

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Claimed before any check, so a configure rejected below still leaves an unclaimed
            // Codec for the next MediaCodec created under this key.
            claim();
            width = integer(format, MediaFormat.KEY_WIDTH, 0);
            height = integer(format, MediaFormat.KEY_HEIGHT, 0);
            // The pixel count and the longest edge are checked separately. For example, 1088x1920
            // passes, while 2048x1088 is refused because 2,228,224 pixels exceed 2,088,960.
            if (width <= 0 || height <= 0 || width * height > MAX_WIDTH * MAX_HEIGHT
                    || Math.max(width, height) > MAX_EDGE) {
                throw new IllegalArgumentException("unsupported size " + width + "x" + height);
            }
            colorFormat = integer(format, MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Without KEY_STRIDE and KEY_SLICE_HEIGHT, rows are taken as exactly width bytes apart
            // and planes as exactly height rows long.
            stride = integer(format, MediaFormat.KEY_STRIDE, width);
            sliceHeight = integer(format, MediaFormat.KEY_SLICE_HEIGHT, height);
            float fps = number(format, MediaFormat.KEY_FRAME_RATE, 30f);
            float interval = number(format, MediaFormat.KEY_I_FRAME_INTERVAL, 1f);
            // Frames between IDRs, from seconds times fps. Interval 1 at 30 fps gives 30, and 0.5
            // gives 15. At 0.01 the result rounds from 0.3 to 0 and is raised to 1, an IDR on
            // every frame. A negative interval gives -1, an IDR on the first frame only.
            keyFrames = interval < 0 ? -1 : interval == 0 ? 0 : Math.max(1, Math.round(interval * fps));
            prependHeaders = integer(format, "prepend-sps-pps-to-idr-frames", 0) == 1;
            jcodec = H264Encoder.createH264Encoder();
            jcodec.setMotionSearchRange(MOTION_SEARCH_RANGE);
            picture = Yuv.newPicture(width, height);
            // At least 64 KiB, else two bytes per pixel: 1280x720 gives 1,843,200. Each encode
            // works in a duplicate, so scratch itself always starts at position 0.
            scratch = ByteBuffer.allocate(Math.max(1 << 16, width * height * 2));
            count = 0;
            // Reset on every configure, so the first output afterwards is again an IDR with SPS
            // and PPS.
            sinceKey = 0;
            // SPS and PPS depend on the size only: take them from a first encoding of a grey frame
            ByteBuffer first = jcodec.encodeIDRFrame(picture, scratch.duplicate());
            for (ByteBuffer nal : nalUnits(first)) {
                // The low five bits of a NAL's first byte are its nal_unit_type: 7 is SPS and 8 is
                // PPS.
                int type = nal.get(nal.position()) & 0x1f;
                // Written into the format passed to configure, which is how csd-0 and csd-1 reach
                // the output format.
                if (type == 7) format.setByteBuffer("csd-0", withStartCode(nal));
                if (type == 8) format.setByteBuffer("csd-1", withStartCode(nal));
            }
            if (surface != null) Log.w(TAG, key + ": configured with an output surface (ignored)");
            Log.d(TAG, key + ": encoder " + width + "x" + height + " colorFormat " + colorFormat
                    + " stride " + stride + " sliceHeight " + sliceHeight + " IDR every " + keyFrames + " frames");
        }

        @Override
        public synchronized void process(ByteBuffer in, ByteBuffer out) {
            if (jcodec == null) throw new IllegalStateException(key + ": not configured");
            // An input with no data yields an empty output and leaves count and sinceKey
            // unchanged, as for a buffer queued only for its flags.
            if (!in.hasRemaining()) return;
            Yuv.codecToPicture(in, stride, sliceHeight, FrameConverter.isPlanar(colorFormat), picture);
            // With keyFrames 30, frame 0 is an IDR and frames 1 to 29 raise sinceKey from 1 to 29.
            // At frame 30 the check sees 29 + 1 >= 30 and sends an IDR, so IDRs fall on frames 0,
            // 30, 60 and so on.
            boolean key = count == 0 || keyFrames == 0 || (keyFrames > 0 && sinceKey + 1 >= keyFrames);
            ByteBuffer encoded;
            if (key) {
                encoded = jcodec.encodeIDRFrame(picture, scratch.duplicate());
                sinceKey = 0;
            } else {
                sinceKey++;
                encoded = jcodec.doEncodeFrame(picture, scratch.duplicate(), false, sinceKey, SliceType.P);
            }
            // jcodec's IDR output holds SPS and PPS each time, as onConfigured relies on. The loop
            // below drops them except on the first frame or when prependHeaders asks for them.
            boolean headers = count == 0 || prependHeaders;
            for (ByteBuffer nal : nalUnits(encoded)) {
                int type = nal.get(nal.position()) & 0x1f;
                if ((type == 7 || type == 8) && !headers) continue;
                // Every NAL kept is written with a 4-byte start code, so the output buffer is
                // Annex-B.
                out.put(START_CODE).put(nal);
            }
            count++;
        }
    }

    /** jcodec H.264 decoder behind one MediaCodec. */
    static final class Decoder extends PerCodec {
        int width, height, colorFormat;
        H264Decoder jcodec;
        /**
         * jcodec decodes into these reused planes, each large enough for a full luma plane at the
         * largest size.
         */
        byte[][] planes;
        /**
         * NALs waiting to go in front of the next access unit: csd from configure, or the contents
         * of config-only inputs.
         */
        List<ByteBuffer> parameterSets = new ArrayList<>();

        Decoder(String key) {
            super(key);
        }

        @Override
        CodecConfig config() {
            // Compressed input and raw output both get FRAME_BYTES.
            return new CodecConfig(FRAME_BYTES, FRAME_BYTES, this);
        }

        @Override
        void renew() {
            ShadowMediaCodec.addDecoder(key, new Decoder(key).config());
        }

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            claim();
            width = integer(format, MediaFormat.KEY_WIDTH, 0);
            height = integer(format, MediaFormat.KEY_HEIGHT, 0);
            colorFormat = integer(format, MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar);
            // The flexible format is reported as planar, so the app reads I420 from the output.
            if (colorFormat == CodecCapabilities.COLOR_FormatYUV420Flexible) {
                colorFormat = CodecCapabilities.COLOR_FormatYUV420Planar;
            }
            // Written back so the output format shows the layout of the frames produced: rows of
            // width bytes, planes of height rows.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_STRIDE, width);
            format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
            jcodec = new H264Decoder();
            planes = new byte[3][MAX_WIDTH * MAX_HEIGHT];
            // A fresh list drops parameter sets left over from before a reconfigure.
            parameterSets = new ArrayList<>();
            for (String csd : new String[] {"csd-0", "csd-1"}) {
                ByteBuffer b = format.containsKey(csd) ? format.getByteBuffer(csd) : null;
                // csd may come with or without start codes, and startCoded makes both forms
                // splittable.
                if (b != null) parameterSets.addAll(nalUnits(startCoded(b)));
            }
            Log.d(TAG, key + ": decoder " + width + "x" + height + " colorFormat " + colorFormat);
        }

        @Override
        public synchronized void process(ByteBuffer in, ByteBuffer out) {
            if (jcodec == null) throw new IllegalStateException(key + ": not configured");
            if (!in.hasRemaining()) return;
            // Copied, then cleared, so pending parameter sets go in front of exactly one access
            // unit.
            List<ByteBuffer> nals = new ArrayList<>(parameterSets);
            parameterSets.clear();
            boolean slice = false;
            for (ByteBuffer nal : nalUnits(startCoded(in))) {
                int type = nal.get(nal.position()) & 0x1f;
                // Types 1 (non-IDR) and 5 (IDR) are coded slices. Without one there is no picture
                // to decode.
                slice |= type == 1 || type == 5;
                nals.add(nal);
            }
            // nals already begins with the earlier pending sets, so several config-only inputs in
            // a row all accumulate; the output stays empty.
            if (!slice) {
                parameterSets.addAll(nals); // codec config only: kept for the next access unit
                return;
            }
            Picture pic;
            try {
                pic = jcodec.decodeFrameFromNals(nals, planes);
            } catch (RuntimeException e) {
                Log.w(TAG, key + ": cannot decode an access unit", e);
                return;
            }
            if (pic == null) return;
            int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
            // The output uses the decoded, cropped size even when it differs from the configured
            // size; the difference is only logged.
            if (width != w || height != h) Log.d(TAG, key + ": decoded " + w + "x" + h);
            Yuv.pictureToCodec(pic, w, h, FrameConverter.isPlanar(colorFormat), out);
        }

        /** The bytes as an Annex-B stream (a single NAL without start code gets one). */
        static ByteBuffer startCoded(ByteBuffer b) {
            ByteBuffer d = b.duplicate();
            int p = d.position();
            // At least four bytes are needed, then either 00 00 01 or 00 00 00 01 at the position.
            // A bare SPS starting 67 42 gets a 4-byte start code in front; a buffer starting 00 00
            // 00 01 is returned as a duplicate.
            boolean coded = d.remaining() >= 4 && d.get(p) == 0 && d.get(p + 1) == 0
                    && (d.get(p + 2) == 1 || (d.get(p + 2) == 0 && d.get(p + 3) == 1));
            return coded ? d : withStartCode(d);
        }
    }
}
