/*
 * Validates the server port typed into the field found under bitrateEditText. After every edit, a
 * whole number from 1 to 65534 is saved in AppSettings and copied to the attached RTSP server.
 * Anything else puts the saved port back into the field, including empty text, 0 and 65535. The
 * before-change and on-change callbacks do nothing.
 */
package app.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import rtsp.display.RtspServer;
import app.settings2.AppSettings;
import app.ui.ids.ViewIds;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BitrateTextWatcher implements TextWatcher {
    public final SettingsFragment owner;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public BitrateTextWatcher(SettingsFragment settingsFragment) {
        this.owner = settingsFragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Integer num;
        String text;
        // toIntOrNull yields null for empty or non-numeric text and for numbers beyond int range,
        // so all of those take the restore path.
        Integer value = (editable == null || (text = editable.toString()) == null || (num = StringsKt.toIntOrNull(text)) == null) ? null : Integer.valueOf(num.intValue());
        if (value != null) {
            int intValue = value.intValue();
            if (intValue < 65535 && intValue > 0) {
                AppSettings.instance.setServerPort(intValue);
                RtspServer rtspServer = owner.rtspServer;
                if (rtspServer != null) {
                    // The server's port is read back from AppSettings rather than taken from the
                    // typed value.
                    rtspServer.port = AppSettings.instance.getServerPort();
                    return;
                }
                return;
            } else if (Intrinsics.areEqual((Object) ((EditText) owner.findCachedView(ViewIds.bitrateEditText)).getText().toString(), (Object) String.valueOf(AppSettings.instance.getServerPort()))) {
                return;
            }
        } else if (Intrinsics.areEqual((Object) ((EditText) owner.findCachedView(ViewIds.bitrateEditText)).getText().toString(), (Object) String.valueOf(AppSettings.instance.getServerPort()))) {
            return;
        }
        ((EditText) owner.findCachedView(ViewIds.bitrateEditText)).setText(String.valueOf(AppSettings.instance.getServerPort()));
    }
}
