// Stand-in for the segmented-control library's segment holder (JitPack only).
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

public final class SegmentViewHolder<D> {
    private final int absolutePosition;

    public SegmentViewHolder(int absolutePosition) {
        this.absolutePosition = absolutePosition;
    }

    /** Position of the segment among the control's segments, from 0. */
    public int getAbsolutePosition() {
        return absolutePosition;
    }
}
