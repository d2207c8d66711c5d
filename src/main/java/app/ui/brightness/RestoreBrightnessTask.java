/*
 * Undoes ApplyBrightnessTask: it puts the window back on system brightness, shows the root view
 * and clears the controller's flag.
 */
package app.ui.brightness;

public final class RestoreBrightnessTask implements Runnable {
    public final BrightnessController controller;

    @Override
    public final void run() {
        // If this throws, the root view stays hidden and the flag stays set.
        this.controller.applySystemBrightness();
        this.controller.showRootView();
        this.controller.brightnessApplied = false;
    }

    public RestoreBrightnessTask(BrightnessController controller) {
        this.controller = controller;
    }
}
