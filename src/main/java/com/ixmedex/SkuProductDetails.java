/*
 * Gives one view of a store product over either Play Billing's ProductDetails or its SkuDetails,
 * with the choice fixed at construction. Each getter reads only the object for that mode and
 * returns an empty string when it is null, even if the other object is set.
 */
package com.ixmedex;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

class SkuProductDetails {
    private boolean isProductDetailsModeEnabled;

    public ProductDetails productDetails = null;
    public SkuDetails skuDetails = null;

    public SkuProductDetails(boolean useProductDetails) {
        this.isProductDetailsModeEnabled = useProductDetails;
    }

    public final String getSkuID() {
        String skuID = "";

        // For example, a wrapper built with true whose productDetails is still null returns an
        // empty id even when skuDetails is set.
        if (isProductDetailsModeEnabled) {
            if (productDetails != null) {
                skuID = productDetails.getProductId();
            }
        }
        else {
            if (skuDetails != null) {
                skuID = skuDetails.getSku();
            }
        }

        return skuID;
    }

    public final String getSkuName() {
        String skuName = "";

        if (isProductDetailsModeEnabled) {
            if (productDetails != null) {
                skuName = productDetails.getTitle();
            }
        }
        else {
            if (skuDetails != null) {
                skuName = skuDetails.getTitle();
            }
        }

        return skuName;
    }

    public final String getDescription() {
        String skuDescription = "";

        if (isProductDetailsModeEnabled) {
            if (productDetails != null) {
                skuDescription = productDetails.getDescription();
            }
        }
        else {
            if (skuDetails != null) {
                skuDescription = skuDetails.getDescription();
            }
        }

        return skuDescription;
    }
    
    public final String getPrice() {
        String skuPrice = "";

        if (isProductDetailsModeEnabled) {
            if (productDetails != null) {
                // In product mode, the price is the one-time purchase offer's formatted string, a
                // display value with currency rather than a number.
                skuPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        else {
            if (skuDetails != null) {
                skuPrice = skuDetails.getPrice();
            }
        }

        return skuPrice;
    }
}
