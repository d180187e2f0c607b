/*
 * Wraps the Purchases library in a process-wide billing helper that tracks one premium flag.
 * Construction configures the library, loads the last saved flag from Preferences and starts
 * fetching the current offering's packages into listOfProducts. The price lookups and makePurchase
 * search that list, so they find nothing until the fetch callback has run. checkUserPremium,
 * makePurchase and restorePurchases read the "premium" entitlement from the returned customer info
 * and set the flag through setPremium; makePurchase only ever sets it to true. One product
 * listener and one premium listener are held at a time, and registering a new one replaces the
 * old.
 */
package com.zallevex.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.List;

public class K9Billing {

    public interface PremiumStatusListener {

        void onPremiumGranted();
    }

    public interface ProductUpdateListener {

        void onProductUpdated();
    }

    public interface UserPremiumSingleCallback {
        // error variable, if there is an error, that means the status of isPremium may or may not be accurate
        void isUserPremium(boolean isUserPremium, boolean error);
    }

    /**
     * Shared instance created by the first init call; getInstance returns null until then.
     */
    private static K9Billing instance;

    private final Preferences preferences;
    private boolean isPremium;

    public static final String PREMIUM_ENTITLEMENTS = "premium";
    private List<Package> listOfProducts = new ArrayList<>();
    private ProductUpdateListener productUpdateListener;
    private PremiumStatusListener premiumStatusListener;

    /**
     * Reading the saved flag first lets isPremiumPurchased answer before any reply arrives.
     * Purchases.configure must come before getProducts, because getProducts goes through
     * Purchases.getSharedInstance().
     */
    public K9Billing(final Activity activity, final String revenueCatApiKey) {
        preferences = new Preferences(activity);
        isPremium = preferences.getPremiumFromPreferences();
        Purchases.configure(new PurchasesConfiguration.Builder(activity, revenueCatApiKey).build());
        getProducts();
    }


    /**
     * Only the first call's activity and key are used; later calls return the existing instance
     * and ignore their arguments.
     */
    public static K9Billing init(final Activity activity, final String revenueCatApiKey) {
        if (instance == null) {
            instance = new K9Billing(activity, revenueCatApiKey);
        }
        return instance;
    }

    /**
     * The only place the premium state changes, so the in-memory flag and the stored flag stay
     * equal.
     */
    private void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
        preferences.savePremiumToPreferences(isPremium);
    }

    /**
     * Passing false leaves the current log level as it is; it does not turn debug logging off.
     */
    public void setDebugLogs(final boolean isDebug) {
        if (isDebug) {
            Purchases.setLogLevel(LogLevel.DEBUG);
        }
    }

    public static K9Billing getInstance() {
        return instance;
    }

    public void addOnProductUpdateListener(final ProductUpdateListener productUpdateListener) {
        this.productUpdateListener = productUpdateListener;
    }

    public void checkUserPremium() {

        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // A missing or inactive entitlement counts as not premium and clears the saved
                // flag, while an error reply leaves both flags unchanged.
                EntitlementInfo entitlement = customerInfo.getEntitlements().get(PREMIUM_ENTITLEMENTS);
                if (entitlement != null && entitlement.isActive()) {
                    setPremium(true);
                    if (premiumStatusListener != null) // notify if there is a listener
                        premiumStatusListener.onPremiumGranted();
                } else {
                    setPremium(false);
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
            }
        });
    }

    public boolean isPremiumPurchased() {
        return this.isPremium;
    }

    public void registerPremiumListener(final PremiumStatusListener premiumStatusListener) {
        this.premiumStatusListener = premiumStatusListener;
    }

    public void removeProductUpdateListener() {
        this.productUpdateListener = null;
    }

    public void unregisterPremiumListener() {
        this.premiumStatusListener = null;
    }

    /**
     * prodId is compared with the package identifier and must not be null. Returns def when no
     * package matches, which includes the time before offerings load, and also when the formatted
     * price is empty.
     */
    public String getPrettyPrice(final String prodId, final String def) { // prod id
        for (Package pack : listOfProducts) {
            if (prodId.equals(pack.getIdentifier())) {
                return pack.getProduct().getPrice().getFormatted().isEmpty()
                    ? def
                    : pack.getProduct().getPrice().getFormatted();
            }
        }
        return def;
    }

    /**
     * The price is in micros, one million per currency unit, so 1.99 comes back as 1990000.
     * Returns null when no package has this identifier.
     */
    public Long getPriceMicros(final String productId) {
        for (Package pack : listOfProducts) {
            if (productId.equals(pack.getIdentifier())) {
                return pack.getProduct().getPrice().getAmountMicros();
            }
        }
        return null;
    }

    public void getProducts() {

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings all) {
                // Only the current offering is used. Each successful fetch replaces the list
                // rather than merging into it, and when there is no current offering the old list
                // stays and the listener is not called.
                Offering current = all.getCurrent();
                if (current != null) {
                    listOfProducts = current.getAvailablePackages();
                    if (productUpdateListener != null) { // notify if there is a listener
                        productUpdateListener.onProductUpdated();
                    }
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {

            }
        });
    }

    /**
     * A null productId just finds no match here, since equals is called on the package identifier.
     */
    private Package findPackageById(final String productId) {
        // filter out the Package I want to buy here
        for (Package pack : listOfProducts) {
            if (pack.getIdentifier().equals(productId)) {
                return pack;
            }
        }
        return null;
    }

    public void makePurchase(final Activity activity, final String productId, final UserPremiumSingleCallback premiumCallback) {
        Package toBuy = findPackageById(productId);

        // An unknown id, or a list that has not loaded yet, ends the call without calling
        // premiumCallback.
        if (toBuy == null) {
            return;
        }

        Purchases.getSharedInstance().purchase(
            new PurchaseParams.Builder(activity, toBuy).build(),
            new PurchaseCallback() {
                @Override
                public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {

                    // premiumCallback hears only about a completed purchase that leaves the
                    // entitlement active. Any other completion, and any error, reports nothing to
                    // it.
                    EntitlementInfo orDefault = customerInfo.getEntitlements().get(PREMIUM_ENTITLEMENTS);

                    if (orDefault != null && orDefault.isActive()) {

                        setPremium(true);

                        if (premiumStatusListener != null) {
                            premiumStatusListener.onPremiumGranted();
                        }

                        if (premiumCallback != null) {
                            premiumCallback.isUserPremium(true, false);
                        }
                    }
                }

                @Override
                public void onError(@NonNull PurchasesError error, boolean userCancelled) {

                }
            }
        );
    }

    public void restorePurchases(final UserPremiumSingleCallback premiumCallback) {

        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                // (false, true) tells the caller the false may not be accurate; the stored flag is
                // left as it was.
                if (premiumCallback != null) {
                    premiumCallback.isUserPremium(false, true);
                }
            }

            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                EntitlementInfo orDefault = customerInfo.getEntitlements().get(PREMIUM_ENTITLEMENTS);
                // Here the premium listener is notified before the flag is saved, whereas
                // checkUserPremium and makePurchase save first.
                if (orDefault != null && orDefault.isActive()) {
                    // Grant entitlement to the user.
                    if (premiumStatusListener != null) {
                        premiumStatusListener.onPremiumGranted();
                    }
                    setPremium(true);
                    if (premiumCallback != null) {
                        premiumCallback.isUserPremium(true, false);
                    }
                } else {
                    // A successful restore without an active entitlement clears the flag and
                    // reports (false, false).
                    setPremium(false);
                    if (premiumCallback != null) {
                        premiumCallback.isUserPremium(false, false);
                    }
                }
            }
        });

    }
}
