/*
 * Kotlin function object that saves the text of the radio button passed to it as the video encoder
 * setting. super(1) declares that it takes one argument. It holds no state, so the single INSTANCE
 * can be shared.
 */
package app.settings;

import android.widget.RadioButton;

import app.settings2.AppSettings;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RadioChoiceHandler extends Lambda<Unit> implements Function1<RadioButton, Unit> {
    public static final RadioChoiceHandler INSTANCE = new RadioChoiceHandler();

    public RadioChoiceHandler() {
        super(1);
    }

    @Override
    public Unit invoke(RadioButton radioButton) {
        AppSettings.instance.setVideoEncoder(radioButton.getText().toString());
        return Unit.INSTANCE;
    }
}
