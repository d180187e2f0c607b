// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {

    private final Package packageToPurchase;

    private PurchaseParams(Package packageToPurchase) {
        this.packageToPurchase = packageToPurchase;
    }

    public Package getPackage() {
        return packageToPurchase;
    }

    public static class Builder {

        private final Package packageToPurchase;

        /**
         * Ignores the activity, unlike RevenueCat, which keeps it to show the store's purchase
         * screen.
         */
        public Builder(Activity activity, Package packageToPurchase) {
            this.packageToPurchase = packageToPurchase;
        }

        public PurchaseParams build() {
            return new PurchaseParams(packageToPurchase);
        }
    }
}
