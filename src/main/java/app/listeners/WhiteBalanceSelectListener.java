/*
 * Applies a white balance mode chosen on a snapping slider to a legacy android.hardware.Camera. A
 * snap is ignored unless the adjustments container is visible. Otherwise the position is saved on
 * the activity, and the mode string at that list position is written by reading, changing and
 * setting the camera parameters. A RuntimeException from the camera is printed and swallowed, so
 * the saved position can differ from the camera's actual mode.
 */
package app.listeners;

import android.hardware.Camera;
import android.view.View;

import app.camera.CameraController;
import app.ui.ids.ViewIds;
import com.dorbevo.StreamingActivity;
import com.dorbevo.layouts.SliderLayoutManager;

import java.util.List;

public final class WhiteBalanceSelectListener implements SliderLayoutManager.OnSnapListener {
    public final CameraController controller;
    public final List items;
    public final StreamingActivity activity;

    public WhiteBalanceSelectListener(CameraController cameraController, List list, StreamingActivity streamingActivity) {
        this.controller = cameraController;
        this.items = list;
        this.activity = streamingActivity;
    }

    @Override
    public void onItemSnapped(int position) {
        View findCachedView = activity.findCachedView(ViewIds.adjustmentsContainer);
        // A snap while the panel is invisible or gone changes nothing, not even
        // the stored position.
        if (findCachedView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Saved before the camera call, so it stays even if applying the mode fails.
        activity.whiteBalancePosition = position;
        CameraController cameraController = controller;
        // items is a raw List whose entries must be mode strings; a position outside it throws
        // IndexOutOfBoundsException, which is not caught here.
        String mode = (String) items.get(position);
        try {
            // Reading the current parameters and writing them back keeps every other camera
            // setting unchanged.
            Camera.Parameters parameters = cameraController.camera.getParameters();
            parameters.setWhiteBalance(mode);
            cameraController.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
