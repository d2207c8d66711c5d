package app.ui.brightness;

import android.widget.RadioButton;

import java.util.ArrayList;

import s.n_2;
import s.t.a.l;

public final class RadioGroupController {
    public final ArrayList<RadioButton> buttons = new ArrayList<>();
    /**
     * Optional. When null, clicks still change the selection but nobody is notified.
     */
    public l<? super RadioButton, n_2> listener;
}
