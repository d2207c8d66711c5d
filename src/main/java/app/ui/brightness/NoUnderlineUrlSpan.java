/*
 * A URL span that draws its text with the usual link styling but without an underline.
 */
package app.ui.brightness;

import android.text.TextPaint;
import android.text.style.URLSpan;


public final class NoUnderlineUrlSpan extends URLSpan {
    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // The parent call sets the link colour and underline first; the underline is then turned
        // off.
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }

    public NoUnderlineUrlSpan(String url) {
        super(url);
    }
}
