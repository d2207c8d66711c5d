package app.session.review;

import h.d.a.f.a.g.a;
import h.d.a.f.a.g.r_2;

/**
 * A task completion listener that does nothing.
 */
public final class NoOpCompletionListener<ResultT> implements a<Void> {

  /**
   * Stateless, so one shared instance serves every caller.
   */
  public static final NoOpCompletionListener INSTANCE = new NoOpCompletionListener<>();

  @Override public final void a(r_2<Void> task) {
    // do nothing
  }
}
