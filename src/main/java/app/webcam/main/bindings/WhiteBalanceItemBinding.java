/*
 * Inflates the white-balance row layout, keeps its single text view and shows a mode name in it;
 * inflate builds the binding and bind is called once for each mode.
 */
package app.webcam.main.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnezo.webcam.R;

/**
 * The views of one white-balance mode row (layout viewholder_white_balance_item).
 */
public final class WhiteBalanceItemBinding {
    public final View root;
    public final TextView textView;

    private WhiteBalanceItemBinding(View root) {
        this.root = root;
        this.textView = root.findViewById(R.id.textView);
    }

    public static WhiteBalanceItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // As with the connection row, parent only supplies layout params during inflation, and
        // attaching happens solely through the explicit addView.
        View root = inflater.inflate(R.layout.viewholder_white_balance_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new WhiteBalanceItemBinding(root);
    }

    // Shows the mode's name.
    public void bind(String mode) {
        textView.setText(mode);
    }
}
