/*
 * Gives a set of RadioButtons single-choice behaviour: on a click it unchecks every other button
 * in the group, checks its own button and then calls the group's optional listener with it.
 */
package app.ui.brightness;

import android.view.View;
import android.widget.RadioButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RadioClickListener implements View.OnClickListener {
    public final RadioButton button;
    public final RadioGroupController group;

    @Override
    public final void onClick(View view) {
        // Buttons are compared by identity, so the same button object is never unchecked.
        for (RadioButton radioButton : this.group.buttons) {
            if (this.button != radioButton) {
                radioButton.setChecked(false);
            }
        }
        this.button.setChecked(true);
        // The listener is read at click time, so one set after this listener was created is still
        // called.
        Function1<? super RadioButton, Unit> listener = this.group.listener;
        if (listener != null) {
            listener.invoke(this.button);
        }
    }

    public RadioClickListener(RadioGroupController group, RadioButton button) {
        this.group = group;
        this.button = button;
    }
}
