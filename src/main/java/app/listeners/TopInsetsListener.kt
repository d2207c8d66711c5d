/*
 * Applies window insets to two views it finds through the given activity, not to the view the
 * listener is attached to. The top layout becomes 50 dp tall plus the top inset, and the fragment
 * container gets the same insets.
 */
package app.listeners

import android.view.View
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.ids.ViewIds
import com.dorbevo.StreamingActivity
import com.dorbevo.layouts.InsetsFrameLayout
import app.util.AppUtils

class TopInsetsListener(val activity: StreamingActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View?, insets: WindowInsets?): WindowInsets? {
        val topLayout: ConstraintLayout = activity.findViewById(ViewIds.topLayout)
        val params = topLayout.layoutParams as ConstraintLayout.LayoutParams
        val topLayoutHeight = AppUtils.dpToPx(50)
        // The insets must not be null here, or the !! throws. For example, a 24 px status bar
        // makes the top layout dpToPx(50) + 24 pixels tall.
        params.height = topLayoutHeight + insets!!.systemWindowInsetTop
        topLayout.layoutParams = params

        val fragmentContainer: InsetsFrameLayout = activity.findViewById(ViewIds.fragmentContainer)
        fragmentContainer.onApplyWindowInsets(insets)

        return insets
    }
}
