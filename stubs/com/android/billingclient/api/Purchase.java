/*
 * Stand-in for the Play Billing Library and the Play Store behind it: only what the plug-in calls.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    boolean acknowledged;

    /**
     * Built from fields here, while the library's Purchase is parsed from the store's JSON and
     * signature.
     */
    Purchase(String productId, String productType, String purchaseToken, String orderId, int purchaseState) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
