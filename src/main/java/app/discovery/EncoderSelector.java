package app.discovery;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import app.camera.Config;
import app.settings2.AppSettings;
import app.stream.StreamSettings;

import app.stream.MediaUtils;


/**
 * Chooses the stream config. It starts at 640x480 and moves to 1280x720 depending on how one of
 * two named H.264 encoders rates that size.
 */
public final class EncoderSelector {

  public final void configureLowRes() {
    int streamRates = AppSettings.instance.getBitrate();
    int bitrate = 5000000;
    // A stored bitrate of 0 falls back to 5000000, and that value is saved at the end.
    int bitrateNew = streamRates != 0 ? streamRates : bitrate;
    Config config = new Config(640, 480, 30, bitrateNew);
    MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    String concreteCodec = AppSettings.instance.getVideoEncoder();
    MediaCodecInfo infoSelectedCodec = MediaUtils.instance.findCodec(mediaCodecList, concreteCodec, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
    config.encoderInfo = infoSelectedCodec;
    StreamSettings streamSettings = StreamSettings.getInstance();
    streamSettings.setEncoder(config);
    // Saving the chosen value means later calls reuse it. For example, a stored 0 becomes 5000000,
    // and the next read returns 5000000.
    AppSettings.instance.setBitrate(bitrateNew);
  }

  public final void configureHighRes() {
      AppSettings setting = AppSettings.instance;
      int streamRates = setting.getBitrate();
      int bitrate = 6000000;
      // Any stored nonzero value wins over 6000000. Inside selectEncoder, configureLowRes has
      // already saved 5000000 over a 0, so 6000000 is not reached there.
      int bitrateNew = streamRates != 0 ? streamRates : bitrate;
      Config config = new Config(1280, 720, 30, bitrateNew);
      MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      String concreteCodec = AppSettings.instance.getVideoEncoder();
      MediaCodecInfo infoSelectedCodec = MediaUtils.instance.findCodec(mediaCodecList, concreteCodec, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
      config.encoderInfo = infoSelectedCodec;

      StreamSettings streamSettings = StreamSettings.getInstance();
      streamSettings.setEncoder(config);
      AppSettings.instance.setBitrate(bitrateNew);

  }

  public final void selectEncoder() {

    // first set up everything for low quality, then switch if feasible
      configureLowRes();

    // look at the OMX software H264 encoder first, then at the C2 one
      MediaCodecInfo[] codecInfos = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
    int codecCount = codecInfos.length;

      // Breaking out of this block skips the C2 loop and goes straight to the automatic-encoder
      // step.
      selection:
      {
        for (int index = 0; index < codecCount; ++index) {
          MediaCodecInfo codecInfo = codecInfos[index];
          if (codecInfo.isEncoder()) {
            String name = codecInfo.getName();

            if (name.contains("OMX.google.h264.encoder")) {
              // The branch depends on the ordinal MediaUtils.instance.findVideoQuality gives for 1280x720. Any ordinal other than
              // 0, 1 or 2 changes nothing.
              int support = MediaUtils.instance.findVideoQuality(codecInfo, this.width, this.height).ordinal();
              switch (support) {
                case 0:
                    // stay on low quality and keep looking
                    configureLowRes();
                  break;
                // Result 1 ends the search at low resolution, and C2 is never checked.
                case 1:
                    configureLowRes();
                    break selection;
                case 2:
                    // if 1280x720 supported, switch to preferred quality
                    configureHighRes();
                    break selection;
              }
            }
          }
        }

        // nothing decided from the OMX encoder, try the C2 encoder
        for (int index = 0; index < codecCount; ++index) {
          MediaCodecInfo codecInfo = codecInfos[index];
          if (codecInfo.isEncoder()) {
            String name = codecInfo.getName();

            // Reached only when the first loop gave no 1 or 2, including when it found no matching
            // entry.
            if (name.contains("c2.android.avc.encoder")) {
              int support = MediaUtils.instance.findVideoQuality(codecInfo, this.width, this.height).ordinal();
              switch (support) {
                case 0:
                    // stay on low quality and keep looking
                    configureLowRes();
                  break;
                case 1:
                    configureLowRes();
                    break selection;
                case 2:
                    // if 1280x720 supported, switch to preferred quality
                    configureHighRes();
                    break selection;
              }
            }
          }
        }
      }

      // Runs on every path and copies the automatic-encoder setting onto the current encoder
      // settings.
      StreamSettings streamSettings = StreamSettings.getInstance();
      Config encoder = streamSettings.encoder;
      encoder.automaticEncoder = AppSettings.instance.isAutomaticEncoder();

  }

  /**
   * Size tested by MediaUtils.instance.findVideoQuality. It must stay equal to configureHighRes's 1280x720.
   */
  public final int width = 1280;
  public final int height = 720;

}
