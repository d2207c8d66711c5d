/*
 * Handles a pick from a list of AVC encoders and fills the activity's EncoderDebugger. When no new
 * test is needed, the stored results for the current resolution are read back from preferences.
 * Otherwise each colour format of the picked encoder is tested, or of every AVC encoder when the
 * pick is null, by converting a test image, encoding it and decoding it with each decoder.
 * Failures are added to debugger.errorLog. The labelled block lets a passing test jump straight to
 * the codec info display, which lists name, hardware and vendor flags and profile/level pairs.
 */
package app.listeners;

import android.content.DialogInterface;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import app.media.stream.hw.EncoderDebugger;
import app.media.stream.hw.EncoderLister;
import app.media.stream.hw.FrameConverter;
import app.ui.ids.ViewIds;

import com.dorbevo.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public final class EncoderDebugClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    /**
     * Raw list of EncoderInfo, indexed by the clicked position passed in as which.
     */
    public final List codecs;

    public EncoderDebugClickListener(MainActivity activity, List codecs) {
        this.activity = activity;
        this.codecs = codecs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EncoderDebugger debugger = activity.encoderDebugger;
        // A null entry means no single encoder was chosen and all AVC encoders are tested.
        EncoderLister.EncoderInfo selectedCodec = (EncoderLister.EncoderInfo) codecs.get(which);
        String fromVendor = "";

        testing:
        {
            // The restore branch reports a failure unless a success flag was stored; a missing flag
            // defaults to false.
            if (!debugger.isTestNeeded()) {
                // Results of an earlier test are read from the preferences
                String resolution = debugger.width + "x" + debugger.height + "-";
                // For a 1280x720 debugger the success flag is read from
                // "libstreaming-1280x720-success".
                String key = "libstreaming-" + resolution;
                if (!debugger.prefs.getBoolean(key + "success", false)) {
                    ((TextView) activity.findView(ViewIds.codecInfoTextView)).setText("Phone not supported with this resolution (" + debugger.width + "x" + debugger.height + ")");
                    return;
                }

                debugger.converter.setSize(debugger.width, debugger.height);
                debugger.converter.sliceHeight = debugger.prefs.getInt(key + "sliceHeight", 0);
                debugger.converter.stride = debugger.prefs.getInt(key + "stride", 0);
                debugger.converter.padding = debugger.prefs.getInt(key + "padding", 0);
                debugger.converter.planar = debugger.prefs.getBoolean(key + "planar", false);
                debugger.converter.panesReversed = debugger.prefs.getBoolean(key + "reversed", false);
                debugger.encoderName = debugger.prefs.getString(key + "encoderName", "");
                debugger.colorFormat = debugger.prefs.getInt(key + "colorFormat", 0);
                debugger.pps = debugger.prefs.getString(key + "pps", "");
                debugger.sps = debugger.prefs.getString(key + "sps", "");
            } else {
                // Without a selected codec every available encoder is tested
                EncoderLister.EncoderInfo[] listEncoders = new EncoderLister.EncoderInfo[]{selectedCodec};
                if (selectedCodec == null) {
                    listEncoders = EncoderLister.findEncoders("video/avc");
                }

                // Decoders are listed once and reused for every encoder and colour format.
                EncoderLister.EncoderInfo[] allDecoders = EncoderLister.findDecoders("video/avc");
                for (int encoderIndex = 0; encoderIndex < listEncoders.length; encoderIndex++) {
                    for (int formatIndex = 0; formatIndex < listEncoders[encoderIndex].colorFormats.length; formatIndex++) {
                        // Clears state left by the previous encoder or colour format before the
                        // next attempt.
                        debugger.reset();
                        debugger.encoderName = listEncoders[encoderIndex].name;
                        debugger.colorFormat = listEncoders[encoderIndex].colorFormats[formatIndex];
                        debugger.converter.setSize(debugger.width, debugger.height);
                        FrameConverter frameConverter = debugger.converter;
                        // Starts from the plain layout: slice height equal to height, stride equal
                        // to width, no padding. The checks below then test these guesses.
                        frameConverter.sliceHeight = debugger.height;
                        frameConverter.stride = debugger.width;
                        frameConverter.padding = 0;
                        frameConverter.setColorFormat(debugger.colorFormat);
                        debugger.createTestImage();
                        debugger.convertedImage = debugger.converter.convert(debugger.initialImage, debugger.width, debugger.height);
                        try {
                            debugger.configureEncoder();
                            debugger.searchSpsAndPps();
                            debugger.encode();
                            boolean decoded = false;
                            // Both decoder loops stop at the first decoder and colour format that
                            // decodes the output.
                            for (int decoderIndex = 0; decoderIndex < allDecoders.length && !decoded; decoderIndex++) {
                                for (int decoderFormatIndex = 0; decoderFormatIndex < allDecoders[decoderIndex].colorFormats.length && !decoded; decoderFormatIndex++) {
                                    debugger.decoderName = allDecoders[decoderIndex].name;
                                    debugger.decoderColorFormat = allDecoders[decoderIndex].colorFormats[decoderFormatIndex];

                                    try {
                                        debugger.configureDecoder();
                                    } catch (Exception e) {
                                        // A decoder that cannot be configured is released, and its
                                        // remaining colour formats are skipped.
                                        debugger.releaseDecoder();
                                        break;
                                    }
                                    try {
                                        debugger.decode(true);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        continue;
                                    } finally {
                                        debugger.releaseDecoder();
                                    }
                                    // Reached only after decode(true) returned normally.
                                    decoded = true;
                                }
                            }
                            if (!decoded) {
                                throw new RuntimeException("Failed to decode NALs from the encoder.");
                            }
                            if (!debugger.checkLumaPlane()) {
                                throw new RuntimeException("It is likely that stride!=width");
                            }
                            // Zero means no padding is needed; 4096 or more is treated as a slice
                            // height mismatch rather than padding.
                            int pad = debugger.checkPaddingNeeded();

                            if (pad > 0) {
                                if (pad >= 4096) {
                                    throw new RuntimeException("It is likely that sliceHeight!=height");
                                }
                                // The image is rebuilt with the padding and encoded and decoded
                                // again. Any exception here goes to the outer catch and fails this
                                // colour format.
                                debugger.converter.padding = pad;
                                debugger.createTestImage();
                                debugger.convertedImage = debugger.converter.convert(debugger.initialImage, debugger.width, debugger.height);
                                debugger.encode();
                                try {
                                    debugger.configureDecoder();
                                    debugger.decode(true);
                                } finally {
                                    debugger.releaseDecoder();
                                }
                            }
                            // A fresh test image is made for the chroma comparison.
                            debugger.createTestImage();
                            // The normal U/V order is tried first; only when it fails and the
                            // swapped order matches is panesReversed set.
                            if (!debugger.compareChromaPanes(false)) {
                                if (!debugger.compareChromaPanes(true)) {
                                    throw new RuntimeException("Incorrect U or V pane...");
                                }
                                debugger.converter.panesReversed = true;
                            }
                            // In test-all mode a pass is only recorded, each encoder at most once,
                            // and testing goes on with the next colour format instead of saving a
                            // result.
                            if (selectedCodec == null) {
                                if (!debugger.usableEncoders.contains(listEncoders[encoderIndex])) {
                                    debugger.usableEncoders.add(listEncoders[encoderIndex]);
                                }
                                continue;
                            }
                            // A passing chosen encoder saves a success result; the finally block
                            // still releases the encoder before the jump out of the block.
                            debugger.saveTestResult(true);
                            Log.v("EncoderDebugger", "The encoder " + debugger.encoderName + " is usable with resolution "
                                    + debugger.width + "x" + debugger.height);
                        } catch (Exception e) {
                            StringWriter writer = new StringWriter();
                            e.printStackTrace(new PrintWriter(writer));
                            String stack = writer.toString();
                            String trace2 = "Encoder " + debugger.encoderName + " cannot be used with color format " + debugger.colorFormat;
                            // Each failing encoder and colour format adds a line and the full
                            // stack trace to errorLog, and the loop tries the next colour format.
                            debugger.errorLog = debugger.errorLog + trace2 + "\n" + stack;
                            e.printStackTrace();
                            continue;
                        } finally {
                            // The encoder is released after every attempt, whether it passed,
                            // failed or continued.
                            debugger.releaseEncoder();
                        }
                        // Reached only after a passing test of the chosen encoder; it skips the
                        // no-usable-encoder handling.
                        break testing;
                    }
                }
                // Reached only when the loops run out without break testing. With no usable
                // encoder, the failure is saved and shown in place of the codec info.
                if (debugger.usableEncoders.isEmpty()) {
                    debugger.saveTestResult(false);
                    Log.e("EncoderDebugger", "No usable encoder were found on the phone for resolution "
                            + debugger.width + "x" + debugger.height);
                    ((TextView) activity.findView(ViewIds.codecInfoTextView)).setText("No usable encoder were found on the phone for resolution "
                            + debugger.width + "x" + debugger.height);
                    return;
                }
            }
        }
        EncoderLister.EncoderInfo codec = (EncoderLister.EncoderInfo) codecs.get(which);

        String hardwareAccelerated;
        // isHardwareAccelerated and isVendor exist only from API 29 (Q); on older systems both
        // fields stay empty strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)   {
            MediaCodecInfo info = codec.info;
            hardwareAccelerated = "" + info.isHardwareAccelerated();
        }  else   {
            hardwareAccelerated = "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
            MediaCodecInfo info = codec.info;
            fromVendor = "" + info.isVendor();
        }

        String text = "Codec info:\n" + "Name: " + codec.name + "\n" + "Hardware accelerated: " + hardwareAccelerated + "\n";
        text = text + "From vendor: " + fromVendor + "\n" + "\n";

        // Capabilities are asked for the AVC MIME type, the same type the test used.
        MediaCodecInfo.CodecCapabilities capabilities = codec.info.getCapabilitiesForType("video/avc");

        text = text + "Supported profile and levels:\n";

        // Profiles and levels are printed as raw integer constants, one pair per line.
        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
            text = text + "Profile: " + level.profile + " level: " + level.level + "\n";
        }
        text = text + "\n";

        TextView textView = (TextView) activity.findView(ViewIds.codecInfoTextView);
        textView.setText(text);
    }
}
