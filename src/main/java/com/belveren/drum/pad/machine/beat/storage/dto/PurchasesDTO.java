package com.belveren.drum.pad.machine.beat.storage.dto;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.android.billingclient.api.Purchase;

/**
 * Row of the purchases table: a purchase as the store reported it (JSON and signature), kept until
 * the server has confirmed it (processed).
 */
@Entity(tableName = "purchases")
public class PurchasesDTO {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "order_id")
    private String id = "";
    @ColumnInfo(name = "order_data")
    private String jsonData;
    @ColumnInfo(name = "order_signature")
    private String signature;
    private boolean processed;

    public static PurchasesDTO fromPurchase(Purchase purchase) {
        PurchasesDTO dto = new PurchasesDTO();
        dto.setId(purchase.getOrderId());
        dto.setJsonData(purchase.getOriginalJson());
        dto.setSignature(purchase.getSignature());
        dto.setProcessed(false);
        return dto;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
