/*
 * Static access point to one app-wide SharedPreferences store, opened by init and held in the
 * preferences field that every getter and setter reads. initPreferences tries an
 * EncryptedSharedPreferences file first and falls back to SecurePreferences if that throws. Typed
 * get and set helpers sit on top, plus key-specific ones for the recent device, the first-launch
 * flag, restored purchases and favourite channel lists stored as Gson JSON. init must run before
 * any other call, because until then the field is null.
 */
package com.zallevex.remotie.tools;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.connectsdk.core.ChannelInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PreferenceController {

    private static SharedPreferences preferences;

    public static void clearRecentDeviceSharedPreference() {
        // Writes empty strings instead of removing the keys. Afterwards getRecentDeviceId returns
        // an empty string, and getDeviceFriendlyName returns an empty string rather than its
        // defaultName.
        setSharedPreferenceString("RECENT_DEVICE_ID", "");
        setSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", "");
    }

    public static String getDeviceFriendlyName(String defaultName) {
        return PreferenceController.getSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", defaultName);
    }

    public static List<ChannelInfo> getFavouriteChannels(String key) {
        Gson gson = new Gson();
        String json = getSharedPreferences().getString(key, "");
        List<ChannelInfo> obj;
        // An absent key yields the empty default, which produces a new empty mutable list, so
        // callers can add to the result directly.
        if (json == null || json.isEmpty()) {
            obj = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<ChannelInfo>>() {
            }.getType();
            obj = gson.fromJson(json, type);
        }
        return obj;
    }

    public static String getRecentDeviceId() {
        return PreferenceController.getSharedPreferenceString("RECENT_DEVICE_ID", "");
    }

    public static boolean getSharedPreferenceBoolean(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public static float getSharedPreferenceFloat(String key, float defaultValue) {
        return getSharedPreferences().getFloat(key, defaultValue);
    }

    public static int getSharedPreferenceInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    public static long getSharedPreferenceLong(String key, long defaultValue) {
        return getSharedPreferences().getLong(key, defaultValue);
    }

    public static String getSharedPreferenceString(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    public static void init(Application application) {
        initPreferences(application);
    }

    public static void initPreferences(Application application) {
        try {
            // Any exception from building the key or opening the file lands in the catch below, so
            // preferences is assigned on both paths.
            MasterKey.Builder builder = new MasterKey.Builder(application, MasterKey.DEFAULT_MASTER_KEY_ALIAS);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            preferences = EncryptedSharedPreferences.create(
                    application,
                    "Remotie.Preferences",
                    builder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback store for when the encrypted one cannot be opened; callers see the same
            // SharedPreferences interface either way.
            preferences = new SecurePreferences(application, "PREFERENCES_PASSWORD_PLACEHOLDER", "Remotie.Preferences");
        }
    }

    public static boolean isFirstLaunch() {
        // Reads the same app_first_launch key as shouldWelcome with the same default of true, so
        // the two always agree.
        return getSharedPreferenceBoolean("app_first_launch", true);
    }

    public static boolean isPurchasesRestored() {
        return getSharedPreferenceBoolean("is_purchases_restored", false);
    }

    public static void removeFavouriteChannel(String key, ChannelInfo item) {
        List<ChannelInfo> favouriteChannels = getFavouriteChannels(key);
        // List.remove uses ChannelInfo.equals and drops only the first match. If nothing matches,
        // the unchanged list is still written back.
        favouriteChannels.remove(item);
        String json = new Gson().toJson(favouriteChannels);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, json);
        editor.apply();
    }

    public static void saveFavouriteChannel(String key, ChannelInfo item) {
        List<ChannelInfo> favouriteChannels = getFavouriteChannels(key);
        // Inserting at index 0 keeps the newest favourite first. There is no duplicate check, so
        // saving the same channel twice stores it twice.
        favouriteChannels.add(0, item);
        String json = new Gson().toJson(favouriteChannels);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, json);
        editor.apply();
    }

    public static void setPurchasesRestored(boolean restored) {
        setSharedPreferenceBoolean("is_purchases_restored", restored);
    }

    public static void setSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceFloat(String key, float value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceLong(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceString(String key, String value) {
        // Returns silently before init, so clearRecentDeviceSharedPreference does nothing at that
        // point.
        if (getSharedPreferences() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setShouldWelcome(boolean finished) {
        // Writes the given value to app_first_launch, so setShouldWelcome(false) makes both
        // isFirstLaunch and shouldWelcome return false from then on.
        setSharedPreferenceBoolean("app_first_launch", finished);
    }

    public static boolean shouldWelcome() {
        return getSharedPreferenceBoolean("app_first_launch", true);
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceController.preferences;
    }
}
