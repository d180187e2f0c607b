/*
 * Gathers the app's shared constants: preference and remote-config key strings, timing values,
 * purchase product identifiers, feedback and legal links, and an enum that pairs each listed TV
 * app with two ids. Only two values are derived from other constants; everything else is a
 * literal, so a key changed here changes for every reader at once. Many keys come in PROD and
 * DEBUG pairs that carry the same meaning under separate names.
 */
package com.zallevex.remotie;

public class Constants {

    public static final String RECENT_DEVICE_ID = "RECENT_DEVICE_ID";
    public static final String RECENT_DEVICE_FRIENDLY_NAME = "RECENT_DEVICE_FRIENDLY_NAME";
    /**
     * Kept as a long in milliseconds, so 800 means the dialog stays just under one second.
     */
    public static final long DIALOG_HIDE_DELAY = 800; /* in milliseconds */
    public static final int MILLISECONDS_IN_SECOND = 1000;

    public static final String APPLE_APPLICATION_ID = "com.example.appletv";
    public static final String CHROMECAST_APPLICATION_ID = "com.example.chromecast";
    public static final String FIRETV_APPLICATION_ID = "com.example.firetv";
    public static final String ROKIE_APPLICATION_ID = "com.example.rokie";

    public static final String FEEDBACK_EMAIL = "support@company.example";
    /**
     * One-element array wrapping FEEDBACK_EMAIL for APIs that take a list of recipients; editing
     * FEEDBACK_EMAIL updates both.
     */
    public static final String[] FEEDBACK_EMAILS = new String[]{FEEDBACK_EMAIL};

    public static final String MAIN_URL = "https://company.example/";
    public static final String PRIVACY_URL = "https://company.example/privacy/";
    public static final String TERMS_URL = "https://company.example/terms";
    /**
     * Ends in id= and is incomplete on its own: an application id must be appended to form a store
     * link.
     */
    public static final String PLAY_STORE_URL = "market://details?id=";
    public static final String FACEBOOK_URL = "https://www.facebook.com/exampleapp/";
    /**
     * Built by concatenation, so it always embeds the exact web page URL defined above.
     */
    public static final String FACEBOOK_DEEP_LINK = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
    /**
     * Derivation of the value: 12 h × 60 min × 60 s × 1000 ms = 43200000 ms.
     */
    public static final long REMOTE_CONFIG_CACHE_PERIOD = 43200000L;    // 12 hours

    public static final String APP_METADATA_API_HOST = "app_metadata_api_host";
    public static final String APP_FIRST_LAUNCH = "app_first_launch";

    public static final String PROD_RATE_ENABLE = "prod_rate_enable";
    public static final String DEBUG_RATE_ENABLE = "debug_rate_enable";

    public static final String PREF_FILE = "Remotie.Preferences";
    public static final String IS_PREMIUM = "IS_PREMIUM";
    public static final String PREMIUM_EVENT_REQUIRED = "premium_event_required";
    public static final String IS_PURCHASES_RESTORED = "is_purchases_restored";

    public static final String PROD_RATE_USES_UNTIL_PROMPT = "prod_rate_uses_until_prompt";
    public static final String PROD_RATE_DAYS_UNTIL_PROMPT = "prod_rate_days_until_prompt";
    public static final String DEBUG_RATE_USES_UNTIL_PROMPT = "debug_rate_uses_until_prompt";
    public static final String DEBUG_RATE_DAYS_UNTIL_PROMPT = "debug_rate_days_until_prompt";

    public static final String ADS_SHOW_LAST_TIME = "ads_show_last_time";
    public static final String PROD_AD_ENABLE_KEY = "prod_ad_enable";
    public static final String DEBUG_AD_ENABLE_KEY = "debug_ad_enable";
    public static final String PROD_AD_FIRST_INTERVAL_KEY = "prod_ad_first_interval";
    public static final String PROD_AD_SECOND_INTERVAL_KEY = "prod_ad_second_interval";
    public static final String DEBUG_AD_FIRST_INTERVAL_KEY = "debug_ad_first_interval";
    public static final String DEBUG_AD_SECOND_INTERVAL_KEY = "debug_ad_second_interval";

    public static final String USER_ID = "USER_ID";
    public static final String TOUCH_PAD_SENSITIVITY = "TOUCH_PAD_SENSITIVITY";
    /**
     * Sensitivity bounds are floats, with the default of 2 above the minimum of 1.
     */
    public static final float TOUCH_PAD_SENSITIVITY_MIN = 1f;
    public static final float TOUCH_PAD_SENSITIVITY_DEFAULT = 2f;
    public static final float SENS_SEEK_BAR_MULTIPLIER = 10f;

    public static final String BASE_URL = "https://functions.example/widgets/api/apps/";

    /**
     * 10 * 1000 gives 10000 ms, which is ten seconds; declared as int, unlike the long
     * DIALOG_HIDE_DELAY.
     */
    public static final int RECONNECT_TIMEOUT_MILLISECONDS = 10 * 1000;
    public static final String PROD_TV_VALIDATE_MODEL_LIST = "prod_tv_validate_model_list";
    public static final String DEBUG_TV_VALIDATE_MODEL_LIST = "debug_tv_validate_model_list";

    public static final String BILLING_PRO_SKU = "com.example.remotie.pro";
    public static final String SUBS_WEEKLY = "com.example.remotie.subs.weekly";
    public static final String SUBS_MONTHLY = "com.example.remotie.subs.monthly";
    public static final String SUBS_YEARLY = "com.example.remotie.subs.year";
    public static final String INAPP_LIFETIME = "com.example.remotie.inapp.lifetime";
    public static final String DISCOVER_SCREEN_FIRST_TIME = "discover_screen_first_time";
    public static final String FLAVOR_PROD = "PROD";
    public static final String FLAVOR_DEV = "DEV";

    public static final String POWER_OFF = "power_off";

    /**
     * Each entry carries two application ids, one for models below 2020 and one for later ones, as
     * the field names read. Four entries repeat the same id in both fields, while two entries give
     * different ids.
     */
    public enum AppNames {
        APP_NETFLIX("11101200001", "3201907018807"),
        APP_APPLE_TV("3201807016597", "3201807016597"),
        APP_YOUTUBE("111299001912", "111299001912"),
        APP_SPOTIFY("3201606009684", "3201606009684"),
        APP_AMAZON("3201512006785", "3201910019365"),
        APP_DISNEY("3201901017640", "3201901017640");

        /**
         * Set only by the enum constructor in this code.
         */
        public String appIdBelow2020, appIdAbove2020;

        AppNames(String appIdBelow2020, String appIdAbove2020) {
            this.appIdBelow2020 = appIdBelow2020;
            this.appIdAbove2020 = appIdAbove2020;
        }
    }
}
