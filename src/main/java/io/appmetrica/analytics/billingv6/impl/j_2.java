/*
 * Runs a purchase query through the billing client held in a.b, using product type a.a, with b as
 * the result listener. If the client is not ready, it passes a and b to a new i task on a.c's
 * worker executor instead.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.QueryPurchasesParams;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

public final class j_2 extends SafeRunnable
{

    public final k a;
    public final r b;

    public j_2(k query, r listener)
    {
        a = query;
        b = listener;
    }

    @Override
    public final void runSafety()
    {
        // Query when the client is ready, otherwise retry on the worker executor
        if(a.b.isReady())
        {
            a.b.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(a.a).build(), b);
        } else
        {
            a.c.getWorkerExecutor().execute(new i(a, b));
        }
    }
}
