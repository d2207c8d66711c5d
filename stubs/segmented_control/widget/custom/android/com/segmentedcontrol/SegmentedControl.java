// Stand-in for the segmented-control library's view (JitPack only): its child views are the segments; a click selects one and tells the listeners.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentClickListener;

public class SegmentedControl extends LinearLayout {
    public final ControllerComponent controllerComponent = new ControllerComponent();

    public static final class ControllerComponent {
        public final Notifier notifier = new Notifier();
    }

    public static final class Notifier {
        /** Null until the first listener list is set. */
        public List<OnSegmentClickListener> listeners;
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Marks the segment at this position selected and the others not; listeners are not called. */
    public void setSelectedSegment(int position) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setSelected(index == position);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(view -> {
            int position = indexOfChild(view);
            setSelectedSegment(position);
            List<OnSegmentClickListener> listeners = controllerComponent.notifier.listeners;
            if (listeners != null) {
                SegmentViewHolder segment = new SegmentViewHolder(position);
                for (OnSegmentClickListener listener : new ArrayList<>(listeners)) {
                    listener.onSegmentClick(segment);
                }
            }
        });
    }
}
