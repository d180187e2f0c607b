/*
 * Keeps four strings (session key, session ID, pairing key and token) alongside the ServiceConfig
 * fields and round-trips them through JSON. Every setter assigns the value and then calls
 * notifyUpdate. toJSONObject adds the four keys to the parent's object, and the JSONObject
 * constructor reads them back with optString.
 */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungServiceConfig extends ServiceConfig {

    private static final String KEY_SESSION_KEY = "sessionKey";
    private static final String KEY_SESSION_ID = "sessionID";
    private static final String KEY_PAIRING_KEY = "pairingKey";
    private static final String KEY_TOKEN_KEY = "tokenKey";
    private String sessionKey;
    private String sessionID;
    private String pairingKey;
    private String token;

    /**
     * Hands the string to the parent only; this constructor does not read the four Samsung fields.
     */
    public SamsungServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }

    public String getPairingKey() {
        return pairingKey;
    }

    public void setPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
        notifyUpdate();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
        notifyUpdate();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        notifyUpdate();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        notifyUpdate();
    }

    /**
     * A JSONException while adding the keys is printed, and the partly filled object is still
     * returned; null fields are dropped by org.json put, so they come back as empty strings.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_SESSION_KEY, sessionKey);
            json.put(KEY_SESSION_ID, sessionID);
            json.put(KEY_PAIRING_KEY, pairingKey);
            json.put(KEY_TOKEN_KEY, token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public SamsungServiceConfig(JSONObject obj) {
        super(obj);
        this.sessionKey = obj.optString(KEY_SESSION_KEY);
        this.sessionID = obj.optString(KEY_SESSION_ID);
        this.pairingKey = obj.optString(KEY_PAIRING_KEY);
        this.token = obj.optString(KEY_TOKEN_KEY);
    }
}
