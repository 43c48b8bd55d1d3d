/*
 * Wraps the Google Play billing client in a queue of jobs that run one at a time and report their
 * results as platform messages instead of callbacks. The constructor loads the in-game catalog
 * from a bundled plist and builds the maps between in-game tags and Google Play ids, then queues a
 * product fetch. Requests from handleMessage, or from start(), are queued as JobRequests, with a
 * connection-setup job put ahead of them whenever billing is not ready. manageNextRequest takes
 * the head job into activeRequest and starts its billing call. The matching on*Finished handler
 * sends the outcome through NotificationCenter and calls completeRequest, which clears
 * activeRequest and starts the next job. The async listeners pass whatever job is active when they
 * fire, so only one job may be in flight at a time.
 */
package com.ixmedex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/* Google Play billing wrapper that sends messages rather than callbacks. */
public class GooglePlayBillingManager implements MessageHandler, PurchasesUpdatedListener {

    /**
     * Lifecycle of a queued job: Pending until manageNextRequest first dispatches it, then Active,
     * so later calls to manageNextRequest while it waits on an async answer do not start it a
     * second time.
     */
    enum Status {Pending, Active}

    /**
     * Internal job id that is queued ahead of other jobs when billing is not set up; handleMessage
     * does not accept it from outside.
     */
    public static final int Msg_IAP_SetupIAB = -2000;  // Connecting to Google Billing

    /**
     * Log tag used by sendAnalyticsExceptionMessage; the other log calls pass the same text as a
     * literal.
     */
    static final String TAG = "DoodleJump2";

    //Items that are non-consumable in Google play store
    private List<String> nonConsumables = Arrays.asList("sku.store.noads");

    //Store Google Play mapping to 'SKU' IAP items listed in the configs/sku-data.plist file
    private HashMap<String, String> skuToGoogleSkuMap;
    /**
     * Reverse of skuToGoogleSkuMap: Google Play id to in-game tag, used to turn billing results
     * back into tags for outgoing messages.
     */
    private HashMap<String, String> googleSkuToSkuMap;
    /**
     * Root dictionary of the plist: in-game tag to a dictionary of store ids, from which only the
     * "google-play" entry is read.
     */
    HashMap<String, Object> productCatalog;

    /**
     * Created and connected by the setup job in manageNextRequest; destroy drops the reference
     * only when the client was ready.
     */
    private BillingClient mBillingClient = null;
    private Activity mActivity = null;
    private Context mContext = null;

    /**
     * Product details from the last successful product query; set to null when a product job
     * starts, and the purchase job needs it to find what to launch.
     */
    private List<SkuProductDetails> mProductInventory = null;
    /**
     * Purchases from the last successful restore; set to null when a restore job starts, and
     * searched by onPurchaseFinished and onConsumeFinished to recover a purchase by id or token.
     */
    private List<Purchase> mInventory = null;
    /**
     * True only after a setup callback with response OK; every job except setup checks it before
     * calling the billing client.
     */
    private boolean isHelperSetup = false;
    /**
     * Set when the connected client reports the PRODUCT_DETAILS feature, and never reset; it
     * chooses between productDetails and skuDetails when a purchase flow is launched.
     */
    private boolean isProductDetailsSupported = false;

    /**
     * One queued unit of work: a message id that selects the branch in manageNextRequest, its
     * payload (a NativeMessageData holding the "sku" tag for purchases), and its status.
     */
    private class JobRequest
    {
       public int msgId;
       public Object msgData;
       public Status status;

       JobRequest(int tag, Object data)
       {
           msgId = tag;
           msgData = data;
           status = Status.Pending;
       }
    }

    //Queue of job requests
    LinkedList<JobRequest> requestQueue;
    /**
     * The job currently being served; null means manageNextRequest may take the next one from
     * requestQueue.
     */
    JobRequest activeRequest;

