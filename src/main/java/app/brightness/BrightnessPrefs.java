/*
 * A single shared holder of two display settings kept in one SharedPreferences file: the
 * brightness level, stored as its number, and a mirror flag. Each getter reads the file on its
 * first call after a context has been assigned, and returns the cached field after that. Until a
 * context is set, a getter returns the default without marking the value loaded, so a later call
 * still reads the file.
 */
package app.brightness;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

public final class BrightnessPrefs {

    /**
     * The shared instance that getInstance returns; its context field must be assigned before
     * stored values can be read or written.
     */
    public static final BrightnessPrefs instance = new BrightnessPrefs();
    public boolean statusLoaded;
    public boolean mirrorLoaded;
    public boolean mirrorEnabled;
    public Context context;
    public final String prefsName;
    public final String mirrorKey;
    public final String statusKey;
    private BrightnessLevel status;

    public static BrightnessPrefs getInstance() {
        return instance;
    }

    public BrightnessPrefs() {
        prefsName = "sharedPrefsRtsp";
        mirrorKey = "streamMirrorKey";
        statusKey = "STREAM_DISPLAY_STATUS_KEY";
        status = BrightnessLevel.NORMAL;
    }

    public final BrightnessLevel getStatus() {
        if (!statusLoaded) {
            Context ctx = context;
            if (ctx != null) {
                SharedPreferences prefs = ctx.getSharedPreferences(prefsName, 0);
                if (prefs != null) {
                    statusLoaded = true;
                    // A missing key reads as NORMAL's number, 2, which the loop then matches.
                    int stored = prefs.getInt(statusKey, BrightnessLevel.NORMAL.value);
                    // Find the level whose value was stored in the preferences
                    for (BrightnessLevel level : BrightnessLevel.values()) {
                        if (level.value == stored) {
                            status = level;
                            return level;
                        }
                    }
                    // A stored number that matches no level, for example 7, throws here.
                    // statusLoaded is already true at this point, so later calls return the cached
                    // status, which stays NORMAL unless setStatus has run.
                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                }
            }
            return BrightnessLevel.NORMAL;
        }
        return status;
    }

    /**
     * Keeps the level and stores it, so getStatus returns it from now on and after a restart. Without
     * a context it is kept in memory only.
     */
    public final void setStatus(BrightnessLevel level) {
        status = level;
        statusLoaded = true;
        Context ctx = context;
        if (ctx != null) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName, 0).edit();
            editor.putInt(statusKey, level.value);
            editor.apply();
        }
    }

    public final boolean isMirrorEnabled() {
        if (!mirrorLoaded) {
            Context ctx = context;
            if (ctx != null) {
                SharedPreferences prefs = ctx.getSharedPreferences(prefsName, 0);
                if (prefs != null) {
                    mirrorLoaded = true;
                    mirrorEnabled = prefs.getBoolean(mirrorKey, false);
                    return mirrorEnabled;
                }
            }
            return false;
        }
        return mirrorEnabled;
    }
}
