/*
 * Runnable that calls Session.stop, so that a stop can be posted to a handler.
 */
package app.stream;

public class StopTask implements Runnable {
  final public Session session;

  public StopTask(final Session s) {
    this.session = s;
  }

  @Override
  public void run() {
    this.session.stop();
  }
}
