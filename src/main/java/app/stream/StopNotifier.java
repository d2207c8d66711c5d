/*
 * Runnable that Session.stop posts on the main handler. It reads the listener when run and skips
 * the call when the listener is null.
 */
package app.stream;

/**
 * Notifies the session has stopped
 */
public class StopNotifier implements Runnable {
  final public Session session;

  public StopNotifier(final Session s) {
    this.session = s;
  }

  @Override
  public void run() {
    final Session.SessionListener l = this.session.listener;
    if (l != null)
      l.onStopped();
  }
}
