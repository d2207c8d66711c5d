/*
 * One instance per camera button, its action fixed by number when constructed; each click reaches
 * the camera through the activity's RTSP server, read again on every click so that a server set
 * later is picked up.
 */
package com.webcam;

import android.util.Log;
import android.view.View;

import com.dorbevo.StreamingActivity;

/**
 * Click listener of the camera buttons: action 0 switches between front and back camera, action 1
 * turns the flash on or off when the camera has one. Nothing happens until the activity is bound to its server.
 */
public final class CameraClickListener implements View.OnClickListener {

    public final int action;
    public final StreamingActivity activity;

    public CameraClickListener(int action, StreamingActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The field is read at click time, so clicks made while the activity holds no server are
        // ignored.
        if (activity.rtspServer == null) {
            return;
        }
        // Any other action number does nothing.
        switch (action) {
            case 0:
                activity.rtspServer.camera.switchCamera();
                break;
            case 1:
                // A camera without flash throws; its flash simply stays off.
                try {
                    activity.rtspServer.camera.toggleFlash();
                } catch (RuntimeException e) {
                    Log.d("CameraClickListener", "Flash: " + e.getMessage());
                }
                break;
        }
    }
}
