/*
 * Shows a list of ConnectedDevice entries in a RecyclerView, with each row inflated from
 * SettingsConnectionsBinding and bound to its device. Each row's delete button is enabled only for
 * an active device and gets a DeviceRemoveClickListener holding this adapter and the row position.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnezo.webcam.R;

import app.webcam.main.bindings.SettingsConnectionsBinding;
import app.models.ConnectedDevice;

import app.util.AppUtils;

import java.util.List;


public final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * Held by reference, not copied, so changes to the list show only after the adapter is
     * notified.
     */
    public List<ConnectedDevice> devices;

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final SettingsConnectionsBinding binding;

        public DeviceViewHolder(SettingsConnectionsBinding binding) {
            super(binding.root);
            this.binding = binding;
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SettingsConnectionsBinding binding = SettingsConnectionsBinding.inflate(
            LayoutInflater.from(parent.getContext()), parent, false
        );
        return new DeviceViewHolder(binding);
    }

    @Override
    public final void onBindViewHolder(DeviceViewHolder holder, int position) {
        ConnectedDevice device = this.devices.get(position);
        holder.binding.bind(device);
        Button deleteButton = holder.binding.deleteButton;
        // An inactive device gets a disabled delete button.
        AppUtils.setEnabledRecursively(deleteButton, device.active);
        // The position is the one at bind time, so rows must be rebound after the list changes for
        // each listener to match its entry.
        holder.binding.deleteButton.setOnClickListener(new DeviceRemoveClickListener(this, position));
    }

    @Override
    public final int getItemCount() {
        return this.devices.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Returning the layout id as the view type gives every row the same type.
        return R.layout.viewholder_settings_connections;
    }

    public DeviceAdapter(List<ConnectedDevice> devices) {
        this.devices = devices;
    }
}
