// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

public class Offerings {

    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    /**
     * Null when the store has no current offering.
     */
    public Offering getCurrent() {
        return current;
    }
}
