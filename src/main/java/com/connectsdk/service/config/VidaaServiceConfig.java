/*
 * Holds a username, password and client ID plus an access token and a refresh token. For each
 * token it also keeps a time string, read as whole seconds, and a duration in days. Setters assign
 * and call notifyUpdate; toJSONObject writes all nine values, and the JSONObject constructor reads
 * them back with empty-string and zero defaults. The isEmpty checks look only at the token text,
 * while the isValid checks compare the current time with stored time plus duration, so the time
 * fields must hold parseable integers before isValid is called.
 */
package com.connectsdk.service.config;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VidaaServiceConfig extends ServiceConfig {
    private static final String KEY_USERNAME = "usernameKey";
    private static final String KEY_PASSWORD = "passwordKey";
    private static final String KEY_CLIENT_ID = "clientIDKey";
    private static final String KEY_ACCESS_TOKEN = "accessTokenKey";
    private static final String KEY_ACCESS_TOKEN_TIME = "accessTokenTimeKey";
    private static final String KEY_ACCESS_TOKEN_DURATION_DAY = "accessTokenDurationDayKey";
    private static final String KEY_REFRESH_TOKEN_TIME = "refreshTokenTimeKey";
    private static final String KEY_REFRESH_TOKEN_DURATION_DAY = "refreshTokenDurationDayKey";
    private static final String KEY_REFRESH_TOKEN = "refreshTokenKey";

    private String userName;
    private String password;
    private String clientID;
    private String accessToken;
    private String accessTokenTime;
    private String refreshToken;
    private String refreshTokenTime;
    private Integer accessTokenDurationDay;
    private Integer refreshTokenDurationDay;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        notifyUpdate();
    }

    public Integer getAccessTokenDurationDay() {
        return accessTokenDurationDay;
    }

    public void setAccessTokenDurationDay(Integer accessTokenDurationDay) {
        this.accessTokenDurationDay = accessTokenDurationDay;
        notifyUpdate();
    }

    public String getAccessTokenTime() {
        return accessTokenTime;
    }

    public void setAccessTokenTime(String accessTokenTime) {
        this.accessTokenTime = accessTokenTime;
        notifyUpdate();
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
        notifyUpdate();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        notifyUpdate();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        notifyUpdate();
    }

    public Integer getRefreshTokenDurationDay() {
        return refreshTokenDurationDay;
    }

    public void setRefreshTokenDurationDay(Integer refreshTokenDurationDay) {
        this.refreshTokenDurationDay = refreshTokenDurationDay;
        notifyUpdate();
    }

    public String getRefreshTokenTime() {
        return refreshTokenTime;
    }

    public void setRefreshTokenTime(String refreshTokenTime) {
        this.refreshTokenTime = refreshTokenTime;
        notifyUpdate();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        notifyUpdate();
    }

    /**
     * True for null as well as "", so it covers both a config loaded without a token and one
     * cleared by resetAuth.
     */
    public boolean isEmptyAccessToken() {
        return  (accessToken == null) || (accessToken.isEmpty());
    }

    public boolean isEmptyRefreshToken() {
        return  (refreshToken == null) ||(refreshToken.isEmpty());
    }

    /**
     * Parses accessTokenTime as seconds and adds the duration in days times 86400. With time
     * "1000" and 2 days, the token counts as valid while the current epoch second is at most
     * 173800. An empty or null time string makes Integer.parseInt throw NumberFormatException, and
     * a null duration throws on unboxing.
     */
    public boolean isValidAccessToken() {
        long currentTimeInSecs = (new Date()).getTime()/1000;
        return currentTimeInSecs <= (Integer.parseInt(accessTokenTime) + getAccessTokenDurationDay() * 24 * 60 * 60);
    }

    /**
     * Same check for the refresh token, using refreshTokenTime and refreshTokenDurationDay.
     */
    public boolean isValidRefreshToken() {
        long currentTimeInSecs = (new Date()).getTime()/1000;
        return currentTimeInSecs <= (Integer.parseInt(refreshTokenTime) + getRefreshTokenDurationDay() * 24 * 60 * 60);
    }

    /**
     * Clears tokens, times and credentials through the setters, so notifyUpdate fires once per
     * field, nine times in all. Durations become 0 rather than null, but the times become null, so
     * both isValid methods throw until new times are set.
     */
    public void resetAuth() {
        setAccessToken(null);
        setAccessTokenTime(null);
        setAccessTokenDurationDay(0);
        setRefreshToken(null);
        setRefreshTokenTime(null);
        setRefreshTokenDurationDay(0);

        setUserName(null);
        setClientID(null);
        setPassword(null);
    }

    /**
     * Null strings vanish from the output because org.json removes a key put with null, and the
     * constructor then restores them as "" through its defaults.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put(KEY_ACCESS_TOKEN, accessToken);
            json.put(KEY_ACCESS_TOKEN_TIME, accessTokenTime);
            json.put(KEY_REFRESH_TOKEN_TIME, refreshTokenTime);
            json.put(KEY_REFRESH_TOKEN, refreshToken);
            json.put(KEY_ACCESS_TOKEN_DURATION_DAY, accessTokenDurationDay);
            json.put(KEY_REFRESH_TOKEN_DURATION_DAY, refreshTokenDurationDay);
            json.put(KEY_USERNAME, userName);
            json.put(KEY_PASSWORD, password);
            json.put(KEY_CLIENT_ID, clientID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public VidaaServiceConfig(String jsonObjectString) {
        super(jsonObjectString);
    }

    /**
     * optInt also accepts a numeric string such as "30" and falls back to 0 when the value is
     * missing or not a number.
     */
    public VidaaServiceConfig(JSONObject obj) {
        super(obj);
        this.accessToken = obj.optString(KEY_ACCESS_TOKEN, "");
        this.accessTokenTime = obj.optString(KEY_ACCESS_TOKEN_TIME, "");
        this.refreshToken = obj.optString(KEY_REFRESH_TOKEN, "");
        this.refreshTokenTime = obj.optString(KEY_REFRESH_TOKEN_TIME, "");
        this.accessTokenDurationDay = obj.optInt(KEY_ACCESS_TOKEN_DURATION_DAY, 0);
        this.refreshTokenDurationDay = obj.optInt(KEY_REFRESH_TOKEN_DURATION_DAY, 0);
        this.userName = obj.optString(KEY_USERNAME, "");
        this.password = obj.optString(KEY_PASSWORD, "");
        this.clientID = obj.optString(KEY_CLIENT_ID, "");
    }
}
