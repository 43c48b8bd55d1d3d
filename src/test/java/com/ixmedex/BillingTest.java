/*
 * Checks in-app purchases through game messages against a BillingClient with test switches for
 * unavailable billing, a next purchase that succeeds or stays pending, and items already owned.
 * transactions() reduces each Msg_IAP_Transaction sent to the game to "sku:status". By the asserts
 * below, 1 is success, 2 cancelled, 3 billing unavailable and 4 an owned consumable.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

public class BillingTest extends GameHarness {
    private static final String COINS = "sku.store.coins";
    private static final String NO_ADS = "sku.store.noads";

    private List<String> transactions() {
        return toGame(Messages.Msg_IAP_Transaction).stream()
                .map(data -> data.getStringParam("sku") + ":" + data.getIntParam("status"))
                .collect(Collectors.toList());
    }

    private void buy(String sku) {
        fromGame(Messages.Msg_IAP_PurchaseItem, "sku", sku);
        idle();
    }

    @Test
    public void productsAreListedAtStartAndOnRequest() {
        start();
        fromGame(Messages.Msg_IAP_RequestProducts);
        idle();

        List<NativeMessageData> answers = toGame(Messages.Msg_IAP_ProductsSkuStatus);
        // Two answers arrive, one from start and one from the request. Each lists both products,
        // sorted so the order billing returns them in doesn't matter.
        assertEquals(2, answers.size());
        for (NativeMessageData answer : answers) {
            assertEquals(1, answer.getIntParam("status"));
            List<String> products = ((List<?>) answer.params.get("skus")).stream()
                    .map(item -> (SkuData) item)
                    .map(sku -> sku.sku + "|" + sku.title + "|" + sku.price + "|" + sku.description)
                    .sorted().collect(Collectors.toList());
            assertEquals(List.of("sku.store.coins|Coin Pack|$0.99|A pack of 1000 coins.",
                    "sku.store.noads|Remove Ads|$2.99|Play without interstitial ads."), products);
        }
    }

    @Test
    public void afterAFailedSetupEveryRequestAnswersBillingUnavailable() {
        // Set before start so that setup itself fails. The purchase then gives one status-3
        // transaction, and both product answers carry 3.
        BillingClient.setBillingUnavailableForTesting(true);
        start();
        buy(COINS);
        fromGame(Messages.Msg_IAP_RequestProducts);
        idle();

        assertEquals(List.of(3), toGame(Messages.Msg_IAP_Transaction).stream()
                .map(data -> data.getIntParam("status")).collect(Collectors.toList()));
        assertEquals(List.of(3, 3), toGame(Messages.Msg_IAP_ProductsSkuStatus).stream()
                .map(data -> data.getIntParam("status")).collect(Collectors.toList()));
    }

    @Test
    public void aPurchaseMadeAsAUserWouldEndsCancelled() {
        start();

        buy(COINS);

        // With no test switch, the purchase flow ends as a user backing out would, status 2.
        assertEquals(List.of(COINS + ":2"), transactions());
    }

    @Test
    public void boughtConsumablesAreConsumedAndNoAdsAcknowledged() {
        start();

        // The success switch covers one purchase only, so the second COINS buy falls back to
        // cancelled. The second NO_ADS buy answers 1 and shows the already-purchased dialog.
        BillingClient.setNextPurchaseSucceedsForTesting();
        buy(COINS);
        buy(COINS);
        BillingClient.setNextPurchaseSucceedsForTesting();
        buy(NO_ADS);
        buy(NO_ADS);

        // A consumed item can be bought again; the acknowledged no-ads item stays owned.
        assertEquals(List.of(COINS + ":1", COINS + ":2", NO_ADS + ":1", NO_ADS + ":1"), transactions());
        assertEquals("You have previously purchased this item.  You will not be charged.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pendingPurchasesOwnedConsumablesAndUnavailableBillingAnswerTheirStatus() {
        start();

        // A pending purchase has nothing to answer yet, but it must not hold up the requests behind it.
        BillingClient.setNextPurchasePendingForTesting();
        buy(NO_ADS);
        BillingClient.setOwnedForTesting("com.ixmedex.doodlejump2.coin_pack");
        buy(COINS);
        BillingClient.setBillingUnavailableForTesting(true);
        buy(NO_ADS);

        // The pending NO_ADS purchase adds no transaction, the owned coin pack answers 4, and the
        // buy made with billing unavailable answers 3.
        assertEquals(List.of(COINS + ":4", NO_ADS + ":3"), transactions());
    }

    @Test
    public void restoreConsumesAndAcknowledgesOwnedItems() {
        BillingClient.setOwnedForTesting("com.ixmedex.doodlejump2.coin_pack");
        BillingClient.setOwnedForTesting("com.ixmedex.doodlejump2.remove_ads");
        start();

        fromGame(Messages.Msg_IAP_RestorePurchases);
        idle();
        fromGame(Messages.Msg_IAP_RestorePurchases);
        idle();

        // The first restore reports no-ads, then the coin pack, both 1. The coin pack is consumed,
        // so the second restore reports only the acknowledged no-ads item.
        assertEquals(List.of(NO_ADS + ":1", COINS + ":1", NO_ADS + ":1"), transactions());
    }

    @Test
    public void requestsAreServedInTurn() {
        start();

        fromGame(Messages.Msg_IAP_PurchaseItem, "sku", "sku.store.unknown");
        fromGame(Messages.Msg_IAP_PurchaseItem, "sku", NO_ADS);
        fromGame(Messages.Msg_IAP_PurchaseItem, "sku", COINS);
        idle();

        // The unknown SKU adds no transaction and does not block the queue; the two known SKUs
        // answer in the order they were sent.
        assertEquals(List.of(NO_ADS + ":2", COINS + ":2"), transactions());
    }
}
