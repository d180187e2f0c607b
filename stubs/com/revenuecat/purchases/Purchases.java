// Stand-in for the RevenueCat SDK's Purchases (not served by any registry). It is a billing
// stand-in that never reaches a store: the user is always unpaid, with no active entitlement; the
// store offers nothing, and a purchase fails as not available. Callbacks are posted to the main
// thread, as the SDK does.
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.HashMap;

public class Purchases {

    private static Purchases sharedInstance;
    private static LogLevel logLevel = LogLevel.INFO;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Purchases() {
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    /**
     * Throws until configure has run, as the SDK does.
     */
    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases has not been configured");
        }
        return sharedInstance;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    private CustomerInfo unpaidCustomer() {
        return new CustomerInfo(new EntitlementInfos(new HashMap<>()));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        mainHandler.post(() -> callback.onReceived(unpaidCustomer()));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        mainHandler.post(() -> callback.onReceived(new Offerings(null)));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        if (logLevel == LogLevel.DEBUG) {
            Log.d("Purchases", "purchase " + params.getPackage().getIdentifier() + ": billing not available");
        }
        mainHandler.post(() -> callback.onError(new PurchasesError("The store is not available"), false));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        mainHandler.post(() -> callback.onReceived(unpaidCustomer()));
    }
}
