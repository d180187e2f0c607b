/*
 * Holds four byte arrays (username, public key, pairing UUID and seed) on top of what
 * ServiceConfig stores, and moves them to and from JSON. Each setter keeps the array it is given
 * and calls notifyUpdate. toJSONObject writes every array as hex through BytesUtil.toHexString,
 * and the JSONObject constructor reads the same four keys back through
 * BytesUtil.hexStringToByteArray, so key names and encoding must stay matched on both sides.
 */
package com.connectsdk.service.config;

import com.connectsdk.etc.helper.BytesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AirPlayCompanionServiceConfig extends ServiceConfig {
    private static final String KEY_USER_NAME = "usernameKey";
    private static final String KEY_PUBLIC_KEY = "publicKey";
    private static final String KEY_PAIRING_UUID = "pairingUUIDKey";
    private static final String KEY_SEED = "seedKey";

    /**
     * Getters hand out these stored arrays themselves, so writing into a returned array changes
     * this config without going through a setter or notifyUpdate.
     */
    private byte[] username;
    private byte[] publicKey;
    private byte[] pairingUUID;
    private byte[] seed;

    public byte[] getPairingUUID() {
        return pairingUUID;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSeed() {
        return seed;
    }

    public byte[] getUsername() {
        return username;
    }

    public void setPairingUUID(byte[] pairingUUID) {
        this.pairingUUID = pairingUUID;
        notifyUpdate();
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        notifyUpdate();
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
        notifyUpdate();
    }

    public void setUsername(byte[] username) {
        this.username = username;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_USER_NAME, BytesUtil.toHexString(username));
            json.put(KEY_PUBLIC_KEY, BytesUtil.toHexString(publicKey));
            json.put(KEY_PAIRING_UUID, BytesUtil.toHexString(pairingUUID));
            json.put(KEY_SEED, BytesUtil.toHexString(seed));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Passes the string to the parent only; none of the four byte fields is read here.
     */
    public AirPlayCompanionServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }

    public AirPlayCompanionServiceConfig(JSONObject obj) {
        super(obj);
        // optString yields an empty string for a missing key, and that empty string is what
        // reaches hexStringToByteArray.
        this.username =BytesUtil.hexStringToByteArray(obj.optString(KEY_USER_NAME)) ;
        this.publicKey = BytesUtil.hexStringToByteArray(obj.optString(KEY_PUBLIC_KEY)) ;
        this.pairingUUID = BytesUtil.hexStringToByteArray(obj.optString(KEY_PAIRING_UUID)) ;
        this.seed = BytesUtil.hexStringToByteArray(obj.optString(KEY_SEED));
    }
}
