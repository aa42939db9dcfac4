/*
 * Connects a WebView store page to in-app billing. Each URL the page loads goes through handleUrl,
 * which shows a disabled page, refreshes owned items, or starts a purchase flow for the product id
 * found in the URL. Completed purchases whose developer payload matches the fixed prefix are
 * posted to the server by a PostPurchaseTask. The server's reply becomes a URL loaded back into
 * the WebView, and only a successful reply leads to tracking and consuming the purchase. The
 * helper doubles as the disposed flag: once dispose nulls it, each callback returns early.
 * postInFlight and the helper's async state together keep inventory queries from overlapping a
 * post or another helper operation.
 */
package com.dorlabex.vampire.de.droid.a;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.a.a.IabHelper;
import com.dorlabex.vampire.de.droid.a.a.IabResult;
import com.dorlabex.vampire.de.droid.a.a.Inventory;
import com.dorlabex.vampire.de.droid.a.a.Purchase;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

import java.util.List;

public class BillingManager {

    /**
     * Fixed developer payload sent with every purchase and compared exactly in isPayloadValid;
     * purchases carrying any other payload are neither posted nor consumed.
     */
    private static final String payloadPrefix = "ThisIsAccelaPayload_" + BillingManager.class.getName();

    private static final String TAG = BillingManager.class.getSimpleName();

    private static final String baseUrl = MainActivity.baseUrl;

    private MainActivity activity;

    private IabHelper helper;
    /**
     * Set only after a successful setup; until then isCoinTopUrl sends the coin top page to the
     * disabled page.
     */
    private boolean setupDone;

    /**
     * True from the start of postPurchase until postResultListener runs; isBusy reads it to hold
     * off inventory queries while a purchase is being posted.
     */
    private boolean postInFlight;

