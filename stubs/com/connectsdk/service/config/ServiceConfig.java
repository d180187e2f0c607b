// Stands in for Connect SDK's ServiceConfig (com.connectsdk core library, not served by any
// registry): the per-service settings a service keeps (its UUID; subclasses add pairing data).
// toJSONObject writes the UUID and the concrete class name, so DiscoveryManager can store it and
// restore it through the subclass's (JSONObject) constructor. Written from its callers.
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

public class ServiceConfig {
    public static final String KEY_CLASS = "class";
    public static final String KEY_UUID = "UUID";

    public interface ServiceConfigListener {
        void onServiceConfigUpdate(ServiceConfig serviceConfig);
    }

    private String serviceUUID;
    private ServiceConfigListener listener;

    public ServiceConfig(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public ServiceConfig(JSONObject json) {
        this.serviceUUID = json.optString(KEY_UUID, null);
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public ServiceConfigListener getListener() {
        return listener;
    }

    public void setListener(ServiceConfigListener listener) {
        this.listener = listener;
    }

    /** Tells the listener, if any, that this config changed. */
    public void notifyUpdate() {
        if (listener != null) {
            listener.onServiceConfigUpdate(this);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CLASS, getClass().getName());
            json.put(KEY_UUID, serviceUUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Rebuilds a config from toJSONObject's output, through the (JSONObject) constructor of the
     * class named there; a plain ServiceConfig when that class is unknown.
     */
    public static ServiceConfig getConfig(JSONObject json) {
        String className = json.optString(KEY_CLASS, null);
        if (className != null) {
            try {
                Class<?> clazz = Class.forName(className);
                if (ServiceConfig.class.isAssignableFrom(clazz)) {
                    Constructor<?> constructor = clazz.getConstructor(JSONObject.class);
                    return (ServiceConfig) constructor.newInstance(json);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // falls back to the plain config below
            }
        }
        return new ServiceConfig(json);
    }
}
