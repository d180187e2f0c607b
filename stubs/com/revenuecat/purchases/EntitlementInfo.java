// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

public class EntitlementInfo {

    private final boolean isActive;

    EntitlementInfo(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
