/*
 * Mirrors a checkbox into the shared BrightnessPrefs. The mirror flag is set in memory first, then
 * written under mirrorKey into the private preferences file named prefsName when the prefs have a
 * context. apply() saves in the background without reporting failure, and with no context the
 * change lasts only in memory.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.brightness.BrightnessPrefs;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public static final SettingsCheckListener INSTANCE = new SettingsCheckListener();

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        BrightnessPrefs instance = BrightnessPrefs.instance;
        instance.mirrorEnabled = isChecked;
        Context context = instance.context;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(instance.prefsName, 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean(instance.mirrorKey, isChecked);
                edit.apply();
            }
        }
    }
}
