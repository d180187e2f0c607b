/*
 * Contract for a device picker: it reads the discovered devices and reports the one chosen.
 */
package com.zallevex.remotie.ui;

import com.connectsdk.device.ConnectableDevice;

import java.util.List;

interface DevicePickerListener {
    List<ConnectableDevice> getDiscoveredDevicesList();
    void onDeviceSelected(ConnectableDevice connectableDevice);
}
