// Stand-in for Play Billing (com.android.billingclient, not served here): only what the app calls.
// One store stands behind every client, as the Play Store does: the catalogue, as the Play Console
// would list it, which a test or a run fills, and the purchases owned. A billing flow answers unpaid;
// only a test's own call to payNextFlow() makes the next one paid. Listeners answer on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingClient {

    public static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean nextFlowPaid = new AtomicBoolean();

    public static void addProduct(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, priceAmountMicros, priceCurrencyCode));
    }

    public static void payNextFlow() {
        nextFlowPaid.set(true);
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library's client uses it to bind to the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library, this call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Calls back at once with OK and never reports a disconnect, while the library connects to
        // the Play billing service in the background and can disconnect later.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null) found.add(details);
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextFlowPaid.getAndSet(false)) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(params.productDetailsParamsList.get(0).productDetails.getProductId());
            owned.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }
}
