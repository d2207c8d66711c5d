package app.events;

import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Checks the thread from which an event bus is accessed.
 */
public interface EventSubscriber {
  /**
   * A subscriber that does nothing.
   */
  EventSubscriber NO_OP = new EventSubscriber() {
    @Override public void onEvent(Bus bus) {}
  };

  /**
   * A subscriber that throws an unchecked exception if the event bus is accessed from a thread
   * other than the main thread.
   */
  EventSubscriber MAIN_THREAD_ONLY = new EventSubscriber() {
    @Override public void onEvent(Bus bus) {
      // Compares loopers by identity, so a thread without a looper (null) also fails.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException(
            "Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
      }
    }
  };

  /**
   * Called with the bus on each access. An implementation may throw to reject it.
   */
  void onEvent(Bus bus);
}
