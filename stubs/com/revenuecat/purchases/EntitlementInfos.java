// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {

    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    /**
     * Null when the user never had the entitlement.
     */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
