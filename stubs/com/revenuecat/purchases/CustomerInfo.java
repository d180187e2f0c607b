// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

public class CustomerInfo {

    private final EntitlementInfos entitlements;

    CustomerInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
