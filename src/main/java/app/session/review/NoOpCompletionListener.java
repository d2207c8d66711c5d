package app.session.review;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A task completion listener that does nothing.
 */
public final class NoOpCompletionListener<ResultT> implements OnCompleteListener<Void> {

  /**
   * Stateless, so one shared instance serves every caller.
   */
  public static final NoOpCompletionListener INSTANCE = new NoOpCompletionListener<>();

  @Override public final void onComplete(Task<Void> task) {
    // do nothing
  }
}
