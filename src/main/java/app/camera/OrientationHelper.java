/*
 * Keeps a server's orientation fields current: updateOrientation maps the default display's
 * rotation to PORTRAIT or LANDSCAPE, and update does that and then has the camera, when one is
 * set, update its rotation from the same context.
 */
package app.camera;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Display orientation state of a server: the encoder settings it streams with, the current display
 * rotation and the orientation it gives, and the camera to tell about rotation changes.
 */
public class OrientationHelper {

    /**
     * A clone, so edits here never reach Config.DEFAULT.
     */
    public Config config = Config.DEFAULT.clone();
    /**
     * Stays NONE until the first updateOrientation call.
     */
    public Config.Orientation orientation = Config.Orientation.NONE;
    // One of the Surface.ROTATION_* values.
    public int rotation;
    // Set by the webcam server; null in the screen mirror server.
    public CameraApi camera;

    /**
     * Reads the display rotation: 0 and 180 give PORTRAIT, 90 and 270 give LANDSCAPE.
     */
    public void updateOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotation = wm.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            orientation = Config.Orientation.LANDSCAPE;
        } else {
            // ROTATION_0, ROTATION_180 and any other value land here.
            orientation = Config.Orientation.PORTRAIT;
        }
    }

    /**
     * Called on a display change: updates the orientation, then the camera's rotation.
     */
    public void update(Context context) {
        updateOrientation(context);
        if (camera != null) {
            camera.updateRotation(context);
        }
    }
}
