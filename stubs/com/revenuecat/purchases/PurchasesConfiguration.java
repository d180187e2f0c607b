// Stand-in for the RevenueCat SDK (not served by any registry); see Purchases.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    private final Context context;
    private final String apiKey;

    private PurchasesConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static class Builder {

        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context.getApplicationContext(), apiKey);
        }
    }
}
