/*
 * Keeps a single auth token string next to the ServiceConfig fields. toJSONObject writes it under
 * authToken, and the only constructor, which takes a JSONObject, reads it back.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AirPlayStreamingServiceConfig extends ServiceConfig {
    public static final String KEY_AUTH_TOKEN = "authToken";
    /**
     * Package-private, so code in this package can assign it directly and skip the notifyUpdate
     * that setAuthToken performs.
     */
    String authToken;

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_AUTH_TOKEN, authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public AirPlayStreamingServiceConfig(JSONObject obj) {
        super(obj);
        this.authToken = obj.optString(KEY_AUTH_TOKEN);
    }

    public String getAuthToken() {
        return authToken;
    }
}
