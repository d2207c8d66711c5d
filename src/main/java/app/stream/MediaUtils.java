/*
 * A holder of unrelated helpers with no state of its own; instance only gives callers an object
 * for the non-static methods. The codec helpers chain together: findCodec finds an encoder by
 * name, the profile/level overload and videoCapabilities read its H.264 capabilities, and
 * findVideoQuality and findFpsRange turn those into a quality class or a frame-rate range. A codec
 * that cannot encode H.264 yields null or UNKNOWN instead of the IllegalArgumentException that
 * getCapabilitiesForType throws.
 */
package app.stream;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import app.discovery.VideoQuality;
import app.media.stream.hw.EncoderLister;
import rtsp.display.Size2;

/**
 * Helpers around services, codecs and sizes for the screens and the discovery records.
 */
public class MediaUtils {

    public static final MediaUtils instance = new MediaUtils();

    private static final String AVC = "video/avc";

    /** True when a service of that class is running in this app. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched by fully qualified class name against each running service's component.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /** A dialog listing the H.264 encoders with their colour formats, and the current encoder settings. */
    public static void showEncoderInfo(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (EncoderLister.EncoderInfo encoder : EncoderLister.findEncoders(AVC)) {
            text.append(encoder.name).append("\nColor formats:");
            // Each format is printed as its raw integer value.
            for (int format : encoder.colorFormats) {
                text.append(' ').append(format);
            }
            text.append("\n\n");
        }
        app.camera.Config config = StreamSettings.getInstance().encoder;
        text.append("Current encoder: ").append(config.encoderName).append('\n')
                .append("Size: ").append(config.width).append('x').append(config.height);
        // AlertDialog.show() needs a live activity and the main thread.
        new AlertDialog.Builder(activity)
                .setTitle("Encoders")
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The longest start of s that takes at most max bytes in UTF-8, never splitting a character:
     * the advertiser sizes the name by the bytes its Base64 text may take in the TXT record.
     */
    public String truncate(String s, int max) {
        int end = 0;
        int bytes = 0;
        while (end < s.length()) {
            int c = s.codePointAt(end);
            // Example with max 6: "a", "é" and "€" take 1 + 2 + 3 = 6 bytes and are kept. U+1F600
            // would bring the total to 10, so the loop stops and the cut lands before its
            // surrogate pair. A max of 0 or less gives "".
            bytes += c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
            if (bytes > max) break;
            end += Character.charCount(c);
        }
        return s.substring(0, end);
    }

    /** The size with the largest area, or null for an empty list. */
    public Size2 largestSize(List<Size2> sizes) {
        Size2 largest = null;
        for (Size2 size : sizes) {
            // The comparison is strict, so among equal areas the first in the list wins.
            if (largest == null || size.width * size.height > largest.width * largest.height) largest = size;
        }
        return largest;
    }

    /** The encoder with exactly that name, or null. */
    public MediaCodecInfo findCodec(MediaCodecList list, String name) {
        for (MediaCodecInfo info : list.getCodecInfos()) {
            // Only encoders count; a decoder with the same name is skipped.
            if (info.isEncoder() && info.getName().equals(name)) return info;
        }
        return null;
    }

    /**
     * The encoder with that name when it offers the H.264 profile at the level or above, or null.
     */
    public MediaCodecInfo findCodec(MediaCodecList list, String name, int profile, int level) {
        MediaCodecInfo info = findCodec(list, name);
        if (info == null) return null;
        try {
            for (MediaCodecInfo.CodecProfileLevel pl : info.getCapabilitiesForType(AVC).profileLevels) {
                // Matches the profile exactly but accepts any level at or above the wanted one,
                // since the AVC level constants grow with the level.
                if (pl.profile == profile && pl.level >= level) return info;
            }
        } catch (IllegalArgumentException e) {
            // The codec does not encode H.264.
        }
        return null;
    }

    /** HD when the encoder does w x h at 30 fps, SD when it does H.264 video but not that, else UNKNOWN. */
    public VideoQuality findVideoQuality(MediaCodecInfo info, int width, int height) {
        MediaCodecInfo.VideoCapabilities video = videoCapabilities(info);
        if (video == null) return VideoQuality.UNKNOWN;
        // Example: an encoder that does 1920x1080 only up to 24 fps gives SD for that size.
        return video.areSizeAndRateSupported(width, height, 30) ? VideoQuality.HD : VideoQuality.SD;
    }

    /** The frame rates (rounded) the encoder supports at w x h, or null when it does not support the size. */
    public Range<Integer> findFpsRange(MediaCodecInfo info, int width, int height) {
        MediaCodecInfo.VideoCapabilities video = videoCapabilities(info);
        if (video == null) return null;
        try {
            Range<Double> rates = video.getSupportedFrameRatesFor(width, height);
            // Both ends are rounded, so 29.97 becomes 30. A size the encoder cannot do makes
            // getSupportedFrameRatesFor throw, which gives null.
            return new Range<>((int) Math.round(rates.getLower()), (int) Math.round(rates.getUpper()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MediaCodecInfo.VideoCapabilities videoCapabilities(MediaCodecInfo info) {
        try {
            return info.getCapabilitiesForType(AVC).getVideoCapabilities();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A JSON array with one object per map, for the discovery record. */
    public Object toFpsList(HashMap<String, Object>[] entries) {
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> entry : entries) {
            // Each map becomes one JSONObject, in array order; an empty array gives [].
            array.put(new JSONObject(entry));
        }
        return array;
    }
}
