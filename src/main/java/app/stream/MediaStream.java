/*
 * Contract for a stream with prepare, start and stop steps, where prepare and start may fail.
 */
package app.stream;

import java.io.IOException;

public interface MediaStream {
  public void prepare() throws IllegalStateException, IOException;

  public void start() throws IllegalStateException, IOException;

  public void stop();
}
