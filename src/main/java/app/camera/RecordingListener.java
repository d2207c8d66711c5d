/*
 * Logs which MediaRecorder info event arrived, then releases the recorder of the H264Stream passed
 * to the constructor.
 */
package app.camera;

import android.media.MediaRecorder;
import android.util.Log;

public class RecordingListener implements MediaRecorder.OnInfoListener {

    public final H264Stream stream;

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        Log.d("H264Stream", "MediaRecorder callback called !");
        Log.d("H264Stream", what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ?
                "MediaRecorder: MAX_DURATION_REACHED" : what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ?
                "MediaRecorder: MAX_FILESIZE_REACHED" : what ==
                MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN ? "MediaRecorder: INFO_UNKNOWN" : "WTF ?");
        // The release happens for every info code, unknown ones included, so the recorder cannot
        // be used after any info callback.
        stream.recorder.release();
    }

    public RecordingListener(H264Stream stream) {
        this.stream = stream;
    }
}
