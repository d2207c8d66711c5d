/*
 * When run, calls onReady on the session's current listener, and does nothing if no listener is
 * set.
 */
package app.stream;

public class ReadyNotifier implements Runnable {
  final public Session session;

  public ReadyNotifier(final Session s) {
    this.session = s;
  }

  @Override
  public void run() {
    final Session.SessionListener l = this.session.listener;
    if (l != null)
      l.onReady();
  }
}
