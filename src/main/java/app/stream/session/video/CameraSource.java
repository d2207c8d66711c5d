/*
 * clone builds a new object from id instead of calling super.clone, so a caller can change a
 * copy's id without changing the shared DEFAULT, whose id is public and mutable.
 */
package app.stream.session.video;

import android.hardware.Camera;

/**
 * The camera a video stream is built on: id is the camera facing handed to the stream.
 */
public class CameraSource implements Cloneable {

    // Front facing, the same default the camera controller reads from its preferences.
    public static final CameraSource DEFAULT = new CameraSource(Camera.CameraInfo.CAMERA_FACING_FRONT);

    public int id;

    public CameraSource(int id) {
        this.id = id;
    }

    @Override
    public CameraSource clone() {
        return new CameraSource(id);
    }
}