    // Constructor.  Requires an activity context, not an app context
    public GooglePlayBillingManager(Activity c)
    {
        // The queue must exist before start() runs at the end of the constructor, because start()
        // enqueues the first jobs.
        requestQueue = new LinkedList<JobRequest>();
        activeRequest = null;

        // The same Activity is kept twice: as Context for reading assets, and as Activity for
        // building the client and launching purchase flows.
        mActivity = c;
        mContext  = c;

        mBillingClient = null;

        //Read in plist file containing IAP items
        try
        {
            // Loads the catalog from the app's assets; if opening or parsing throws IOException,
            // the error is swallowed and productCatalog and both maps stay unassigned.
            AssetManager assets = mContext.getResources().getAssets();
            InputStream is = assets.open("res/configs/sku-data.plist");
            PListParser parser = new PListParser(is);
            productCatalog = (HashMap<String, Object>) parser.root;

            skuToGoogleSkuMap = new HashMap<String, String>();
            googleSkuToSkuMap = new HashMap<String, String>();

            //Ensure all in-game identifiers (TAGs) in dictionary is linked to a purchase item
            String googleSku;
            // Each entry with a "google-play" value is linked in both maps; an entry with no such
            // value is left out of both, and start() reports it. An empty string value is still
            // mapped here, but the product queries skip it.
            for (String key: productCatalog.keySet())
            {
                Object val = productCatalog.get(key);
                if (val != null)
                {
                    HashMap<String,String> skuInfo = (HashMap<String,String>)val;
                    googleSku = skuInfo.get("google-play");
                    if (googleSku != null)
                    {
                        googleSkuToSkuMap.put(googleSku, key);
                        skuToGoogleSkuMap.put(key, googleSku);
                    }
                }
            }
        }
        catch (IOException e)
        {
        }

        //Start up the Helper
        start();
    }

