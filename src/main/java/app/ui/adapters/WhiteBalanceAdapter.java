/*
 * Shows a list of strings in a RecyclerView, one row per item, each inflated from
 * WhiteBalanceItemBinding and bound to its string. There is only one row type and no click
 * handling.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnezo.webcam.R;

import app.webcam.main.bindings.WhiteBalanceItemBinding;

import java.util.List;


public final class WhiteBalanceAdapter extends RecyclerView.Adapter<WhiteBalanceAdapter.WhiteBalanceViewHolder> {
    /**
     * Held by reference, so edits to the list need an adapter notification to be shown.
     */
    public List<String> items;

    public static final class WhiteBalanceViewHolder extends RecyclerView.ViewHolder {
        public final WhiteBalanceItemBinding binding;

        public WhiteBalanceViewHolder(WhiteBalanceItemBinding binding) {
            super(binding.root);
            this.binding = binding;
        }
    }

    @Override
    public WhiteBalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WhiteBalanceItemBinding binding = WhiteBalanceItemBinding.inflate(
            LayoutInflater.from(parent.getContext()), parent, false
        );
        return new WhiteBalanceViewHolder(binding);
    }

    @Override
    public final void onBindViewHolder(WhiteBalanceViewHolder holder, int position) {
        // The binding gets the string itself; the row's layout decides how it is shown.
        holder.binding.bind(this.items.get(position));
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position returns the same layout id, so all rows share one view type.
        return R.layout.viewholder_white_balance_item;
    }

    public WhiteBalanceAdapter(List<String> items) {
        this.items = items;
    }
}
