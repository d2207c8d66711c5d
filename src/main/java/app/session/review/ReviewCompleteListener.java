package app.session.review;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import h.d.a.f.a.e.c;
import h.d.a.f.a.g.a;
import h.d.a.f.a.g.e;
import h.d.a.f.a.g.n_2;
import h.d.a.f.a.g.r_2;

import java.util.concurrent.Executor;

import s.t.b.g;

/* Once the review info request succeeds, launches the review flow. */
public final class ReviewCompleteListener<ResultT> implements a<ReviewInfo> {

  public final Activity activity;
  public final c reviewManager;

  public ReviewCompleteListener(Activity activity, c reviewManager) {
    this.activity = activity;
    this.reviewManager = reviewManager;
  }

  @Override public final void a(r_2<ReviewInfo> task) {
    g.d(task, "task");
    // The flow starts only on success. A failed request is ignored without notice.
    if(task.e()) {
      ReviewInfo reviewInfo = (ReviewInfo) task.c();
      c manager = reviewManager;
      Activity activity = this.activity;
      // A null manager ends in a NullPointerException before any intent is built.
      if (manager == null) {
        throw null;
      }
      Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
      intent.putExtra("confirmation_intent", ((h.d.a.f.a.e.a) reviewInfo).e);
      // Passes along the activity's current system UI visibility flags.
      intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
      n_2 completion = new n_2<>();
      // The receiver gets completion, whose task is taken below once the activity has started.
      intent.putExtra("result_receiver", new h.d.a.f.a.e.b(manager.b, completion));
      activity.startActivity(intent);
      r_2 flowTask = completion.a;
      g.a(flowTask, "manager.launchReviewFlow(this, reviewInfo)");
      // The flow's result is ignored through the no-op listener.
      NoOpCompletionListener listener = NoOpCompletionListener.INSTANCE;
      Executor executor = e.a;
      flowTask.b.a(new h.d.a.f.a.g.g(executor, listener));
      flowTask.a();
    }
  }
}
