/*
 * Static wrappers that log named analytics events through a FirebaseAnalytics instance the caller
 * passes in. Each send method fixes one event name, and two of them also build a Bundle holding a
 * string value. All of them route through saveLogEvent, which does nothing when the instance is
 * null, so callers can pass an instance that may not exist yet.
 */
package com.zallevex.remotie.tools;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventsHelper {

    /**
     * Every event here goes through this call. A null analytics object drops the event silently,
     * and params may be null for events without extra data.
     */
    public static void saveLogEvent(@Nullable FirebaseAnalytics firebaseAnalytics, String eventID, @Nullable Bundle params) {
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent(eventID, params);
    }

    /**
     *
     * Events about Ads
     *
     */

    public static void sendAdsClickEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "ADS_USER_CLICK";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendAdsDismissEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "ADS_USER_DISMISS";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendAdsShowFailedEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "ADS_SHOW_FAILED";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * Logs ADS_FAIL_LOAD, which is distinct from the ADS_SHOW_FAILED event sent by
     * sendAdsShowFailedEvent, so load failures and show failures are counted apart.
     */
    public static void sendAdsShowFailedToLoadEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "ADS_FAIL_LOAD";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendAdsShowSuccessEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        // Logs ADS_TRY_PRESENT, so analytics queries for this call must use that string; no event
        // containing SUCCESS is sent anywhere here.
        String event = "ADS_TRY_PRESENT";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * Button-press events share the BUTTON_PRESSED_ prefix and carry no parameters.
     */
    public static void sendPressLikeButtonEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "BUTTON_PRESSED_LIKE";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendPressRateButtonEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "BUTTON_PRESSED_RATE_APP";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendPressSendFeedbackButtonEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "BUTTON_PRESSED_SEND_FEEDBACK";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * Screen events use the PAGE_VIEW_ prefix, and the other PAGE_VIEW_ senders below follow the
     * same pattern.
     */
    public static void sendFeedbackScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_FEEDBACK";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * The premium methods log the popup, its close and store clicks, and a purchase under PREMIUM_
     * names. sendStoreScreenEvent, which sits between them, uses the PAGE_VIEW_ prefix instead.
     */
    public static void sendPremiumRequiredPopupEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PREMIUM_REQUIRED_POPUP";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendPremiumPopupCloseEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PREMIUM_POPUP_CLOSE_CLICK";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendPremiumPopupStoreClickEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PREMIUM_POPUP_STORE_CLICK";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendStoreScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_STORE";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendPremiumPurchaseEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PREMIUM_PURCHASE";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * The four rate methods cover the rating prompt being shown, accepted, declined or put off,
     * each as a RATE_ event without parameters.
     */
    public static void sendRateDisplayAlertEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "RATE_DISPLAY_ALERT";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendRateAcceptToRateEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "RATE_ACCEPT_TO_RATE";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendRateDeclineToRateEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "RATE_DECLINE_TO_RATE";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendRateDidRemindLaterEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "RATE_DID_REMIND_LATER";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendKeyboardShowEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "SHOW_KEYBOARD_INTERACTION";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendInteractionScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_INTERACTION";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendSettingsScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_SETTIGS";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * The Bundle key equals the event name. A call with name set to a model string logs
     * TV_MODEL_NAME with one parameter, TV_MODEL_NAME, holding that string; a null name is stored
     * as a null string value.
     */
    public static void sendTVModelEvent(@Nullable FirebaseAnalytics firebaseAnalytics, String name) {
        String event = "TV_MODEL_NAME";
        Bundle params = new Bundle();
        params.putString(event, name);
        saveLogEvent(firebaseAnalytics, event, params);
    }

    public static void sendWidgetOpenChannelEvent(@Nullable FirebaseAnalytics firebaseAnalytics, String channelId) {
        String event = "WIDGET_OPEN_CHANNEL";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendApplicationsScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_APPLICATIONS";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendChannelsScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_CHANNELS";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendDiscoveryDeviceScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_DEVICE_SEARCH";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    public static void sendRemoteControlScreenEvent(@Nullable FirebaseAnalytics firebaseAnalytics) {
        String event = "PAGE_VIEW_REMOTE_CONTAINER";
        saveLogEvent(firebaseAnalytics, event, null);
    }

    /**
     * Unlike sendTVModelEvent, the parameter key REMOTE_SIGNAL_NAME differs from the event name
     * REMOTE_SIGNAL_SEND. One event name therefore groups all signals, and the parameter tells
     * them apart.
     */
    public static void sendRemoteSignalSendEvent(@Nullable FirebaseAnalytics firebaseAnalytics, String name) {
        String event = "REMOTE_SIGNAL_SEND";
        Bundle params = new Bundle();
        params.putString("REMOTE_SIGNAL_NAME", name);
        saveLogEvent(firebaseAnalytics, event, params);
    }

}
