/*
 * Lists discovered devices by friendly name and reports taps as adapter positions. The adapter
 * keeps its own copy of the devices; updateList replaces that copy and uses DiffUtil to update
 * only the rows that changed, matching devices by friendly name. Positions are read when the tap
 * happens, so they reflect moves made by later updates.
 */
package com.zallevex.remotie.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;
import com.zallevex.remotie.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoveredDevicesAdapter extends RecyclerView.Adapter<DiscoveredDevicesAdapter.ViewHolder> {

    protected ItemListener itemListener;
    /**
     * Owned by the adapter and changed only by the constructor and updateList, so the item count
     * and the diff agree.
     */
    private final List<ConnectableDevice> connectableDevices = new ArrayList<>();

    @Override
    public int getItemCount() {
        return connectableDevices.size();
    }

    public DiscoveredDevicesAdapter(List<ConnectableDevice> connectableDevices, ItemListener itemListener) {
        this.connectableDevices.addAll(connectableDevices);
        this.itemListener = itemListener;
    }

    public void updateList(List<ConnectableDevice> newList) {

        // The callback holds connectableDevices itself, not a copy, so the diff must be calculated
        // before the list is cleared. Clearing first would make the old list look empty and every
        // row an insertion.
        final DiscoveredDevicesAdapter.DevicesDiffUtilCallback diffUtilCallback = new DiscoveredDevicesAdapter.DevicesDiffUtilCallback(connectableDevices, newList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffUtilCallback);
        connectableDevices.clear();
        connectableDevices.addAll(newList);
        // Dispatched after the swap, so getItemCount already returns the new size when
        // RecyclerView applies the changes. For example, old [A, B] and new [B, C] yield A removed
        // and C inserted, with B kept.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConnectableDevice connectableDevice = connectableDevices.get(holder.getAdapterPosition());
        holder.deviceNameTV.setText(connectableDevice.getFriendlyName());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not bind time, so a row moved by updateList still
            // reports its current index.
            if (itemListener != null) itemListener.onItemClick(holder.getAdapterPosition());
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovered_device_item, parent, false);
        return new ViewHolder(v);

    }

    public interface ItemListener {
        void onItemClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView deviceNameTV;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceNameTV = itemView.findViewById(R.id.device_name);
        }

    }

    public class DevicesDiffUtilCallback extends DiffUtil.Callback {
        private final List<ConnectableDevice> oldList;
        private final List<ConnectableDevice> newList;

        public DevicesDiffUtilCallback(List<ConnectableDevice> oldList, List<ConnectableDevice> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ConnectableDevice oldDevice = oldList.get(oldItemPosition);
            ConnectableDevice newDevice = newList.get(newItemPosition);
            // Two devices with the same friendly name count as one item, so devices with duplicate
            // names are not told apart.
            return oldDevice.getFriendlyName().equals(newDevice.getFriendlyName());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ConnectableDevice oldDevice = oldList.get(oldItemPosition);
            ConnectableDevice newDevice = newList.get(newItemPosition);
            // This uses the same test as areItemsTheSame, so any matched pair is treated as
            // unchanged and is not rebound.
            return oldDevice.getFriendlyName().equals(newDevice.getFriendlyName());
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
