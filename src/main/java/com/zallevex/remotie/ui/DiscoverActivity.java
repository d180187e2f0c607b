/*
 * Shows TVs found by discovery in a list sorted by name, connects to the one tapped, and
 * reconnects by itself to the most recently used device. initListeners() builds a discovery
 * listener that keeps the devices list and its adapter in step, and a device listener that stores
 * the connected device in the application and opens the remote screen once it is ready. onResume
 * and onPause add and remove the discovery listener, and onActivityChanged rebuilds both listeners
 * when a NavigationActivity appears. When a recent device id is known the screen starts in a
 * reconnecting view and falls back to the list after a timeout if nothing has connected.
 */
package com.zallevex.remotie.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.remotie.BaseActivity;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;
import com.zallevex.remotie.RemotieApplication;
import com.zallevex.remotie.utils.AppLog;
import com.zallevex.remotie.utils.DeviceListAdapter;
import com.zallevex.remotie.utils.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class DiscoverActivity extends BaseActivity implements AdapterView.OnItemClickListener, RemotieApplication.ActivityChangeListener  {

    private View contentView;
    private View progressView;

    private View reconnectContentView;
    private TextView reconnectDeviceNameView;

    private ListView deviceListView;
    /**
     * Insertion keeps this ordered by friendly name ignoring case, using the model name when the
     * friendly name is null; the adapter is built over this list.
     */
    private List<ConnectableDevice> devices = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;

    /**
     * Id of the device to reconnect to; empty means no automatic reconnect, and a disconnect
     * clears it so later discoveries do not reconnect again.
     */
    private String targetDeviceId;

    private DiscoveryManagerListener discoveryListener;
    private ConnectableDeviceListener connectableDeviceListener;

    private void initListeners() {
        discoveryListener = new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager,
                                      ConnectableDevice device) {
                AppLog.log("DiscoverActivity, discoveryManagerListener.onDeviceAdded: " + device.getFriendlyName());
                // reconnect automatically to the most recently used device; it is listed too, so
                // it can still be picked if the reconnect fails
                if (!TextUtils.isEmpty(targetDeviceId) && getApp().getConnectedDevice() == null) {
                    // Ids are matched ignoring case.
                    if (device.getId().equalsIgnoreCase(targetDeviceId)) {
                        connectDevice(device, connectableDeviceListener);
                    }
                }

                // check insertion order
                int insertIndex = -1;
                for (int index = 0; index < devices.size(); index++) {
                    ConnectableDevice currentDevice = devices.get(index);

                    String newDeviceName = device.getFriendlyName();
                    String currentDeviceName = currentDevice.getFriendlyName();
                    if (newDeviceName == null) {
                        newDeviceName = Objects.toString(device.getModelName(), "");
                    }
                    if (currentDeviceName == null) {
                        currentDeviceName = Objects.toString(currentDevice.getModelName(), "");
                    }

                    // A listed device with the same IP address is replaced at its own index, even
                    // if the new name would sort elsewhere; entries past the insertion point are
                    // never checked, because the loop breaks there.
                    if (currentDevice.getIpAddress().equals(device.getIpAddress())) {
                        // replace
                        devices.remove(currentDevice);
                        devices.add(index, device);
                        refreshDeviceList();
                        return;
                    }

                    if (newDeviceName.compareToIgnoreCase(currentDeviceName) < 0) {
                        insertIndex = index;
                        break;
                    }
                }

                if (insertIndex != -1) {
                    devices.add(insertIndex, device);
                    refreshDeviceList();
                } else {
                    devices.add(device);
                    refreshDeviceList();
                }
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                AppLog.log("DiscoverActivity, discoveryManagerListener.onDeviceRemoved: " + device.getFriendlyName());
                devices.remove(device);
                refreshDeviceList();
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager,
                                        ConnectableDevice device) {
                AppLog.log("DiscoverActivity, discoveryManagerListener.onDeviceUpdated: " + device.getFriendlyName());
                refreshDeviceList();
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                AppLog.log("DiscoverActivity, discoveryManagerListener.onDiscoveryFailed: " + error.getLocalizedMessage());
                // A failed discovery empties the list shown.
                devices.clear();
                refreshDeviceList();
            }
        };

        connectableDeviceListener = new ConnectableDeviceListener() {
            @Override
            public void onCapabilityUpdated(ConnectableDevice device,
                                            List<String> arg1, List<String> arg2) {
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError cause) {
                AppLog.log("DiscoverActivity, onConnectFailed");
                if (device != null) {
                    AppLog.log("DiscoverActivity, Failed to connect to "
                            + device.getIpAddress());
                }

                // Whatever device the application holds is detached from this listener,
                // disconnected and cleared.
                if (getApp().getConnectedDevice() != null) {
                    getApp().getConnectedDevice().removeListener(connectableDeviceListener);
                    getApp().getConnectedDevice().disconnect();
                    getApp().setConnectedDevice(null);
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device, Error cause) {
                AppLog.log("DiscoverActivity, Device Disconnected");

                // Known error texts, matched exactly but ignoring case, map to messages for the
                // user; other texts, or a finishing activity, show nothing.
                if (cause != null && cause.getMessage() != null && !isFinishing()) {
                    String message = cause.getMessage();
                    if (message.equalsIgnoreCase("Network error occured during pairing")
                            || (message.equalsIgnoreCase("User has entered empty pairing pin code"))) {
                        showMessage(getResources().getString(R.string.pair_error));
                    } else if (message.equalsIgnoreCase("User has not granted permission to connect")) {
                        showMessage(getResources().getString(R.string.connection_denied));
                    } else if (message.equalsIgnoreCase("User has dismissed connect popup by pressing exit button or by any other reason like timeout")) {
                        showMessage(getResources().getString(R.string.connection_timeout));
                    } else if (message.equalsIgnoreCase("Network error occured during sending PIN code. Pairing service is not running yet")) {
                        showMessage(getResources().getString(R.string.connection_failed));
                    }
                }
                if (getApp().getConnectedDevice() != null) {
                    getApp().getConnectedDevice().removeListener(connectableDeviceListener);
                }
                getApp().setConnectedDevice(null);
                // Clearing the target stops onDeviceAdded from reconnecting after this disconnect.
                targetDeviceId = null;
            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                          DeviceService.PairingType pairingType) {
                // Only PIN-code pairing shows a prompt here; other pairing types get none.
                if (pairingType == DeviceService.PairingType.PIN_CODE) {
                    showPairingPrompt(device);
                }
            }

            @Override
            public void onDeviceReady(ConnectableDevice device) {
                AppLog.log("DiscoverActivity, onPairingSuccess");

                // The listener is removed before the device is stored, so later events for this
                // device no longer reach this screen.
                device.removeListener(connectableDeviceListener);
                getApp().setConnectedDevice(device);

                openRemoteScreen();
            }
        };
    }

    private void initViews() {
        contentView = findViewById(R.id.content);
        reconnectContentView = findViewById(R.id.reconnect_content);
        progressView = findViewById(R.id.tbProgressAction);
        deviceListView = findViewById(R.id.list);
        deviceListView.setOnItemClickListener(this);

        reconnectDeviceNameView = findViewById(R.id.txt_reconnect_to_device_name);

        // A set power_off flag is consumed and turns off the reconnect attempt; otherwise the
        // saved recent device id, possibly empty, becomes the target.
        if (getApp().getBooleanPref("power_off", true)) {
            getApp().putBooleanPref("power_off", false);
            targetDeviceId = "";
        } else {
            targetDeviceId = getApp().getStringPref("RECENT_DEVICE_ID", "");
        }

        // An empty target shows the device list at once; a known one shows the reconnect view with
        // the saved device name.
        showDiscoveryState(TextUtils.isEmpty(targetDeviceId));

        // If nothing is connected by the timeout, the list replaces the reconnect view so a failed
        // reconnect does not leave it showing.
        contentView.postDelayed(() -> {
            if (getApp().getConnectedDevice() == null) {
                showDiscoveryState(true);
            }
        }, Constants.RECONNECT_TIMEOUT_MILLISECONDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getApp().setActivityChangeListener(this);

        setContentView(R.layout.activity_discover);

        setSupportActionBar(findViewById(R.id.my_toolbar));

        initViews();

        // When navigation is active the listeners stay null, so onResume adds nothing until
        // onActivityChanged builds them.
        if (!getApp().isNavigationActive()) {
            initListeners();
        }

        SessionUtils.startSession(context);

        ensureUserId();

        AppLog.log("DiscoverActivity, onCreate(): " + this);
    }

    private boolean isIncompatibleDevice(ConnectableDevice device) {
        if (device == null) return true;

        String deviceModelName = device.getModelName();
        // A null device or one without a model name is treated as incompatible.
        if (deviceModelName == null || deviceModelName.length() == 0) return true;

        deviceModelName = deviceModelName.toUpperCase();
        // Comma-separated model fragments from remote config; an empty value marks nothing as
        // incompatible.
        String incompatibleModelList = getApp().getRemoteConfig().getString("prod_tv_validate_model_list");

        if (incompatibleModelList.length() == 0) return false;

        // Spaces are removed and matching is by substring ignoring case: with the list UE40, QE
        // the model QE55Q80 is incompatible.
        incompatibleModelList = incompatibleModelList.replaceAll(" ","");
        String[] incompatibleModelNames = incompatibleModelList.split(",");

        for (String incompatibleModel : incompatibleModelNames) {
            if (deviceModelName.contains(incompatibleModel.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ConnectableDevice device = devices.get(position);
        // A device offering the named service is handed to another app by its package instead of
        // being connected here.
        DeviceService rokuService = device.getServiceByName("Roku");
        if (rokuService != null) {
            openAppByPackage("com.zallevex.rokie");
            return;
        }
        if (isIncompatibleDevice(device)) {
            String msg = getResources().getString(R.string.incompatible_tv);
            showMessage(msg);
            return;
        }
        connectDevice(devices.get(position), connectableDeviceListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (discoveryListener != null) {
            removeDiscoveryListener(discoveryListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (discoveryListener != null) {
            addDiscoveryListener(discoveryListener);
        }
    }

    private void ensureUserId() {
        String userId = getApp().getStringPref("USER_ID", "");
        // ensure that this is a valid user id and store it in preferences so that this does not change
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();
            getApp().putStringPref("USER_ID", userId);
        }

        // Logs the id whether it was just created or read back from preferences.
        AppLog.log("DiscoverActivity, USED_ID: " + userId);

        // set the user id based on what has been retrieved above
        SessionUtils.setUserId(context, userId);
    }

    private void showDiscoveryState(boolean discovery) {
        contentView.setVisibility(discovery ? View.VISIBLE : View.GONE);
        reconnectContentView.setVisibility(discovery ? View.GONE : View.VISIBLE);

        progressView.setVisibility(discovery ? View.VISIBLE : View.GONE);

        // The title reads as connecting while the reconnect view is shown.
        getSupportActionBar().setTitle(discovery ? R.string.discovered_devices : R.string.conecting);

        // The saved friendly name, or DEVICE when none is saved, appears only in the reconnect
        // view.
        String deviceName = getApp().getStringPref("RECENT_DEVICE_FRIENDLY_NAME", "DEVICE");
        if (discovery) {
            reconnectDeviceNameView.setText("");
        } else {
            reconnectDeviceNameView.setText(deviceName);
        }
    }

    private void refreshDeviceList() {
        // The adapter is created and attached on first use; later calls only notify it of changes.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(this, devices);
        }
        if (deviceListView.getAdapter() == null) {
            deviceListView.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityChanged(Activity activity) {
        // Only a NavigationActivity triggers this; the new discovery listener is added at once
        // instead of waiting for onResume.
        if (activity instanceof NavigationActivity)  {
            initListeners();
            addDiscoveryListener(discoveryListener);
        }
    }
}
