/*
 * Drives the encoder bitrate from the settings seek bar. Each progress change becomes a kbps
 * figure shown in the label. The figure is stored in bits per second in the shared StreamSettings
 * encoder config and in AppSettings. When an RTSP server is attached, it is also pushed live to
 * the video codec of every session the server holds.
 */
package app.settings;

import android.media.MediaCodec;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.VideoStream;
import app.stream.Session;
import app.stream.StreamSettings;
import rtsp.display.RtspServer;
import app.settings2.AppSettings;
import app.ui.ids.ViewIds;

public final class BitrateSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsFragment owner;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public BitrateSeekListener(SettingsFragment settingsFragment) {
        this.owner = settingsFragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 gives 100 kbps and each step adds 100, so progress 19 gives 2000 kbps and 99
        // gives 10000 kbps.
        int kbps = (progress * 100) + 100;
        TextView textView = (TextView) owner.findCachedView(ViewIds.bitrateTextView);
        textView.setText(String.valueOf(kbps) + " kbps");
        StreamSettings instance = StreamSettings.getInstance();
        // The chained assignment puts kbps * 1000 into both the encoder config and the local, so
        // 2000 kbps is stored as 2000000.
        int bitrate = instance.encoder.bitrate = kbps * 1000;
        AppSettings.instance.setBitrate(bitrate);
        RtspServer rtspServer = owner.rtspServer;
        if (rtspServer != null) {
            // Sessions are the keys of the server's sessions map; null keys are passed over.
            for (Session session : rtspServer.sessions.keySet()) {
                if (session != null) {
                    // Each session's video codec receives the "video-bitrate" key. Sessions
                    // with no stream or no codec are skipped.
                    VideoStream videoStream = session.videoStream;
                    if (videoStream != null) {
                        // Read back from the shared config, which now holds the value stored
                        // above.
                        int currentBitrate = StreamSettings.getInstance().encoder.bitrate;
                        Bundle bundle = new Bundle();
                        bundle.putInt("video-bitrate", currentBitrate);
                        MediaCodec mediaCodec = videoStream.mediaCodec;
                        if (mediaCodec != null) {
                            try {
                                // A codec in a state that refuses parameters throws an unchecked
                                // exception; it is printed and the loop moves on to the next
                                // session.
                                mediaCodec.setParameters(bundle);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
