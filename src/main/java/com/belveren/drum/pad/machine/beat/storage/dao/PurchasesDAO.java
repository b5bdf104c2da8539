/*
 * Declares storage operations for purchase records keyed by order id, including a deferred read of
 * the unprocessed ones. It adds an upsert that updates when the insert returns a negative value,
 * returning either that insert result or the updated-row count.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import com.belveren.drum.pad.machine.beat.storage.dto.PurchasesDTO;

import io.reactivex.Maybe;

import java.util.List;

public abstract class PurchasesDAO {

    public abstract long insert(PurchasesDTO dto);

    public abstract int delete(PurchasesDTO... dtos);

    public abstract int update(PurchasesDTO dto);

    public abstract Maybe<List<PurchasesDTO>> getUnprocessedPurchases();

    public abstract PurchasesDTO queryPurchase(String orderId);

    public long upsert(PurchasesDTO dto) {
        long result = insert(dto);
        if (result < 0) {
            result = update(dto);
        }
        return result;
    }
}
