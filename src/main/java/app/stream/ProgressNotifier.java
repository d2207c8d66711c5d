/*
 * Carries a session and a byte count fixed at construction. When run, it passes that count to
 * whatever listener the session holds at that moment.
 */
package app.stream;

public class ProgressNotifier implements Runnable {
  final public Session session;
  final public long progress;

  public ProgressNotifier(final Session s, final long bytesSent) {
    this.session = s;
    this.progress = bytesSent;
  }

  @Override
  public void run() {
    final Session.SessionListener l = this.session.listener;
    if (l != null)
      l.onProgress(this.progress);
  }
}
