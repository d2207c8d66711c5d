/*
 * Invoked with the chosen radio button, it writes the protocol to the shared AppSettings instance,
 * replacing the previous value.
 */
package app.settings

import android.widget.RadioButton
import app.settings2.AppSettings
import java.util.Locale

object ConnectionChoiceHandler : (RadioButton) -> Unit {
    override fun invoke(rb: RadioButton) {
        // The protocol setting is the button's label, lowercased with the device locale.
        AppSettings.instance.protocol = rb.text.toString().lowercase(Locale.getDefault())
    }
}
