/*
 * Receives frame rate and encoding delay values from a StreamMonitor and shows them on the
 * activity. Each value is handed to the UI thread with runOnUiThread, so the counters below are
 * only changed on the main thread. The frame rate is shown on every seventh value, and the delay
 * as an average of five values. Its counters live on the activity and in Ref holders passed in by
 * the creator.
 */
package app.listeners;

import android.widget.TextView;

import app.stream.StreamMonitor;
import app.ui.ids.ViewIds;
import kotlin.jvm.internal.Ref;

import com.dorbevo.MainActivity;

public final class StatsCallback implements StreamMonitor.ValueListener {

    public final MainActivity activity;
    public final Ref.IntRef frameCounter;
    public final Ref.LongRef delayAccumulator;

    public StatsCallback(MainActivity activity, Ref.IntRef frameCounter, Ref.LongRef delayAccumulator)  {
        this.activity = activity;
        this.frameCounter = frameCounter;
        this.delayAccumulator = delayAccumulator;
    }

    @Override
    public void onValue(final double fps) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                StatsCallback statsCallback = StatsCallback.this;
                // The counter lives on the activity, so any other code that changes pendingValue
                // shifts this cadence.
                statsCallback.activity.pendingValue++;
                // Only every seventh value is shown
                if (statsCallback.activity.pendingValue > 6) {
                    statsCallback.activity.pendingValue = 0;

                    TextView fpsTextView = (TextView) statsCallback.activity.findView(ViewIds.fpsTextView);
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    String formatted = String.format("fps = %.2f", new Object[]{fps});
                    fpsTextView.setText(formatted);
                }
            }
        });
    }

    @Override
    public void onValue(final long delay) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                StatsCallback.this.frameCounter.element = StatsCallback.this.frameCounter.element + 1;
                StatsCallback.this.delayAccumulator.element = StatsCallback.this.delayAccumulator.element + delay;

                // Shows the average of five values
                if (StatsCallback.this.frameCounter.element == 5)   {
                    // Integer division after the sum: delays 2000, 3000, 4000, 3000 and 3000 sum
                    // to 15000, giving 3000, then 3 ms. Dividing by 1000 treats incoming delays as
                    // microseconds.
                    StatsCallback.this.delayAccumulator.element = StatsCallback.this.delayAccumulator.element / StatsCallback.this.frameCounter.element / 1000;

                    TextView itemView = (TextView) StatsCallback.this.activity.findView(ViewIds.encodingDelaytextView);
                    itemView.setText("Encoding delay: " + StatsCallback.this.delayAccumulator.element + " ms");

                    // Both holders are reset so the next average starts from zero.
                    StatsCallback.this.delayAccumulator.element = 0L;
                    StatsCallback.this.frameCounter.element = 0;
                }
            }
        });
    }

}
