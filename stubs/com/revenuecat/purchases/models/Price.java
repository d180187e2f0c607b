// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases.models;

public class Price {

    private final String formatted;
    private final long amountMicros;

    Price(String formatted, long amountMicros) {
        this.formatted = formatted;
        this.amountMicros = amountMicros;
    }

    public String getFormatted() {
        return formatted;
    }

    /**
     * Millionths of the currency unit.
     */
    public long getAmountMicros() {
        return amountMicros;
    }
}
