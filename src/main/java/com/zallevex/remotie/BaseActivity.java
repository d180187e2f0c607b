package com.zallevex.remotie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayCompanionService;
import com.connectsdk.service.AirPlayDMAPService;
import com.connectsdk.service.AirPlayMRPService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.GoogleTVV1Service;
import com.connectsdk.service.GoogleTVV2Service;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.SamsungTizenService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.remotie.tools.Utils;
import com.zallevex.remotie.ui.NavigationActivity;

/**
 * This Base Activity class contains common functions used in all activities of the application.
 */
public class BaseActivity extends AppCompatActivity {

    // analytics class
    public FirebaseAnalytics mFirebaseAnalytics;

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * To hide keyboard from Edittext view
     *
     * @param editText EditText view
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The cast requires the manifest's application class to be RemotieApplication.
     */
    public RemotieApplication getApp() {
        return (RemotieApplication) this.getApplication();
    }

    /**
     * Get the firebase analytics object reference
     * @return the FirebaseAnalytics instance of this activity
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * Show the dialog which shows information used in all over the application.
     *
     * @param title dialog message
     * @param okText text for the OK button, or null to keep the default
     * @return AlertDialog reference.
     */
    public AlertDialog showAlertDialog(String title, String okText) {
        // The layout is inflated without a parent; setView attaches it to the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_info_view, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        //override the OK text if it is provided
        if (okText != null) {
            TextView okBtn = view.findViewById(R.id.btn_ok);
            okBtn.setText(okText);
        }

        // OK always just dismisses, whether it shows the default label or the overriding text.
        View ok = view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        return dialog;
    }

    /**
     * Shows pin dialog to accept the pin.
     *
     * @param connectableDevice connected or active device reference.
     * @return dialog reference
     */
    public AlertDialog showInputPinDialog(final ConnectableDevice connectableDevice) {
        // Returns null when the activity is finishing, so callers must handle a null dialog.
        if (isFinishing()) return null;
        LayoutInflater inflater = LayoutInflater.from(this);
        View pinView = inflater.inflate(R.layout.dialog_pin_view, null);

        View okButton = pinView.findViewById(R.id.btn_ok);
        View cancelButton = pinView.findViewById(R.id.btn_cancel);


        // show soft keyboard when edittext clicked
        final EditText pinTxt = pinView.findViewById(R.id.pin_input);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(pinView);
        // Back and outside taps cannot close the dialog. Only Enter, OK or Cancel can, and each
        // one ends in either sending a pairing key or disconnecting.
        dialogBuilder.setCancelable(false);

        final AlertDialog dialog = dialogBuilder.create();

        pinTxt.setOnKeyListener((v, keyCode, event) -> {
            // Enter is acted on only at key up, so one press sends the pin once. Returning false
            // for all other keys lets the field handle normal typing.
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                String pinCode = pinTxt.getText().toString();
                hideKeyboard(pinTxt);
                dialog.dismiss();
                connectableDevice.sendPairingKey(pinCode);
                // Capture the Enter keypress
                return true;
            }
            return false;
        });

        okButton.setOnClickListener(v -> {
            String pinCode = pinTxt.getText().toString();
            hideKeyboard(pinTxt);
            dialog.dismiss();
            connectableDevice.sendPairingKey(pinCode);
        });

        // Cancelling ends the pairing attempt by disconnecting the device before closing the
        // dialog.
        cancelButton.setOnClickListener(v -> {
            connectableDevice.disconnect();
            dialog.dismiss();
            hideKeyboard(pinTxt);
        });

        dialog.show();

        // To auto-show the keyboard
        // Add the delay time to sho the key board
        new Handler().postDelayed(() -> {
            pinTxt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            pinTxt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }, 250);


        return dialog;
    }

    /**
     * Show the dialog with message
     *
     * @param errorString input message
     */
    public void showAlertDialog(String errorString) {
        this.showAlertDialog(errorString,null);
    }


    /**
     * to discover the devices.
     *
     * @param discoveryManagerListener discovery listener object implemented in same activity or storage activity.
     */
    public void startDeviceDiscovery(DiscoveryManagerListener discoveryManagerListener) {
        DiscoveryManager.getInstance().addListener(discoveryManagerListener);
        // Service types
        DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(GoogleTVV1Service.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(GoogleTVV2Service.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(FireTVService.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(AirPlayDMAPService.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(AirPlayMRPService.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(AirPlayCompanionService.class, ZeroconfDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(SamsungService.class, SSDPDiscoveryProvider.class);
        DiscoveryManager.getInstance().registerDeviceService(SamsungTizenService.class, SSDPDiscoveryProvider.class);
        // Tizen devices are registered under both SSDP and Zeroconf, so either discovery path can
        // find them.
        DiscoveryManager.getInstance().registerDeviceService(SamsungTizenService.class, ZeroconfDiscoveryProvider.class);

        DiscoveryManager.getInstance().addListener(discoveryManagerListener);

        // With pairing on, services that require pairing ask for it while connecting, for example
        // through the pin dialog above.
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
        DiscoveryManager.getInstance().start();
    }


    /**
     * Stop the discovery listener.
     * @param discoveryManagerListener listener to remove from the discovery manager
     */
    public void stopDeviceDiscovery(DiscoveryManagerListener discoveryManagerListener) {
        // Only detaches the listener; the discovery manager itself keeps running.
        DiscoveryManager.getInstance().removeListener(discoveryManagerListener);
    }


    /**
     * To hide the keyboard
     */
    public void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, a new detached View is used. Its window token is null.
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().onActivityChanged(this);
    }

    /**
     * The device is the app's connected device from here on, so the remote opened after
     * onDeviceReady gets it.
     */
    public void connectDevice(ConnectableDevice device, ConnectableDeviceListener listener) {
        getApp().setConnectedDevice(device);
        device.addListener(listener);
        device.connect();
    }

    public void showMessage(String message) {
        showAlertDialog(message);
    }

    public void showPairingPrompt(ConnectableDevice device) {
        showInputPinDialog(device);
    }

    public void openRemoteScreen() {
        startActivity(new Intent(context, NavigationActivity.class));
    }

    public void openAppByPackage(String packageName) {
        Utils.openAppOrPlayStore(context, packageName);
    }

    public void addDiscoveryListener(DiscoveryManagerListener listener) {
        startDeviceDiscovery(listener);
    }

    public void removeDiscoveryListener(DiscoveryManagerListener listener) {
        stopDeviceDiscovery(listener);
    }

}
