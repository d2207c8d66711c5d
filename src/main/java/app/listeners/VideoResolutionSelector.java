/*
 * Writes a fixed video size to the shared StreamSettings encoder when a segment is clicked:
 * 640x360 for the first segment, 1280x720 for any other.
 */
package app.listeners;

import app.stream.StreamSettings;
import app.camera.Config;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentClickListener;

/**
 * Maps a quality choice onto the shared StreamSettings video size.
 */
public final class VideoResolutionSelector<D> implements OnSegmentClickListener<D> {

    /**
     * One shared instance, since the selector keeps no state.
     */
    public static final VideoResolutionSelector INSTANCE = new VideoResolutionSelector<>();

    @Override
    public final void onSegmentClick(SegmentViewHolder<D> it) {
        Config config;
        int height;

        // Only position 0 is checked, so every other segment gives 1280x720.
        if (it.getAbsolutePosition() == 0) {
            StreamSettings videoResolution = StreamSettings.getInstance();
            videoResolution.encoder.width = 640;

            config = StreamSettings.getInstance().encoder;
            height = 360;
        } else {
            StreamSettings videoResolution = StreamSettings.getInstance();
            videoResolution.encoder.width = 1280;

            config = StreamSettings.getInstance().encoder;
            height = 720;
        }
        // Height is set after the branch on the same encoder object that got the width.
        config.height = height;
    }
}
