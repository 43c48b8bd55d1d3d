// Stand-in for Google Play Billing's Purchase: one purchase of one product.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    /**
     * Only two states exist here, and the library also has an unspecified state.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    boolean acknowledged = false;
    boolean pending = false;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(productId);
        return skus;
    }

    public int getPurchaseState() {
        return pending ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", " + purchaseToken + "}";
    }
}
