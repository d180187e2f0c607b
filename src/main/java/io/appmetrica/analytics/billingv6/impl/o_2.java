/*
 * Runs a product-details query through the billing client held in a.b. The query contains one
 * product entry for each id in b, each tagged with product type a.d, and c receives the result. If
 * the client is not ready, it passes a and c to a new n task on a.c's worker executor instead.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class o_2 extends SafeRunnable
{

    public final p a;
    public final List b;
    public final k c;

    public o_2(p query, List productIds, k listener)
    {
        a = query;
        b = productIds;
        c = listener;
    }

    @Override
    public final void runSafety()
    {
        // Query when the client is ready, otherwise retry on the worker executor
        if(a.b.isReady())
        {
            BillingClient billingClient = a.b;
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            Iterable iterable = b;
            // Sizes the list to b's size when b is a Collection, or to 10 otherwise; for example,
            // three ids give capacity 3.
            ArrayList<QueryProductDetailsParams.Product> arraylist = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            // Each element of b must be a String, or the cast throws ClassCastException.
            for(Object productId : iterable)
                arraylist.add(QueryProductDetailsParams.Product.newBuilder().setProductId((String) productId).setProductType(a.d).build());

            billingClient.queryProductDetailsAsync(builder.setProductList(arraylist).build(), c);
        } else
        {
            a.c.getWorkerExecutor().execute(new n(a, c));
        }
    }
}
