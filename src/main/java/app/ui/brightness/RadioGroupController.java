/*
 * Shared state for RadioClickListener: the buttons that exclude one another and an optional
 * callback that gets the chosen button.
 */
package app.ui.brightness;

import android.widget.RadioButton;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RadioGroupController {
    public final ArrayList<RadioButton> buttons = new ArrayList<>();
    public Function1<? super RadioButton, Unit> listener;
}
