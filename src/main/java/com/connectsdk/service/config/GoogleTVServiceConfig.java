/*
 * Stores one byte array, the secret, with the ServiceConfig fields. toJSONObject saves it as hex
 * under secretKey, and the JSONObject constructor decodes that hex back into bytes.
 */
package com.connectsdk.service.config;

import com.connectsdk.etc.helper.BytesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTVServiceConfig extends ServiceConfig {
    private static final String KEY_SECRET = "secretKey";
    private byte[] secret;

    public byte[] getSecret() {
        return secret;
    }

    /**
     * The array is kept as passed, not copied, and notifyUpdate runs after every assignment,
     * including null.
     */
    public void setSecret(byte[] secret) {
        this.secret = secret;
        notifyUpdate();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_SECRET, BytesUtil.toHexString(secret));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public GoogleTVServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }

    public GoogleTVServiceConfig(JSONObject obj) {
        super(obj);
        this.secret = BytesUtil.hexStringToByteArray(obj.optString(KEY_SECRET));
    }

}
