/*
 * Handles the result of a review-info request by starting the in-app review flow for the stored
 * activity and attaching a listener that ignores how that flow ends.
 */
package app.session.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;



/* Once the review info request succeeds, launches the review flow. */
public final class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {

  public final Activity activity;
  public final ReviewManager reviewManager;

  public ReviewCompleteListener(Activity activity, ReviewManager reviewManager) {
    this.activity = activity;
    this.reviewManager = reviewManager;
  }

  @Override public final void onComplete(Task<ReviewInfo> task) {
    // A failed request is dropped without any action, and getResult is reached only after success.
    if(task.isSuccessful()) {
      ReviewInfo reviewInfo = task.getResult();
      ReviewManager manager = reviewManager;
      Activity activity = this.activity;
      // A null manager ends here with a NullPointerException before any flow is launched.
      if (manager == null) {
        throw null;
      }
      Task<Void> flowTask = manager.launchReviewFlow(activity, reviewInfo);
      flowTask.addOnCompleteListener(NoOpCompletionListener.INSTANCE);
    }
  }
}
