/*
 * Holds the streaming activity whose window the brightness tasks change, a Handler on the main
 * looper, and a flag for whether a brightness level is applied. ApplyBrightnessTask sets the flag
 * and hides the root view; showRootView and applySystemBrightness put the view and window back,
 * which is what RestoreBrightnessTask runs.
 */
package app.ui.brightness;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorbevo.StreamingActivity;

import app.ui.ids.ViewIds;


public final class BrightnessController {
    public boolean brightnessApplied;
    public final StreamingActivity activity;
    public final Handler handler;

    public BrightnessController(StreamingActivity activity) {
        this.activity = activity;
        // The main looper lets posted tasks run on the UI thread, where window and view changes
        // must be made.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void showRootView() {
        ViewGroup rootView = (ConstraintLayout) this.activity.findCachedView(ViewIds.rootView);
        // This undoes the INVISIBLE set by ApplyBrightnessTask.
        rootView.setVisibility(View.VISIBLE);
    }

    public final void applySystemBrightness() {
        try {
            int currentBrightnessValue = Settings.System.getInt(
                this.activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS
            );
            Window window = this.activity.getWindow();
            WindowManager.LayoutParams orientation = window.getAttributes();
            // The system brightness setting runs from 0 to 255, so dividing by 255 maps it to 0 to
            // 1; for example, 128 gives about 0.502, which is used as the dim amount.
            orientation.dimAmount = ((float) currentBrightnessValue) / 255.0f;
            // A value of -1 removes the window's own override, so the screen follows the user's
            // brightness setting again.
            orientation.screenBrightness = -1.0f;
            orientation.buttonBrightness = -1.0f;
            this.activity.getWindow().setAttributes(orientation);
        } catch (Settings.SettingNotFoundException e) {
            // A missing brightness setting is rethrown unchecked, so the window attributes stay
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is inferred as RuntimeException at the call site, the checked exception needs
        // no throws clause.
        throw (T) thrown;
    }
}
