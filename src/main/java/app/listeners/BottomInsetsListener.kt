/*
 * Sets the height of the view it is attached to as 214 dp plus the bottom system-window inset, and
 * returns the insets unchanged.
 */
package app.listeners

import android.view.View
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.AppUtils

object BottomInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {

        // The view must sit in a ConstraintLayout, or this cast throws.
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        val headerHeight = AppUtils.dpToPx(214)
        params.height = headerHeight + insets.systemWindowInsetBottom
        view.layoutParams = params
        return insets
    }
}
