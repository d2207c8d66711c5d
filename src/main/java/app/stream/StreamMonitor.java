/*
 * Lazily creates one shared StreamMonitor holding a name and a listener for long or double values.
 * getInstance locks on StreamSettings.class, sharing that lock with StreamSettings.getInstance.
 */
package app.stream;

public class StreamMonitor {

  public ValueListener listener;

  public static volatile StreamMonitor instance = null;

  public String name;

  final public static StreamMonitor getInstance() {
    if (instance == null) {
      synchronized (StreamSettings.class) {
        if (instance == null)
          instance = new StreamMonitor();
      }
    }
    return instance;
  }

  public interface ValueListener {
    public void onValue(final long value);
    public void onValue(final double value);
  }
}
