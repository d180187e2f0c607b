// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases.models;

/**
 * The stand-in completes no purchase, so no transaction is ever made.
 */
public class StoreTransaction {

    private StoreTransaction() {
    }
}
