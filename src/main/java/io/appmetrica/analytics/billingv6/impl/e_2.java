/*
 * Caches billing info in memory, keyed by product id, and loads it once from a BillingInfoStorage
 * together with the first-in-app-check flag. get reads only from the map. update merges records
 * into the map, and markFirstInappCheckOccurred sets the flag. Both of them save the whole value
 * list and the flag back to storage. The methods are marked for a worker thread, and nothing here
 * is synchronized.
 */
package io.appmetrica.analytics.billingv6.impl;

import androidx.annotation.WorkerThread;

import io.appmetrica.analytics.billinginterface.internal.BillingInfo;
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoManager;
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoStorage;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Keeps billing info by product id and writes every change through to the storage
public final class e_2
    implements BillingInfoManager
{

    public final BillingInfoStorage a;
    /**
     * Loaded from storage; nothing here sets it back to false.
     */
    public boolean b;
    /**
     * Insertion order is kept, so each saved list follows the order in which product ids first
     * appeared.
     */
    public final LinkedHashMap c;

    public e_2(@NotNull BillingInfoStorage billingInfoStorage)
    {
        a = billingInfoStorage;
        b = billingInfoStorage.isFirstInappCheckOccurred();
        Iterable iterable = billingInfoStorage.getBillingInfo();
        LinkedHashMap map = new LinkedHashMap();
        for(Object obj : iterable)
            map.put(((BillingInfo) obj).productId, obj);

        c = map;
    }

    @Override
    @WorkerThread
    @Nullable
    public final BillingInfo get(@NotNull String productId)
    {
        return (BillingInfo) c.get(productId);
    }

    @Override
    @WorkerThread
    public final void markFirstInappCheckOccurred()
    {
        // Saves only on the change from false to true; any later call does nothing.
        if(!b)
        {
            b = true;
            a.saveInfo(CollectionsKt.toList(c.values()), b);
        }
    }

    @Override
    @WorkerThread
    public final void update(@NotNull Map<String, ? extends BillingInfo> history)
    {
        // Keys come from each record's own productId, not from the history map's keys. Ids that
        // are not in history stay unchanged.
        for(BillingInfo info : history.values())
            c.put(info.productId, info);

        a.saveInfo(CollectionsKt.toList(c.values()), b);
    }

    @Override
    @WorkerThread
    public final boolean isFirstInappCheckOccurred()
    {
        return b;
    }


}
