package unnamed;

import android.widget.CompoundButton;

import app.stream.StreamSettings;

/**
 * Kind 0 (shared) writes baseline, kind 1 (shared) glEnabled and kind 2 forceIFrame, all on
 * the same encoder config.
 */
public final class SessionFlagCheckedListener implements CompoundButton.OnCheckedChangeListener {
  public final int kind;

  public static final SessionFlagCheckedListener baselineListener = new SessionFlagCheckedListener(0);
  public static final SessionFlagCheckedListener glListener = new SessionFlagCheckedListener(1);

  @Override public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
    switch (kind) {
      case 0:
        StreamSettings.getInstance().encoder.baseline = isChecked;
        break;
      case 1:
        StreamSettings.getInstance().encoder.glEnabled = isChecked;
        break;
      case 2:
        // Kind 2 writes forceIFrame; MainActivity creates it for the forced I-frame checkbox.
        StreamSettings.getInstance().encoder.forceIFrame = isChecked;
        break;
      default:
        // Other kinds throw NullPointerException.
        throw null;
    }
  }

  public SessionFlagCheckedListener(int kind) {
    this.kind = kind;
  }
}