    public BillingManager(MainActivity activity) {
        this.activity = activity;

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.v(TAG,"Creating IAB helper.");
        helper = new IabHelper(this.activity, MainActivity.publicKey);

        // Debug logging is turned off.
        helper.enableDebugLogging(false);

        // Start setup; the listener is called once setup completes.
        Log.v(TAG, "Starting setup.");
        // Setup is asynchronous, and inventory is queried only from its success callback, so a
        // failed setup leaves setupDone false and nothing is queried.
        helper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.v(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Setup failed.
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.v(TAG, "Setup Succeeded.");
                setupDone = true;
                queryInventory();
            }
        });
    }

    private void queryInventory() {

        Log.v(TAG,"start query inventory");

        // The query is skipped rather than queued, so a refresh requested while a post or helper
        // operation runs is dropped.
        if(isDisposed() || isBusy() || helper.isAsyncInProgress()) {
            return;
        }
        helper.queryInventoryAsync(queryInventoryListener);
    }

    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.v(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (isDisposed()) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            Log.v(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * isPayloadValid().
             */
            List<String> productIdsInInApp = inventory.getAllOwnedSkus("inapp");
            // Example: with owned SKUs A (valid payload) and B, only A is posted in this pass and
            // the loop stops.
            for (String productId: productIdsInInApp) {
                Purchase purchase = inventory.getPurchase(productId);

                // Post the first owned purchase with a valid payload.
                if (isPayloadValid(purchase)) {
                    Log.v(TAG, "We have Purchase. posting it: " + purchase);
                    postPurchase(purchase);
                    // Only one purchase is posted per query, which matches the single postInFlight
                    // flag.
                    break;
                }
            }

            Log.v(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    public void requestPurchase(String sku) {
        Log.v(TAG, "requestPurchase: sku = " + sku);

        String payload = payloadPrefix;

        Log.v(TAG, "Launching purchase flow.");
        // If the helper is busy the request is ignored without a message, and no progress
        // indicator is shown.
        if(helper.isAsyncInProgress()) {
            return ;
        }

        int requestCode = 4323;
        helper.launchPurchaseFlow(this.activity, sku, requestCode, purchaseListener, payload);

        // The progress indicator shown here is hidden by purchaseListener when the flow ends,
        // whether it succeeded or failed.
        setLoading(true);

    }

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // Hidden before the disposed check; setLoading itself does nothing once disposed.
            setLoading(false);
            // if we were disposed of in the meantime, quit.
            if (isDisposed()) return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                return;
            }

            if (!isPayloadValid(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.v(TAG, "Purchase successful.");

            // Only items of type "inapp" are posted; other types pass verification but nothing
            // further happens with them.
            if ("inapp".equals(purchase.getItemType())) {
                // Post the purchase to the server; it is consumed once the server confirms it.
                Log.v(TAG, "Purchase is gas. Starting gas consumption.");

                postPurchase(purchase);
            }
        }
    };

    private PostPurchaseTask.PostResultListener postResultListener =
            new PostPurchaseTask.PostResultListener() {

                @Override
                public void onPostResult(boolean success, Purchase purchase, String url) {

                    Log.v(TAG, "------- mHttpPostTaskListener.listen: " + success);

                    Log.v(TAG, purchase.toString());
                    Log.v(TAG, url);

                    // Cleared before the disposed check so the flag does not stay set after a
                    // reply arrives.
                    postInFlight = false;
                    if (!isDisposed()) {
                        // The server's result page is loaded whatever the outcome; on failure its
                        // URL is built from the error response.
                        activity.getWebView().loadUrl(url);

                        if (success) {
                            trackCoinPurchase(url);

                            // Consumption is skipped if the helper is busy; the item then stays
                            // owned, so a later inventory query posts it again.
                            if (!helper.isAsyncInProgress()) {
                                helper.consumeAsync(purchase, consumeListener);
                            }
                        }
                    }
                }
            };


    /**
     * Returns false once disposed; otherwise passes on the helper's answer on whether the result
     * belonged to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (isDisposed()) return false;
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    // Releases the helper and drops the activity reference.
    public void dispose() {
        Log.v(TAG, "Destroying helper.");
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
        // After this isDisposed is true and all listeners return early, so the manager cannot be
        // reused.
        activity = null;
    }

    // Verifies the developer payload of a purchase.
    boolean isPayloadValid(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payloadPrefix.equals(payload);
    }

    // Callback for when a consumption is finished
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (isDisposed()) return;

            if (result.isSuccess()) {
                Log.v(TAG, "Consumption successful. Provisioning.");
            }
            else {
                logError("Error while consuming: " + result);
            }
            Log.v(TAG, "End consumption flow.");
        }
    };
    /**
     * Does nothing once disposed; otherwise starts the background post to the coin purchase
     * endpoint, with postResultListener as its callback.
     */
    private void postPurchase(Purchase purchase) {
        Log.v(TAG, "------- startPostPurchase: " + purchase);
        if(isDisposed()) {
            return ;
        }
        String url = baseUrl + "r?_r=coin_purchase_android";
        PostPurchaseTask task =
                new PostPurchaseTask(activity,
                url, purchase, postResultListener);
        postInFlight = true;
        task.execute();

    }

    private boolean isDisposed()
    {
        // A null helper is the only disposed marker, and dispose is what sets it.
        return (helper == null);
    }

    /**
     * Returns false once disposed, leaving that case to the isDisposed check in queryInventory.
     */
    private boolean isBusy()
    {
        if(isDisposed()) {
            return false;
        }
        if(postInFlight) {
            return true;
        }
        if(helper.isAsyncInProgress()) {
            return true;
        }

        return false;
    }
    void setLoading(boolean loading) {
        if(isDisposed()) {
            return ;
        }
        if(loading) {
            activity.showProgress(true);
        }
        else {
            activity.hideProgress();
        }
    }

    void logError(String msg) {
        Log.e(TAG, "**** BillingManager Error: " + msg);
    }

    /**
     * Returns true when the URL was acted on (coin-disabled redirect or purchase start) and false
     * otherwise; an inventory refresh alone still returns false.
     */
    public boolean handleUrl(WebView view, String url) {

        boolean handled = true;

        if(isCoinTopUrl(url)) {
            // Billing is not set up yet, so show the coin-disabled page instead.
            view.loadUrl(baseUrl + "r?_p=views&_r=coin_disabled");
        } else {
            maybeRefreshInventory(url);

            // Example: a URL ending in "COIN_PURCHASE?id=coin_100" yields "coin_100" and starts a
            // purchase.
            String productId = extractProductId(url);
            if(productId != null) {
                requestPurchase(productId);
            } else {
                handled = false;
            }
        }

        return handled;
    }

    private String extractProductId(String url) {
        String productId = null;
        if(url != null) {
            String key = "COIN_PURCHASE?id=";
            int i = url.indexOf(key);
            if(i >= 0) {
                // Takes everything after the key, so any further query parameters become part of
                // the id.
                productId = url.substring(i + key.length());
                Log.v(TAG, "productID = " + productId);
            }
        }

        return productId;
    }

    private boolean isCoinTopUrl(String url) {
        // True only before setup succeeds; after that the coin top page is left to the WebView and
        // triggers an inventory refresh instead.
        return (url != null
                && url.indexOf("r?_r=coin_top") >= 0
                && ! setupDone
        );
    }

    private void maybeRefreshInventory(String url) {
        if(url != null && (
                url.contains("r?_r=coin_top") ||
                url.contains("r?_p=views&_r=coin_confirm") ||
                url.contains("CHECK_INVENTORY=true")
        )) {
            Log.v(TAG, "checkingInventry: " + url);
            queryInventory();
        }
    }


    private void trackCoinPurchase(String url) {

        if(isDisposed() || url == null) {
            return ;
        }

        Log.v(TAG, "coin tracking... " + url);

        Uri uri = Uri.parse(url);
        String tr = uri.getQueryParameter("tr");
        // Missing or unparsable values fall back to 0 and lead to the early return below.
        int coinId = MiscUtils.parseIntOrDefault(uri.getQueryParameter("id"), 0);
        float price = MiscUtils.parseFloatOrDefault(
                uri.getQueryParameter("p"), 0.0f);
        // Example: a result URL with tr set, id=3 and p=1.99 is tracked; without tr, or with id=0,
        // nothing is reported.
        if(MiscUtils.isEmpty(tr) || coinId <= 0 || price <= 0.0f) {
            return;
        }

        TrackingManager.getInstance().onCoinPurchased(activity, coinId, price);
        Log.v(TAG, "coin tracked: coin ID = " + coinId + ", price = " + price);
    }
}
