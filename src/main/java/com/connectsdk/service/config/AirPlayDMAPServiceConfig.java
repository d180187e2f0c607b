/*
 * Adds one string, the pairing UUID, to the ServiceConfig JSON; the setter calls notifyUpdate, and
 * the JSONObject constructor reads the same key that toJSONObject writes.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AirPlayDMAPServiceConfig extends ServiceConfig {
    private static final String KEY_PAIRING_UUID = "pairingUUIDKey";

    private String pairingUUID;

    public String getPairingUUID() {
        return pairingUUID;
    }

    public void setPairingUUID(String pairingUUID) {
        this.pairingUUID = pairingUUID;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_PAIRING_UUID, pairingUUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public AirPlayDMAPServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }

    public AirPlayDMAPServiceConfig(JSONObject obj) {
        super(obj);
        // A missing key gives an empty string, so a config saved with a null UUID (org.json drops
        // a key put with null) comes back as "" rather than null.
        this.pairingUUID = obj.optString(KEY_PAIRING_UUID);
    }
}
