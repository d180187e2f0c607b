// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

public class EntitlementInfo {

    private final String identifier;
    private final boolean isActive;

    EntitlementInfo(String identifier, boolean isActive) {
        this.identifier = identifier;
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