    /**
     * Drops all queued work and the active job and marks billing as not set up, so the next
     * request made through handleMessage queues a fresh setup job first. Cached purchases and
     * product details are cleared too.
     */
    public void destroy() {
        Log.d("DoodleJump2", "Destroying helper.");

        requestQueue.clear();
        activeRequest = null;

        isHelperSetup = false;

        if (mBillingClient != null)
        {
            // The connection is ended and the reference dropped only when the client is ready; a
            // client that is not ready is kept, and the next setup job replaces it because it is
            // not ready.
            if (mBillingClient.isReady())
            {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
        }
        mInventory = null;
        mProductInventory = null;
    }

    /**
     * Takes a Google Play id, maps it back to its in-game tag and treats the item as consumable
     * unless that tag appears in nonConsumables. An id that is not in the catalog counts as not
     * consumable, so callers acknowledge it rather than consume it. With the list as shown, tag
     * "sku.store.noads" is non-consumable and every other mapped tag is consumable.
     */
    public boolean isSkuConsumableItem( String sku )
    {
        boolean isConsumable = true;
        String tag = googleSkuToSkuMap.get(sku);
        if (tag != null)
        {
            for (String key : nonConsumables)
            {
                // Matches by substring of a list entry rather than by equality, so a tag such as
                // "noads" would also match "sku.store.noads".
                if (key.contains(tag))
                {
                    isConsumable = false;
                    break;
                }
            }
        }
        else
        {
            //This item does not exist
            isConsumable = false;
        }
        return isConsumable;
    }

    /**
     * Gathers the Google Play id of every catalog tag that has one and logs each tag without one.
     * It then queues a product request.
     */
    private void start()
    {
        //Send request to populate product list
        List<Object> requestSkus = new ArrayList<Object>();
        for (String key: productCatalog.keySet())
        {
            if (skuToGoogleSkuMap.containsKey(key))
            {
                requestSkus.add(skuToGoogleSkuMap.get(key));
            }
            else
            {
                Log.e("DoodleJump2", "Error: no google-play IAP item linked to in-game IAP tag: " + key);
            }
        }
        requestProducts(requestSkus);
    }

    /**
     * Wraps the ids in a NativeMessageData under "skus" and queues the request. When the product
     * job is dispatched, the ids are collected again from productCatalog, and this array is not
     * read.
     */
    private void requestProducts(List<Object> productSkus)
    {
        NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_RequestProductSkus);
        Object[] skuArray = productSkus.toArray(new Object[productSkus.size()]);
        msgData.setArrayParam("skus", skuArray);

        //If helper was not started before, then make sure we wait for the IAB helper to configure, prior to sending requests
        if (!isHelperSetup || mBillingClient == null) {
            // The setup job is queued first so it runs ahead of the request; clearing the flag
            // makes the request wait for the setup result.
            isHelperSetup = false;
            requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null));
        }

        // manageNextRequest starts the queue right away if nothing is active; otherwise the job
        // waits its turn.
        requestQueue.addLast(new JobRequest(Messages.Msg_IAP_RequestProductSkus, msgData));
        manageNextRequest();
    }

    /**
     * Asks the UI for a single-button alert, using the thread-safe send. The dialog id -1 is
     * passed as given.
     */
    private void showErrorMsg(String strMsg)
    {
        NativeMessageData alert = new NativeMessageData(Messages.Msg_Show_Alert_Dialog);
        alert.setIntParam("alert_dialog_id", -1);
        alert.setStringParam("message", strMsg);
        alert.setStringParam("positive_button_text", "OK");
        alert.setStringParam("title", "Attention");
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, alert, 0, 0);
    }

    /**
     * Called from the BillingClientStateListener with whatever job is active at that moment, which
     * is the setup job that started the connection. The flag reflects this result only, so a
     * failed setup leaves later jobs to report the not-supported status. The feature check runs
     * even after a failed connection. The job is then completed so the queued requests can
     * proceed.
     */
    public void onIabSetupFinished(BillingResult result, JobRequest r)
    {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            isHelperSetup = false;
        }
        else
        {
            isHelperSetup = true;
        }
        // A feature that is not supported leaves isProductDetailsSupported as it was; it is never
        // set back to false.
        int value = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode();
        if (value == BillingClient.BillingResponseCode.OK)
        {
            //Newest API is supported, invoke it instead
            isProductDetailsSupported = true;
        }
        completeRequest(r);
    }

    //Helper function
    final String getPurchaseSku(Purchase aPurchase)
    {
        // Returns the first product id of the purchase, or "" when the purchase is null or lists
        // no products; it never returns null, so callers can call equals on the result.
        String sku = "";
        if (aPurchase != null)
        {
            ArrayList<String> purchased_skus = aPurchase.getSkus();
            if (purchased_skus.size() > 0)
                sku = purchased_skus.get(0);
        }
        return sku;
    }

    /**
     * Handles the purchase query for a restore job. Each purchase in the PURCHASED state is
     * settled by kind, and purchases that are still pending are skipped. A consumable is queued as
     * a new purchase job for its tag. A non-consumable is acknowledged if needed, and a successful
     * transaction is reported to the game.
     */
    public void onRestoreInventoryFinished(BillingResult result, List<Purchase> inv, JobRequest r)
    {
        //Always acknowledged all purchases and send notification to store carts are emptied
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // Kept so that a later ITEM_ALREADY_OWNED answer in onPurchaseFinished, or a consume
            // callback, can find this purchase. On a failed query it stays null, as the restore
            // job left it.
            mInventory = inv;
            for(Purchase purchase: inv)
            {
                //Only acknowledge items that were purchases, no need to acknowledge items in a pending state
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    final String skuID = getPurchaseSku(purchase);

                    //Auto consume items that are consumable
                    if (isSkuConsumableItem(skuID))
                    {
                        // The job is only queued here; it starts after completeRequest at the end
                        // of this method. When that purchase answers ITEM_ALREADY_OWNED,
                        // onPurchaseFinished finds the purchase in mInventory and consumes it.
                        NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_PurchaseItem);
                        msgData.setStringParam("sku", googleSkuToSkuMap.get(skuID));
                        requestQueue.addLast(new JobRequest(Messages.Msg_IAP_PurchaseItem, msgData));
                    }
                    else if (!purchase.isAcknowledged())
                    {
                        // The acknowledgement answers asynchronously, after this job may already
                        // be complete. Only an OK answer sends the success message, and a failed
                        // one sends nothing.
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
                                            msgData.setStringParam("sku", googleSkuToSkuMap.get(skuID));
                                            msgData.setIntParam("status", 1);  //Success: no need to show message box
                                            NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                                        }
                                    }
                                });

                    }
                    else
                    {
                        // Already acknowledged purchases are reported to the game as successful
                        // again, so a restore re-grants owned non-consumables.
                        NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
                        msgData.setStringParam("sku", googleSkuToSkuMap.get(skuID));
                        msgData.setIntParam("status", 1);  //Success: no need to show message box
                        NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                    }
                }
            }
        }

        // Runs right after the loop and does not wait for any acknowledgement started above.
        completeRequest(r);
    }

    /**
     * Turns the fetched product details into the catalog list the game expects and always sends
     * one ProductsSkuStatus message: status 1 when every catalog id was found, otherwise 0 when
     * billing is set up or 3 when it is not. Only the success path of the product query calls this
     * method.
     */
    public void onQueryInventoryFinished(BillingResult result, List<SkuProductDetails> inventory, JobRequest r)
    {
        Log.d("DoodleJump2", "Query finished: " + result.getDebugMessage());

        // Starts as the query result; it is then narrowed by an empty catalog and by any catalog
        // id with no matching details.
        boolean bRequestSuccess = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

        NativeMessageData resultData = new NativeMessageData(Messages.Msg_IAP_ProductsSkuStatus);
        if (bRequestSuccess)
        {
            // Stored before matching, so purchases can use the details even if the status sent to
            // the game is a failure.
            mProductInventory = inventory;

            //Ensure all in-game identifiers (TAGs) in dictionary is linked to a purchase item
            List<String> skus = new ArrayList<String>();
            String googleSku;
            // Rebuilds the id list from the catalog, skipping null and empty values, so it can
            // differ from the keys of googleSkuToSkuMap, which also holds empty ids.
            for (String key: productCatalog.keySet())
            {
                Object val = productCatalog.get(key);
                if (val != null)
                {
                    HashMap<String,String> skuInfo = (HashMap<String,String>)val;
                    googleSku = skuInfo.get("google-play");
                    if (googleSku != null && !googleSku.isEmpty())
                    {
                        skus.add(googleSku);
                    }
                }
            }

            // An empty id list counts as a failure, which yields status 0 or 3 and sends no "skus"
            // list.
            bRequestSuccess = (skus.size() > 0);
            if (bRequestSuccess)
            {
                List<Object> skuData = new ArrayList<>();
                SkuData sd;
                // The loop stops at the first id with no details. With ids A, B and C in that map
                // order and details for only A and C, A is added, B fails and C is never checked,
                // so the message has status 0 and a "skus" list holding A alone.
                for (int index = 0; index < skus.size() && bRequestSuccess; index++) {
                    sd = new SkuData();

                    //Find SKU match and link it
                    String s = skus.get(index);
                    SkuProductDetails skuObj = null;
                    for (int i = 0; i < inventory.size(); i++) {
                        // Linear search through the query results by Google Play id; the first
                        // match wins.
                        if (inventory.get(i).getSkuID().equals(s))
                        {
                            skuObj = inventory.get(i);
                            break;
                        }
                    }
                    bRequestSuccess = (skuObj != null);

                    if (bRequestSuccess) {
                        // An id with details but no reverse mapping is logged and left out of the
                        // list without failing the request.
                        if (googleSkuToSkuMap.containsKey(skuObj.getSkuID())) {
                            sd.sku = googleSkuToSkuMap.get(skuObj.getSkuID());
                            sd.title = skuObj.getSkuName();
                            sd.description = skuObj.getDescription();
                            sd.price = skuObj.getPrice();
                            skuData.add(sd);
                        }
                        else
                        {
                            Log.e("DoodleJump2", "No Google SKU to SKU for: " + skuObj.getSkuID());
                        }
                    } else {
                        Log.e("DoodleJump2", "Inventory missing details for SKU: " + skus.get(index));
                    }
                }

                // The "skus" list is attached whenever anything matched, even if the overall
                // status is a failure.
                if (skuData.size() > 0)
                    resultData.setListParam("skus", skuData);
            }
        }

        // The ternary is read after setup may have changed; status 3 tells the game that billing
        // is not available, unlike a plain failure.
        if (bRequestSuccess)
            resultData.setIntParam("status", 1);  //SUCCESS
        else
            resultData.setIntParam("status", (isHelperSetup ? 0 : 3));  //FAILED or IAB_NOT_SUPPORTED
        NotificationCenter.sendMessage(Messages.Msg_Platform_Message, resultData, 0, 0);
        completeRequest(r);
    }

    /**
     * Settles the result of a launched purchase flow, which arrives through onPurchasesUpdated.
     * Success either starts a consume or acknowledge, and its callback completes the job, or
     * completes the job right away. ITEM_ALREADY_OWNED is recovered where possible by re-consuming
     * a consumable or granting a non-consumable again. Anything that is not handled is reported as
     * a failed Msg_IAP_Transaction with a status code. Each path ends with exactly one
     * completeRequest, either here or in a billing callback.
     */
    public void onPurchaseFinished(BillingResult result, Purchase purchase, JobRequest r)
    {
        Log.d("DoodleJump2", "Purchase finished: " + result.getDebugMessage() + ", purchase: " + purchase);
        boolean bSuccess = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        String skuID = getPurchaseSku(purchase);
        if (bSuccess)
        {
            Log.d("DoodleJump2","Purchase was successful.");
            // Consumables are consumed so they can be bought again; onConsumeFinished sends the
            // transaction message and completes the job, so nothing else is sent here.
            if (isSkuConsumableItem(skuID))
            {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // Passes activeRequest as it is when the consume answers, not r. The purchase job
                // stays active meanwhile, so the two are normally the same.
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        onConsumeFinished(billingResult, outToken, activeRequest);
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // Non-consumables must be acknowledged; an already acknowledged one needs no new
                // message and only ends the job.
                if (!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
                                        msgData.setStringParam("sku", googleSkuToSkuMap.get(skuID));
                                        msgData.setIntParam("status", 1);  //Success: no need to show message box
                                        NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                                    }
                                    // Runs on every acknowledgement answer, so a failed
                                    // acknowledgement still frees the queue, though without
                                    // telling the game.
                                    completeRequest(r);
                                }
                            });

                }
                else
                    completeRequest(r);  //Already acknowledged
            }
            else
                completeRequest(r);  //Pending: nothing to acknowledge yet
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            //Attempt to grab sku that user is trying to buy
            Log.d("DoodleJump2","Purchase failed. Product is already owned.");
            // Without a purchase object, which is the usual case because onPurchasesUpdated passes
            // null on errors, the Google Play id is rebuilt from the tag in the active job.
            String sku = null;
            if (purchase != null)
            {
                sku = skuID;
            }
            else if (r != null)
            {
                // A tag with no mapping gives null here, which skips recovery, so the error path
                // sends status 4.
                sku = skuToGoogleSkuMap.get(((NativeMessageData)r.msgData).getStringParam("sku"));
            }

            boolean bRecover = (sku != null);
            //user may have a consumable item in the cart, which are not purchased indefinitely, just once
            if (bRecover)
            {
                //Handle consumable items in the store.  User has previously purchased the item, but has not consumed the products
                if (purchase == null && mInventory != null)
                {
                    //Purchase is not valid, fetch item straight from IAP
                    Log.d("DoodleJump2", "Product found in inventory.");
                    // Looks for the owned purchase among the restored purchases by first product
                    // id; this only works if a restore ran and succeeded earlier.
                    for (Purchase inPurchase : mInventory) {
                        if (getPurchaseSku(inPurchase).equals(sku)) {
                            purchase = inPurchase;
                            break;
                        }
                    }
                }

                // Re-consuming needs both an owned purchase and a consumable item. A consumable
                // that is not found in mInventory falls through to the error path with status 4.
                bRecover = ((purchase != null) && isSkuConsumableItem(sku));
                if (bRecover)
                {
                    Log.d("DoodleJump2","Attempting to re-consume product: " + sku);
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            onConsumeFinished(billingResult, outToken, activeRequest);
                        }
                    };
                    mBillingClient.consumeAsync(consumeParams, listener);
                    // Marking success keeps the error path below from also completing the job;
                    // onConsumeFinished completes it instead.
                    bSuccess = true; //Handled by the consume callback
                }

                //The user already has this item and it is not consumable, since no more items of this can be purchased.
                if (!bRecover && sku != null && (!isSkuConsumableItem(sku)) )
                {
                    // Runs whether or not the purchase was found in inventory: an owned
                    // non-consumable is granted again as a success after the alert.
                    showErrorMsg("You have previously purchased this item.  You will not be charged.");
                    NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
                    msgData.setStringParam("sku", googleSkuToSkuMap.get(sku));
                    msgData.setIntParam("status", 1);  //Success: no need to show message box
                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                    completeRequest(r);
                    bSuccess = true; //Override success
                }
            }
        }

        // Reached on any non-OK result that was not recovered above; the job is completed here.
        if (!bSuccess)
        {
            //Handle errors differently (ie; network error vs. duplicate product)
            NativeMessageData resultData = new NativeMessageData(Messages.Msg_IAP_Transaction);
            // The sku sent is the purchase's Google Play id when a purchase exists, otherwise the
            // "sku" param from the active job.
            if (purchase != null)
                resultData.setStringParam("sku", skuID);
            else if (r != null)
                resultData.setStringParam("sku", ((NativeMessageData)r.msgData).getStringParam("sku"));

            // Maps billing response codes to the game's transaction status values: 3 billing
            // unavailable, 4 already owned, 2 cancelled, 0 for every other code.
            switch(result.getResponseCode())
            {
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    Log.d("DoodleJump2", "BILLING: BILLING UNAVAILABLE");
                    resultData.setIntParam("status", 3);   //BILLING UNAVAILABLE
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.d("DoodleJump2", "BILLING: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    resultData.setIntParam("status", 4);   //ITEM ALREADY OWNED
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.d("DoodleJump2", "BILLING: PURCHASE CANCELLED");
                    resultData.setIntParam("status", 2);   //PURCHASE CANCELLED
                    break;
                default:
                    Log.d("DoodleJump2", "BILLING: UNKNOWN PURCHASE ERROR");
                    resultData.setIntParam("status", 0);   //FAILED
                    break;
            }
            NotificationCenter.sendMessage(Messages.Msg_Platform_Message, resultData, 0, 0);
            completeRequest(r);
        }
    }

    /**
     * Reports a consume result to the game as a Msg_IAP_Transaction with status 1 on OK and 0
     * otherwise, then completes the job. The item is found first by token among the restored
     * purchases, then by the tag of the active job. A fresh purchase is not in mInventory, so it
     * takes the second path: tag "X" mapped to Google Play id "x.google" gives "x.google", and the
     * message carries "X" again.
     */
    public void onConsumeFinished(BillingResult result, String token, JobRequest r)
    {
        Log.d("DoodleJump2", "Consumed purchase finished: " + result.getDebugMessage());
        String sku = null;

        //Find the consumed purchase by its token, else fall back to the requested item
        Purchase p = null;
        // mInventory is null until a restore succeeds, in which case the token lookup is skipped.
        if (mInventory != null) {
            for (Purchase aPurchase: mInventory)
            {
                if (aPurchase.getPurchaseToken().equals(token))
                {
                    p = aPurchase;
                    break;
                }
            }
        }

        if (p != null)
            sku = getPurchaseSku(p);
        // getPurchaseSku never returns null, so this fallback runs only when no purchase matched
        // the token.
        if (sku == null)
            sku = skuToGoogleSkuMap.get(((NativeMessageData)r.msgData).getStringParam("sku"));
        if (sku == null)
        {
            Log.d("DoodleJump2", "Attempt to consume product failed. SKU could not be retrieved.");
            // The placeholder has no entry in googleSkuToSkuMap, so the message below carries a
            // null sku.
            sku = "undefined";
        }

        NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
        // Converts the Google Play id back to the in-game tag the game expects.
        msgData.setStringParam("sku", googleSkuToSkuMap.get(sku));
        msgData.setIntParam("status", (result.getResponseCode() == BillingClient.BillingResponseCode.OK ? 1 : 0));  //Success: no need to show message box
        NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
        completeRequest(r);
    }

    /**
     * Clears whichever job is active rather than checking that it is r, then starts the next one.
     * Calls made synchronously from a dispatch recurse through manageNextRequest until a job waits
     * on an async answer or the queue is empty.
     */
    private void completeRequest(JobRequest r)
    {
        activeRequest = null;
        manageNextRequest();
    }

    /**
     * Takes the head of the queue when nothing is active and dispatches it once, based on its
     * msgId. Each branch either starts an async billing call, whose listener hands the then-active
     * job to an on*Finished method, or completes the job immediately. Calling it while a job is
     * Active does nothing.
     */
    private void manageNextRequest()
    {
        //Start a new request
        if (activeRequest == null && !requestQueue.isEmpty())
        {
            //Pop from top of the stack
            activeRequest = requestQueue.removeFirst();
        }

        // The Pending check stops re-entry, such as a call from requestProducts or handleMessage
        // while a job is in flight, from starting the same job twice.
        if (activeRequest != null && activeRequest.status == Status.Pending)
        {
            activeRequest.status = Status.Active;
            // Setup job: builds and connects a new client when there is none or it is not ready.
            // It then finishes at once if billing is already set up, or otherwise waits for
            // onIabSetupFinished.
            if (activeRequest.msgId == Msg_IAP_SetupIAB)
            {
                //Init to make sure we are capable of making purchases
                if (mBillingClient == null || !mBillingClient.isReady())
                {
                    // Pending purchases are enabled for one-time products, which is why the
                    // purchase and restore handlers check for the PURCHASED state. The manager
                    // itself receives purchase updates through onPurchasesUpdated.
                    mBillingClient = BillingClient.newBuilder(mActivity)
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                            .setListener(this)
                            .enableAutoServiceReconnection()
                            .build();

                    BillingClientStateListener client = new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult result) {
                            // activeRequest is still the setup job here, because that job stays
                            // active until this callback completes it.
                            onIabSetupFinished(result, activeRequest);
                        }

                        @Override
                        public void onBillingServiceDisconnected() { }
                    };
                    mBillingClient.startConnection(client);
                }

                // Right after a new client is built, isHelperSetup is false and the client is not
                // null, so the job stays active until the setup callback arrives.
                if (isHelperSetup || mBillingClient == null)
                    completeRequest(activeRequest);
            }
            else if (activeRequest.msgId == Messages.Msg_IAP_RestorePurchases)
            {
                // Cleared so that a failed or skipped restore leaves no stale purchases for the
                // recovery lookups.
                mInventory = null;

                if (isHelperSetup)
                {
                    // Either value of the flag issues the same query for in-app purchases, and the
                    // result reaches onRestoreInventoryFinished.
                    if (isProductDetailsSupported)
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        onRestoreInventoryFinished(billingResult, list, activeRequest);
                                    }
                                });
                    else
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        onRestoreInventoryFinished(billingResult, list, activeRequest);
                                    }
                                });
                }
                else
                    completeRequest(activeRequest);
            }
            else if (activeRequest.msgId == Messages.Msg_IAP_RequestProducts || activeRequest.msgId == Messages.Msg_IAP_RequestProductSkus)
            {
                //Fetch product details for all Google Play items in the catalog
                mProductInventory = null;

                // Product job, for both RequestProducts and RequestProductSkus: queries details
                // for every non-empty Google Play id in the catalog.
                if (isHelperSetup)
                {
                    List<String> productSkus = new ArrayList<String>();
                    String googleSku;
                    for (String key: productCatalog.keySet())
                    {
                        Object val = productCatalog.get(key);
                        if (val != null)
                        {
                            HashMap<String,String> skuInfo = (HashMap<String,String>)val;
                            googleSku = skuInfo.get("google-play");
                            if (googleSku != null && !googleSku.isEmpty())
                            {
                                productSkus.add(googleSku);
                            }
                        }
                    }

                    // Both branches build the same in-app product query; the flag only decides how
                    // a purchase flow is launched later.
                    if (isProductDetailsSupported) {
                        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        for (String sku : productSkus) {
                            productList.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build());
                        }

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList)
                                        .build();

                        mBillingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    // Wraps each returned ProductDetails in SkuProductDetails and
                                    // passes the list on. onQueryInventoryFinished runs only on an
                                    // OK response.
                                    public void onProductDetailsResponse(BillingResult billingResult,
                                                                         QueryProductDetailsResult productDetailsResult) {
                                        boolean requestSuccess = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                                        if (requestSuccess) {
                                            List<SkuProductDetails> inventory = new ArrayList<>();
                                            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                                            for(ProductDetails productDetails : productDetailsList) {
                                                SkuProductDetails skuObj = new SkuProductDetails(true);
                                                skuObj.productDetails = productDetails;
                                                inventory.add(skuObj);
                                            }
                                            onQueryInventoryFinished(billingResult, inventory, activeRequest);
                                        }
                                    }
                                }
                        );
                    }
                    else
                    {
                        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        for (String sku : productSkus)
                        {
                            productList.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build());
                        }
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList)
                                        .build();

                        mBillingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    public void onProductDetailsResponse(BillingResult billingResult,
                                                                         QueryProductDetailsResult productDetailsResult) {
                                        boolean requestSuccess = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                                        if (requestSuccess) {
                                            List<SkuProductDetails> inventory = new ArrayList<>();
                                            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                                            for(ProductDetails productDetails : productDetailsList) {
                                                SkuProductDetails skuObj = new SkuProductDetails(true);
                                                skuObj.productDetails = productDetails;
                                                inventory.add(skuObj);
                                            }
                                            onQueryInventoryFinished(billingResult, inventory, activeRequest);
                                        }
                                    }
                                }
                        );
                    }
                }
                else
                {
                    // This branch runs only when billing is not set up, so the status sent is
                    // always 3.
                    NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_ProductsSkuStatus);
                    msgData.setIntParam("status", (isHelperSetup ? 0 : 3));  //FAILED or IAB_NOT_SUPPORTED
                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                    completeRequest(activeRequest);
                }
            }
            else if (activeRequest.msgId == Messages.Msg_IAP_PurchaseItem)
            {
                //IMPORTANT!!
                // if using 7+ API, setProductDetailsParams, else... setSkuDetails
                if (isHelperSetup)
                {
                    //A launched flow keeps its request until its answer completes it
                    boolean bLaunched = false;
                    // The payload holds the in-game tag under "sku", set by whoever sent
                    // Msg_IAP_PurchaseItem, including the restore handler.
                    NativeMessageData msgData = (NativeMessageData)activeRequest.msgData;
                    String strSku = msgData.getStringParam("sku");

                    // Needs a mapped tag and loaded product details; if either is missing, the job
                    // ends with only a log line and no message to the game.
                    boolean bSuccess = skuToGoogleSkuMap.containsKey(strSku);
                    if (bSuccess && mProductInventory != null)
                    {
                        String googleSku = skuToGoogleSkuMap.get(strSku);
                        SkuProductDetails skuObj = null;
                        // Looks up the cached details by Google Play id; products that the last
                        // query did not return cannot be bought.
                        for (int i = 0; i < mProductInventory.size(); i++) {
                            if (mProductInventory.get(i).getSkuID().equals(googleSku))
                            {
                                skuObj = mProductInventory.get(i);
                                break;
                            }
                        }

                        if (skuObj != null)
                        {
                            // When the flag is set, the flow is launched from productDetails;
                            // otherwise it uses skuDetails. If the chosen field is null, nothing
                            // is launched.
                            if (isProductDetailsSupported) {
                                if (skuObj.productDetails != null) {
                                    List productDetailsParamsList = Arrays.asList(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                    .setProductDetails(skuObj.productDetails)
                                                    .build()
                                    );

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();

                                    // The purchase result arrives later through
                                    // onPurchasesUpdated, so the job stays active and bLaunched
                                    // keeps it from being completed below.
                                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                                    bLaunched = true;
                                }
                            } else {
                                if (skuObj.skuDetails != null) {
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuObj.skuDetails)
                                            .build();
                                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                                    bLaunched = true;
                                }
                            }
                        }
                        else
                        {
                            Log.e("DoodleJump2", "No Google sku assigned to TAG: " + strSku);
                        }
                    }
                    else
                    {
                        Log.e("DoodleJump2", "No Google sku assigned to TAG: " + strSku);
                    }
                    // Jobs that never reached the billing flow are completed here so the queue
                    // keeps moving.
                    if (!bLaunched)
                        completeRequest(activeRequest);
                }
                else
                {
                    // isHelperSetup is false in this branch, so the transaction status is always
                    // 3, with no sku attached.
                    NativeMessageData msgData = new NativeMessageData(Messages.Msg_IAP_Transaction);
                    msgData.setIntParam("status", (isHelperSetup ? 0 : 3));  //FAILED or IAB_NOT_SUPPORTED
                    NotificationCenter.sendMessage(Messages.Msg_Platform_Message, msgData, 0, 0);
                    completeRequest(activeRequest);
                }
            }
            else
            {
                // Unknown ids are logged and dropped so they do not block the queue.
                Log.e("ERROR", "No billing handler for msgId: " + activeRequest.msgId);
                completeRequest(activeRequest);
            }

        }

    }

    /**
     * Logs the message under TAG, then reads the app's version code; an exception from the package
     * lookup is ignored.
     */
    void sendAnalyticsExceptionMessage( String msg)
    {
        Log.d(TAG, "BillingManager Exception: " + msg);
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            String version = String.valueOf(info.versionCode);
        }
        catch(Exception e) {}
    }

    /**
     * Entry point for platform messages. The purchase, restore and product-list requests are
     * queued, Msg_On_Destroy tears the manager down, and any other id is ignored. The return value
     * is 0 in every case.
     */
    @Override
    public int  handleMessage(int msgId, Object msgData, int iParam)
    {
        // RequestProductSkus is not accepted here; it is queued only from start() through
        // requestProducts.
        if (msgId == Messages.Msg_IAP_PurchaseItem || msgId == Messages.Msg_IAP_RestorePurchases ||
                msgId == Messages.Msg_IAP_RequestProducts)
        {
            //If helper was not started before, then make sure we wait for the IAB helper to configure, prior to sending requests
            if (!isHelperSetup || mBillingClient == null) {
                isHelperSetup = false;
                requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null));
            }

            requestQueue.addLast(new JobRequest(msgId, msgData));
            manageNextRequest();
        }
        else if (msgId == Messages.Msg_On_Destroy)
        {
            // Clears the queue and releases the client; a later request queues a new setup job
            // because destroy clears isHelperSetup.
            destroy();  //Clean up.
        }

        return 0;
    }

    /**
     * Listener for results of purchase flows launched by the purchase job. Each result is
     * forwarded to onPurchaseFinished along with the job active at that moment.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        boolean requestSuccess = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        // Each purchase in the list is settled separately, all under the same active job.
        if (requestSuccess && list != null) {
            for (Purchase purchase : list) {
                onPurchaseFinished(billingResult, purchase, activeRequest);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // On a cancel or any other error there is no purchase object, so onPurchaseFinished
            // takes the sku from the job and maps the response code to a status.
            onPurchaseFinished(billingResult, null, activeRequest);
        }
        else {
            onPurchaseFinished(billingResult, null, activeRequest);
        }
    }
}
