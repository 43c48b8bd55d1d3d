// Stand-in for Google Play Billing's BillingClient: the Play Store's billing service can't be had
// here. The store's listing is store-listing.properties beside this file. It answers unpaid: a
// billing flow ends cancelled and nothing is owned, unless a test's own call (the ...ForTesting
// members, which nothing else calls) says otherwise. Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    private static final String LOG_TAG = "BillingClient";

    /** Owned purchases by product id, as the user's account holds them. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static int sTokenCount = 0;
    private static boolean sNextPurchaseSucceeds = false;
    private static boolean sNextPurchasePending = false;
    private static boolean sBillingUnavailable = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Properties listing = new Properties();
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        try (InputStream in = BillingClient.class.getResourceAsStream("store-listing.properties")) {
            listing.load(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "No store listing", e);
        }
    }

    /** Test hook: the next billing flow ends in a purchase. */
    public static void setNextPurchaseSucceedsForTesting() {
        sNextPurchaseSucceeds = true;
    }

    /** Test hook: the next billing flow ends in a purchase that is still pending. */
    public static void setNextPurchasePendingForTesting() {
        sNextPurchasePending = true;
    }

    /** Test hook: the user owns the product, not yet consumed. */
    public static void setOwnedForTesting(String productId) {
        sOwned.put(productId, newPurchase(productId));
    }

    /** Test hook: the billing service is unavailable to this user. */
    public static void setBillingUnavailableForTesting(boolean unavailable) {
        sBillingUnavailable = unavailable;
    }

    /** Test hook: back to an account that owns nothing. */
    public static void resetForTesting() {
        sOwned.clear();
        sNextPurchaseSucceeds = false;
        sNextPurchasePending = false;
        sBillingUnavailable = false;
    }

    private static Purchase newPurchase(String productId) {
        return new Purchase(productId, "token-" + (++sTokenCount) + "-" + productId);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "response " + responseCode);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * The context is ignored here, and build accepts a missing listener, whereas the library's
         * build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The connection here is only a flag, set on the main looper's next turn: it is OK unless
     * setBillingUnavailableForTesting(true) was called. onBillingServiceDisconnected is never
     * called here.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            connected = !sBillingUnavailable;
            listener.onBillingSetupFinished(result(connected ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
        Log.i(LOG_TAG, "Billing connection ended");
    }

    /**
     * Only PRODUCT_DETAILS is reported as supported here, whereas the library answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return result(FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Details come from the id.title, id.description and id.price keys of
     * store-listing.properties, and ids without a title are left out. The list is filled even when
     * disconnected, although the response code is then SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String title = listing.getProperty(product.productId + ".title");
            if (title != null) {
                details.add(new ProductDetails(product.productId, title,
                        listing.getProperty(product.productId + ".description"),
                        listing.getProperty(product.productId + ".price")));
            }
        }
        int responseCode = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> listener.onProductDetailsResponse(result(responseCode), new QueryProductDetailsResult(details)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(sOwned.values());
        int responseCode = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> listener.onQueryPurchasesResponse(result(responseCode), purchases));
    }

    /**
     * No screen is shown. The outcome comes from the static test flags: unavailable,
     * ITEM_ALREADY_OWNED for an owned product, a one-shot success or pending purchase, or
     * otherwise USER_CANCELED. It is posted to the listener, while OK is returned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.getProductId();
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        if (sBillingUnavailable) {
            responseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        } else if (sOwned.containsKey(productId)) {
            responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (sNextPurchaseSucceeds || sNextPurchasePending) {
            Purchase purchase = newPurchase(productId);
            purchase.pending = sNextPurchasePending;
            sNextPurchaseSucceeds = false;
            sNextPurchasePending = false;
            sOwned.put(productId, purchase);
            purchases = new ArrayList<>();
            purchases.add(purchase);
            responseCode = BillingResponseCode.OK;
        }
        BillingResult flowResult = result(responseCode);
        List<Purchase> updated = purchases;
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, updated));
        return result(BillingResponseCode.OK);
    }

    private static Purchase findByToken(String purchaseToken) {
        for (Purchase purchase : sOwned.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Unlike the library, consume and acknowledge work here without a connection and find the
     * purchase by its token among all owned purchases.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findByToken(params.purchaseToken);
        if (purchase != null) {
            sOwned.remove(purchase.getSkus().get(0));
        }
        int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeResponse(result(responseCode), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findByToken(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode)));
    }
}
