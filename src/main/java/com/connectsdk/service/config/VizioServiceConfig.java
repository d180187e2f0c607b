/*
 * Adds one auth string to the ServiceConfig JSON under the key auth, with a setter that calls
 * notifyUpdate.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VizioServiceConfig extends ServiceConfig {

    /**
     * Public, so it can be changed without setAuth and its notifyUpdate call.
     */
    public String auth;
    public static final String AUTH = "auth";

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(AUTH, auth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public VizioServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }
    /**
     * Sets the field directly, so unlike setAuth this constructor does not call notifyUpdate.
     */
    public VizioServiceConfig(String jsonObjectString, String authToken) {
        super(jsonObjectString);
        this.auth = authToken;
    }

    public VizioServiceConfig(JSONObject obj) {
        super(obj);
        // With null as the fallback, a missing auth key leaves the field null instead of an empty
        // string.
        this.auth = obj.optString(AUTH, null);
    }
}
