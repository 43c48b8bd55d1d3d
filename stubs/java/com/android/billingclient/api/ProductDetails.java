// Stand-in for Google Play Billing's ProductDetails: one product of the store's listing.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        // Offer details are never null here, even when the listing names no price, whereas the
        // library gives null for products without a one-time offer.
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
