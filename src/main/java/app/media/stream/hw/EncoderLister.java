package app.media.stream.hw;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's encoders or decoders of a MIME type with the colour formats they accept.
 */
public class EncoderLister {

    public static class EncoderInfo {
        public final String name;
        public final int[] colorFormats;
        public final MediaCodecInfo info;

        public EncoderInfo(String name, int[] colorFormats, MediaCodecInfo info) {
            this.name = name;
            this.colorFormats = colorFormats;
            this.info = info;
        }
    }

    public static EncoderInfo[] findEncoders(String mimeType) {
        return find(mimeType, true);
    }

    public static EncoderInfo[] findDecoders(String mimeType) {
        return find(mimeType, false);
    }

    /**
     * Scans the codec list on each call, so codecs registered later (or a changed list) are seen.
     */
    private static EncoderInfo[] find(String mimeType, boolean encoders) {
        List<EncoderInfo> found = new ArrayList<>();
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() != encoders) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    found.add(new EncoderInfo(info.getName(), caps.colorFormats, info));
                    break;
                }
            }
        }
        return found.toArray(new EncoderInfo[0]);
    }
}
