/*
 * Toggles or closes the adjustments panel of a StreamingActivity on click, with the branch chosen
 * by the action code given at construction. Action 0 flips the activity's adjustmentsOpen flag,
 * then shows or hides the container and swaps the button icon to match. Action 1 always closes the
 * panel. The flag lives on the activity, so every listener built over the same activity shares it.
 */
package unnamed;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralnezo.webcam.R;
import com.dorbevo.StreamingActivity;
import com.dorbevo.views.AlphaImageButton;

import app.ui.ids.ViewIds;
import kotlin.jvm.internal.Intrinsics;

public final class AdjustmentsToggleListener implements View.OnClickListener {
  /**
   * Selects the branch in onClick: 0 toggles and 1 closes. Any other value throws a
   * NullPointerException on click.
   */
  public final int action;
  /**
   * Held as Object and cast to StreamingActivity on each use, so a wrong type fails with
   * ClassCastException only when clicked.
   */
  public final Object activity;

  @Override public final void onClick(View view) {
    switch (action) {
      // The flag is flipped before it is read, so the branch below acts on the new state: open
      // shows the container with the opened icon, and closed hides it with the off icon.
      case 0:
        ((StreamingActivity)this.activity).adjustmentsOpen = !((StreamingActivity)this.activity).adjustmentsOpen;
        if (((StreamingActivity)this.activity).adjustmentsOpen) {
          View adjustmentsContainer = ((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsContainer);
          Intrinsics.checkExpressionValueIsNotNull(adjustmentsContainer, "adjustmentsContainer");
          adjustmentsContainer.setVisibility(View.VISIBLE);
          ((AlphaImageButton)((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsButton)).setImageDrawable(ContextCompat.getDrawable(((StreamingActivity)this.activity), (R.drawable.ic_opened_tune_24px)));
          ((StreamingActivity)this.activity).centerWhiteBalanceList(false);
        } else {
          View adjustmentsContainer = ((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsContainer);
          Intrinsics.checkExpressionValueIsNotNull(adjustmentsContainer, "adjustmentsContainer");
          adjustmentsContainer.setVisibility(View.GONE);
          ((AlphaImageButton)((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsButton)).setImageDrawable(ContextCompat.getDrawable(((StreamingActivity)this.activity), (R.drawable.ic_off_tune_24px)));
        }
        break;
      case 1:
        ((StreamingActivity)this.activity).adjustmentsOpen = false;
        View adjustmentsContainer = ((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsContainer);
        Intrinsics.checkExpressionValueIsNotNull(adjustmentsContainer, "adjustmentsContainer");
        adjustmentsContainer.setVisibility(View.GONE);
        ((AlphaImageButton)((StreamingActivity)this.activity).findCachedView(ViewIds.adjustmentsButton)).setImageDrawable(ContextCompat.getDrawable(((StreamingActivity)this.activity), (R.drawable.ic_off_tune_24px)));
        break;
      default:
        throw null;
    }
  }

  public AdjustmentsToggleListener(int action, Object activity) {
    this.action = action;
    this.activity = activity;
  }
}
