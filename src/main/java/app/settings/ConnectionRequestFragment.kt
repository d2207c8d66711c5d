/*
 * Shows an incoming connection request that names the client, and passes the user's answer to
 * listener. Callers must set clientName and clientId before the activity-created step runs,
 * because both are lateinit and are read there. Accepting also stores the client as a
 * ConnectedDevice in AppSettings unless an equal entry is already saved. Denying only reports
 * false.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.models.ConnectedDevice
import app.settings2.AppSettings
import app.ui.ids.ViewIds
import com.ralnezo.webcam.R

class ConnectionRequestFragment : Fragment() {
    lateinit var clientName: String
    lateinit var clientId: String
    /**
     * This can be null. The answer is then not delivered, but accepting still saves the device.
     */
    var listener: ConnectionRequestListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connection_request, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val theLayout: ConstraintLayout = requireView().findViewById(ViewIds.connectionsAvailablePopup)
        // Turns off child clipping on the popup and on its ancestors, so content drawn outside
        // their bounds stays visible.
        disableParentClipping(theLayout)

        val connectionRequestTextView: TextView =
            requireView().findViewById(ViewIds.connectionRequestTextView)
        connectionRequestTextView.text = String.format(getString(R.string.connection_request_description), clientName)

        requireView().findViewById<Button>(ViewIds.acceptButton).setOnClickListener {
            listener?.onAnswer(true)
            val devices = AppSettings.instance.devices
            val newDevice = ConnectedDevice(clientName, clientId)

            // The check uses ConnectedDevice equality. The saved list is copied, extended and
            // written back as an array.
            if (!devices.contains(newDevice)) {
                val newList = devices.toMutableList()
                newList.add(newDevice)
                AppSettings.instance.saveDevices(newList.toTypedArray())
            }
        }
        requireView().findViewById<Button>(ViewIds.denyButton).setOnClickListener {
            listener?.onAnswer(false)
        }
    }

    interface ConnectionRequestListener {
        fun onAnswer(accepted: Boolean)
    }

    /**
     * Walks up from v and clears clipChildren on each ViewGroup that has a parent. It stops at a
     * view with no parent, which is left unchanged, or at one whose parent is not a View.
     */
    fun disableParentClipping(v: View) {
        if (v.parent == null) {
            return
        }
        if (v is ViewGroup) {
            v.clipChildren = false
        }
        if (v.parent is View) {
            disableParentClipping(v.parent as View)
        }
    }
}
