/*
 * Maps a fixed mode code to a brightness level and passes it, with the owning fragment, to
 * SettingsFragment.applyDisplayOption on click. Codes 0 to 4 run in order from BLACK up to
 * FULL_BRIGHT, and any other code throws a NullPointerException.
 */
package unnamed;

import android.view.View;

import app.brightness.BrightnessLevel;
import app.settings.SettingsFragment;

public final class BrightnessModeClickListener implements View.OnClickListener {
  public final int mode;
  /**
   * Cast to SettingsFragment only when a click arrives.
   */
  public final Object target;

  @Override public final void onClick(View view) {
    switch (mode) {
      case 0:
        SettingsFragment.applyDisplayOption(((SettingsFragment)target), BrightnessLevel.BLACK);
        break;
      case 1:
        SettingsFragment.applyDisplayOption(((SettingsFragment)target), BrightnessLevel.DIM);
        break;
      case 2:
        SettingsFragment.applyDisplayOption(((SettingsFragment)target), BrightnessLevel.NORMAL);
        break;
      case 3:
        SettingsFragment.applyDisplayOption(((SettingsFragment)target), BrightnessLevel.BRIGHT);
        break;
      case 4:
        SettingsFragment.applyDisplayOption(((SettingsFragment)target), BrightnessLevel.FULL_BRIGHT);
        break;
      default:
        throw null;
    }
  }

  public BrightnessModeClickListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }
}
