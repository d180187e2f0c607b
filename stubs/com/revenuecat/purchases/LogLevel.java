// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

public enum LogLevel {
    DEBUG, INFO
}
