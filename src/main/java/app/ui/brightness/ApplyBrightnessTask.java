/*
 * Applies the level read from BrightnessPrefs to the controller's activity window, then marks the
 * controller as applied. The checks run in order and more than one can match. BLACK and DIM first
 * set the window to minimum brightness; BLACK and the two bright levels then hide the root view
 * over a black or white background; FULL_BRIGHT last sets maximum brightness.
 * RestoreBrightnessTask undoes this through the same controller.
 */
package app.ui.brightness;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.brightness.BrightnessLevel;
import app.brightness.BrightnessPrefs;
import app.ui.ids.ViewIds;


public final class ApplyBrightnessTask implements Runnable {
    public final BrightnessController controller;

    @Override
    public void run() {
        BrightnessController controller = this.controller;
        if (controller == null) {
            // throw null raises a NullPointerException, so a task built with a null controller
            // fails here before changing any window.
            throw null;
        }
        // Worked cases: DIM only lowers the brightness and leaves the content visible; BLACK
        // lowers it and hides the content on black; BRIGHT hides the content on white and keeps
        // the brightness as it was.
        if (BrightnessPrefs.instance.getStatus() == BrightnessLevel.BLACK
            || BrightnessPrefs.instance.getStatus() == BrightnessLevel.DIM) {
            Window window = controller.activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // dimAmount 1.0 dims fully behind the window, and screenBrightness 0.0 is the lowest
            // brightness this window can request, overriding the system setting while it is shown.
            layoutParams.dimAmount = 1.0f;
            layoutParams.screenBrightness = 0.0f;
            layoutParams.buttonBrightness = 0.0f;
            // Changed attributes take effect only once they are passed back through setAttributes.
            controller.activity.getWindow().setAttributes(layoutParams);
        }
        BrightnessController controller2 = this.controller;
        if (controller2 == null) {
            throw null;
        }
        // Black level: black background with the content hidden
        if (BrightnessPrefs.instance.getStatus() == BrightnessLevel.BLACK) {
            Window window2 = controller2.activity.getWindow();
            window2.getDecorView().setBackgroundColor(Color.BLACK);
            ViewGroup rootView = (ConstraintLayout) controller2.activity.findCachedView(ViewIds.rootView);
            // The content keeps its layout but is not drawn, which leaves a
            // plain coloured screen.
            rootView.setVisibility(View.INVISIBLE);
        }
        // The status is read again at every check rather than once, so each step sees the current
        // preference.
        BrightnessController controller3 = this.controller;
        if (controller3 == null) {
            throw null;
        }
        // Bright levels: white background with the content hidden
        if (BrightnessPrefs.instance.getStatus() == BrightnessLevel.BRIGHT
            || BrightnessPrefs.instance.getStatus() == BrightnessLevel.FULL_BRIGHT) {
            Window window3 = controller3.activity.getWindow();
            window3.getDecorView().setBackgroundColor(Color.WHITE);
            ViewGroup rootView2 = (ConstraintLayout) controller3.activity.findCachedView(ViewIds.rootView);
            rootView2.setVisibility(View.INVISIBLE);
        }
        BrightnessController controller4 = this.controller;
        if (controller4 == null) {
            throw null;
        }
        if (BrightnessPrefs.instance.getStatus() == BrightnessLevel.FULL_BRIGHT) {
            Window window4 = controller4.activity.getWindow();
            WindowManager.LayoutParams layoutParams2 = window4.getAttributes();
            layoutParams2.dimAmount = 0.0f;
            // 1.0 is the top of the 0 to 1 brightness range for this window.
            layoutParams2.screenBrightness = 1.0f;
            layoutParams2.buttonBrightness = 1.0f;
            controller4.activity.getWindow().setAttributes(layoutParams2);
        }
        // The flag is set only after every step has run.
        this.controller.brightnessApplied = true;
    }

    public ApplyBrightnessTask(BrightnessController controller) {
        this.controller = controller;
    }
}
