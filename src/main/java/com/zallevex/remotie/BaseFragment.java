/*
 * Gives ordinary fragments device, capability and analytics lookups through the host
 * NavigationActivity, and a way to set the toolbar title. The capability getters return null when
 * the fragment is detached or the host has no active device, so callers check before use.
 */
package com.zallevex.remotie;

import androidx.fragment.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.remotie.ui.NavigationActivity;

/**
 * This Base fragment class contains common functions used in all fragments implementations.
 */
public class BaseFragment extends Fragment {

    public RemotieApplication getApp() {
        // Must run while attached, because getActivity() is null otherwise.
        return (RemotieApplication) getActivity().getApplication();
    }

    /**
     * To get the device capabilities of the connected or active device.
     *
     * @param clazz input capability class
     * @param <T>   return object
     * @return the capability of the active device, or null if there is no device
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> clazz) {
        return this.getDevice() != null ? this.getDevice().getCapability(clazz) : null;
    }

    public ConnectableDevice getDevice() {
        NavigationActivity activity = this.getNavigationActivity();
        // Goes through getActiveDevice() rather than reading the host's field.
        return activity == null ? null : activity.getActiveDevice();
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
        // A host of any other type throws ClassCastException; a detached fragment gets null.
        return (NavigationActivity) this.getActivity();
    }

    public TextInputControl getTextInputControl() {
        return this.getCapability(TextInputControl.class);
    }

    public void setToolbarTitle(String title) {
        // Unlike the getters above, this checks the host type first, so a detached fragment or one
        // in another activity skips the update. The second argument is always null here.
        if (getActivity() != null && getActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getActivity()).updateToolbarText(title, null);
        }
    }
}
