/*
 * Stores the premium boolean in an encrypted preferences file, with keys encrypted by AES256-SIV
 * and values by AES256-GCM under the default master key. If building the encrypted store throws,
 * the constructor falls back to the activity's own private preferences. Later reads and writes
 * then use whichever store this run set up.
 */
package com.zallevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class Preferences {
    private static final String PREF_FILE = "k9-billing-pref";
    private static final String IS_PREMIUM = "IS_PREMIUM";

    SharedPreferences preferences;

    public Preferences(final Activity context) {
        try {

            MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(
                MasterKey.KeyScheme.AES256_GCM).build();

            preferences = EncryptedSharedPreferences.create(
                context,
                PREF_FILE,
                masterKeyAlias,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (final Exception e) {
            e.printStackTrace();
            preferences = context.getPreferences(Context.MODE_PRIVATE);
        }
    }

    public boolean getPremiumFromPreferences() {
        return getSharedPreferenceBoolean(IS_PREMIUM, false);
    }

    public boolean getSharedPreferenceBoolean(String key, boolean customDefaultValue) {
        return preferences.getBoolean(key, customDefaultValue);
    }

    public void savePremiumToPreferences(final boolean isPremium) {
        setSharedPreferenceBoolean(IS_PREMIUM, isPremium);
    }

    public void setSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // apply makes the new value readable in memory at once and writes it to disk
        // asynchronously.
        editor.apply();
    }
}
