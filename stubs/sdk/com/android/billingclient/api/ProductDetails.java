// Stand-in for Play Billing (com.android.billingclient, not served here): only what the app calls.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Always returns an offer here; the library gives null for products that have none, such as
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
