// Stand-in for the segmented-control library's segment click listener (JitPack only).
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public interface OnSegmentClickListener<D> {
    /** Called when a segment is clicked, with that segment. */
    void onSegmentClick(SegmentViewHolder<D> segment);
}
