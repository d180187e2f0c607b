package com.zallevex.remotie.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.zallevex.remotie.R;

import java.util.List;

/**
 * Shows the caller's own list, so changes to it appear after notifyDataSetChanged. Each row
 * shows the device's friendly name.
 */
public class DeviceListAdapter extends ArrayAdapter<ConnectableDevice> {

    public DeviceListAdapter(Context context, List<ConnectableDevice> devices) {
        super(context, R.layout.discovered_device_item, R.id.device_name, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.device_name)).setText(getItem(position).getFriendlyName());
        return view;
    }
}
