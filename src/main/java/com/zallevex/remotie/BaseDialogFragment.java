/*
 * Gives dialog fragments shortcuts to the device and analytics held by the host
 * NavigationActivity. Each capability getter goes through getCapability, which asks the active
 * device for that interface. It returns null when there is no host or no device, so callers must
 * check before use. The host must be a NavigationActivity, because getNavigationActivity casts the
 * attached activity.
 */
package com.zallevex.remotie;

import androidx.fragment.app.DialogFragment;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.remotie.ui.NavigationActivity;

/**
 * This Base fragment class contains common functions used in all fragment dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    public RemotieApplication getApp() {
        // Needs an attached activity, because getActivity() returns null before attach and after
        // detach.
        return (RemotieApplication) getActivity().getApplication();
    }

    /**
     * To get the Capabilities of the active device
     *
     * @param clazz capability class to look up
     * @param <T> capability type
     * @return the capability of the active device, or null if there is no device
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> clazz) {
        // When there is no host or no active device, this returns null without asking the device.
        return this.getDevice() != null ? this.getDevice().getCapability(clazz) : null;
    }

    public ConnectableDevice getDevice() {
        NavigationActivity activity = this.getNavigationActivity();
        // Reads the host's activeDevice field directly and returns null while detached.
        return activity == null ? null : activity.activeDevice;
    }

    public ExternalInputControl getExternalInputControl() {
        return this.getCapability(ExternalInputControl.class);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        NavigationActivity activity = this.getNavigationActivity();
        return activity == null ? null : activity.getFirebaseAnalytics();
    }

    public KeyControl getKeyControl() {
        return this.getCapability(KeyControl.class);
    }

    public Launcher getLauncher() {
        return this.getCapability(Launcher.class);
    }

    public MediaControl getMediaControl() {
        return this.getCapability(MediaControl.class);
    }

    public MouseControl getMouseControl() {
        return this.getCapability(MouseControl.class);
    }

    public NavigationActivity getNavigationActivity() {
        // A host of any other type throws ClassCastException here; a detached fragment gets null.
        return (NavigationActivity) this.getActivity();
    }


    public PowerControl getPowerControl() {
        return this.getCapability(PowerControl.class);
    }

    public TVControl getTVControl() {
        return this.getCapability(TVControl.class);
    }

    public TextInputControl getTextInputControl() {
        return this.getCapability(TextInputControl.class);
    }



    public void prepareAds() {
        // Casts and calls without a null check, so this must only run while attached to a
        // NavigationActivity.
        NavigationActivity activity = (NavigationActivity) this.getActivity();
        activity.prepareAds();
    }
}
