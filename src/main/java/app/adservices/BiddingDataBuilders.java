/*
 * Offers a static factory that returns a new, empty TrustedBiddingData builder.
 */
package app.adservices;

import android.adservices.customaudience.TrustedBiddingData;

public abstract class BiddingDataBuilders {

    public static TrustedBiddingData.Builder newBuilder() {
        return new TrustedBiddingData.Builder();
    }
}
