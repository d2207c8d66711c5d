/*
 * Inflates the saved-connection row layout, looks up its name text and delete button once, and
 * shows a device's name in it; callers build it through inflate and then call bind for each device
 * shown.
 */
package app.webcam.main.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnezo.webcam.R;

import app.models.ConnectedDevice;

/**
 * The views of one saved-connection row (layout viewholder_settings_connections).
 */
public final class SettingsConnectionsBinding {
    public final View root;
    public final TextView nameTextView;
    public final Button deleteButton;

    private SettingsConnectionsBinding(View root) {
        this.root = root;
        // Both lookups expect the layout to have these ids; a missing id leaves its field null.
        this.nameTextView = root.findViewById(R.id.nameTextView);
        this.deleteButton = root.findViewById(R.id.deleteButton);
    }

    public static SettingsConnectionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching still gives the row the parent's layout
        // params; attaching is then a separate addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.viewholder_settings_connections, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SettingsConnectionsBinding(root);
    }

    // Shows the device's name.
    public void bind(ConnectedDevice device) {
        nameTextView.setText(device.getName());
    }
}
