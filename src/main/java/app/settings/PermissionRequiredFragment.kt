/*
 * Shows a popup saying a permission is required, with a button that opens this app's details page
 * in the system settings. Once the activity is created, the popup's width is capped at the screen
 * width. The settings screen is launched in a new task, using the hosting activity's package name.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.ui.ids.ViewIds
import com.ralnezo.webcam.R

class PermissionRequiredFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_permission_required, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // widthPixels gives the display width in the current orientation.
        val display = resources.displayMetrics
        val theLayout: ConstraintLayout = requireView().findViewById(ViewIds.popup)
        val layoutParams = theLayout.layoutParams as ConstraintLayout.LayoutParams
        // Sets the maximum width to the current screen width in pixels. The params are reassigned so the change
        // takes effect.
        layoutParams.matchConstraintMaxWidth = display.widthPixels
        theLayout.layoutParams = layoutParams

        requireView().findViewById<Button>(ViewIds.settingsButton).setOnClickListener {
            val parent = activity
            // The URI has the form package: followed by the hosting activity's package name, which
            // selects whose details page opens.
            val myAppSettings = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + parent?.packageName)
            )
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
            // This assigns the flags outright and replaces any flags set earlier. The category
            // added above is not affected.
            myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // This call is needed because the settings screen belongs to the system, not to this
            // app.
            startActivity(myAppSettings)
        }
    }
}
