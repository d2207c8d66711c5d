/*
 * Five display brightness levels, numbered 0 to 4; BrightnessPrefs stores this number and matches
 * it when reading a level back.
 */
package app.brightness;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum BrightnessLevel {

    BLACK(0),
    DIM(1),
    NORMAL(2),
    BRIGHT(3),
    FULL_BRIGHT(4);

    public final int value;

    public static final class LevelCompanion {
        public LevelCompanion(DefaultConstructorMarker marker) {
        }
    }

    BrightnessLevel(int value) {
        this.value = value;
    }

    public static final LevelCompanion Companion = new LevelCompanion(null);
}
