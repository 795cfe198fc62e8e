// Stand-in for Play Billing (com.android.billingclient, not served here): only what the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    volatile boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    /**
     * Always PURCHASED here; the library can also report pending purchases.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
