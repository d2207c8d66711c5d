/*
 * Averages incoming long values in batches and reports each average as a "DELAY" event through the
 * shared DeepLinkHandler. The four Ref cells are mutable holders, so their counts survive between
 * calls and are visible to any other code holding the same Refs. subTicks counts values up to 100,
 * then seconds counts ten more values whose sum collects in totalBytes. The tenth of those sends
 * the event, resets the three counters and bumps ticks. Double values are ignored.
 */
package app.listeners;

import android.os.Bundle;

import app.stream.StreamMonitor.ValueListener;
import app.deeplink.DeepLinkHandler;
import kotlin.jvm.internal.Ref;

public final class DelayTimerListener implements ValueListener {

    public final Ref.IntRef ticks;
    public final Ref.IntRef subTicks;
    public final Ref.IntRef seconds;
    public final Ref.LongRef totalBytes;

    public DelayTimerListener(Ref.IntRef ticksRef, Ref.IntRef subTicksRef, Ref.IntRef secondsRef, Ref.LongRef totalBytesRef) {
        this.ticks = ticksRef;
        this.subTicks = subTicksRef;
        this.seconds = secondsRef;
        this.totalBytes = totalBytesRef;
    }

    @Override
    public void onValue(long value) {
        // At most 51 events are sent; from the 100th value on, every 10 values send one.
        if (this.ticks.element <= 50) {
            int count = this.subTicks.element + 1;
            Ref.IntRef subTicksRef = this.subTicks;
            subTicksRef.element = count;
            // subTicks is only reset when an event fires, so in each cycle values 100 to 109 are
            // all summed and the event comes on value 109, after which another 109 values are
            // needed.
            if (((long) count) >= 100) {
                Ref.IntRef secondsRef = this.seconds;
                secondsRef.element = secondsRef.element + 1;
                Ref.LongRef totalBytesRef = this.totalBytes;
                totalBytesRef.element = totalBytesRef.element + value;
                if (secondsRef.element == 10) {
                    // Integer division: ten values of 5000 sum to 50000, and 50000 / 10 / 1000 =
                    // 5; a sum of 59999 also gives 5.
                    long averageDelay = totalBytesRef.element / ((long) secondsRef.element) / 1000;
                    this.totalBytes.element = 0;
                    this.seconds.element = 0;
                    this.subTicks.element = 0;
                    Bundle bundle = new Bundle();
                    bundle.putLong("ADVERTISED_IPS", averageDelay);
                    DeepLinkHandler.instance.sendEvent("DELAY", bundle);
                    Ref.IntRef ticksRef = this.ticks;
                    ticksRef.element = ticksRef.element + 1;
                }
            }
        }
    }

    @Override
    public void onValue(double rate) {
    }
}
