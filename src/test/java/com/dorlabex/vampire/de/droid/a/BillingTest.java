/*
 * Tests the coin shop's link handling and the purchase flow in BillingManager against a recording
 * BillingService subclass and the local game server. A test that needs a store registers it with
 * Host before start(), so the activity built there binds to it; the first getPurchases call marks
 * that billing setup has run. Purchases count as posted when the server receives
 * coin_purchase_android. Without billing, coin_top is redirected to coin_disabled; with billing,
 * unpaid or unverified buys post nothing, and a verified purchase is posted, shown on the
 * completion page and consumed only when the server's reply is OK.
 */
package com.dorlabex.vampire.de.droid.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlabex.vampire.de.droid.Host;
import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.a.a.IabResult;
import com.dorlabex.vampire.de.droid.a.a.Owned;
import com.dorlabex.vampire.de.droid.a.a.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BillingService;
import standin.GameServer;

/** Coin purchases through the links the page follows. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The developer payload expected in each buy call; purchases are built with it so they count
     * as this app's own.
     */
    private static final String PAYLOAD = "ThisIsAccelaPayload_" + BillingManager.class.getName();

    /** The stand-in as a test sets it: it records the calls, and may offer a buy screen and consume. */
    static class Store extends BillingService {
        /**
         * Written from whichever thread calls the store while the test thread polls it, so a
         * copy-on-write list keeps reads consistent.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * False defers every call to BillingService; true makes getBuyIntent return response code
         * 0 with a PendingIntent and consumePurchase report 0.
         */
        boolean paid;

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            calls.add("getPurchases");
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            calls.add("buy " + sku + " " + payload);
            if (!paid) {
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is set because newer Android versions require a mutability flag on
            // each PendingIntent.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            calls.add("consume " + purchaseToken);
            return paid ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    private GameServer server;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.device();
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Done per test rather than in setUp so a test can register its store with Host first.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The progress bar is VISIBLE while a purchase is in flight and INVISIBLE once it ends.
     */
    private int progress() {
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    private long posts() {
        return server.received().stream().filter(p -> "coin_purchase_android".equals(p.get("_r"))).count();
    }

    @Test
    public void withoutABillingServiceTheCoinShopIsDisabled() throws Exception {
        start();
        // Runs queued main-thread work from startup before the link is followed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // True means the app took the link itself and loaded coin_disabled in its place.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=coin_top"));
        assertEquals(MainActivity.baseUrl + "r?_p=views&_r=coin_disabled", lastLoaded());
    }

    @Test
    public void withTheStoreStandInTheShopLoadsAndAPurchaseEndsUnpaid() throws Exception {
        Store store = new Store();
        Host.store(store);
        start();
        // The sleep gives the rest of billing setup time to finish after the first inventory
        // query.
        Host.waitFor(() -> store.calls.contains("getPurchases"), 10);
        Thread.sleep(200);

        String coinTop = MainActivity.baseUrl + "r?_r=coin_top";
        // With billing up, coin_top is left to the WebView (false) and causes a second
        // getPurchases call.
        assertFalse(client.shouldOverrideUrlLoading(webView, coinTop));
        Host.waitFor(() -> store.calls.size() == 2, 10);
        assertEquals("getPurchases", store.calls.get(1));
        Thread.sleep(200);

        // The purchase link is taken over; the third call records sku c100 with the payload, and
        // with paid false no purchase reaches the server.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "COIN_PURCHASE?id=c100"));
        assertEquals(View.VISIBLE, progress());
        Host.waitFor(() -> progress() == View.INVISIBLE, 5);
        assertEquals("buy c100 " + PAYLOAD, store.calls.get(2));
        assertEquals(0, posts());

        store.paid = true;
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "COIN_PURCHASE?id=c500"));
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson("GPA.9", "c500", PAYLOAD))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // The result comes back through onActivityResult with request code 4323; its signature
        // does not verify, so even a paid purchase is not posted.
        shadowOf(activity).callOnActivityResult(4323, Activity.RESULT_OK, paid);
        Host.waitFor(() -> progress() == View.INVISIBLE, 5);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a purchase whose signature does not verify is not posted", 0, posts());
    }

    /**
     * Builds purchase JSON with purchaseState 0 and token "token-" + order, the token
     * consumePurchase receives: order GPA.1 gives "consume token-GPA.1".
     */
    private static String purchaseJson(String order, String sku, String payload) {
        return "{\"orderId\":\"" + order + "\",\"packageName\":\"com.dorlabex.vampire.de.droid\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"token-" + order + "\"}";
    }

    @Test
    public void anAcceptedPurchaseIsPostedShownAndConsumedOnlyWhenTheServerSaysOk() throws Exception {
        Store store = new Store();
        store.paid = true;
        Host.store(store);
        start();
        Host.waitFor(() -> store.calls.contains("getPurchases"), 10);
        Thread.sleep(200);
        // Reads the client's private linkHandler field to reach the BillingManager, so its
        // listeners can be fed purchases directly as if already verified.
        Field field = client.getClass().getDeclaredField("linkHandler");
        field.setAccessible(true);
        BillingManager billing = (BillingManager) field.get(client);

        String json = purchaseJson("GPA.1", "c100", PAYLOAD);
        billing.purchaseListener.onPurchaseFinished(new IabResult(0, "OK"), new Purchase("inapp", json, "c2ln"));
        // Waiting for the consume call means the post went out and the server's reply was OK.
        Host.waitFor(() -> store.calls.contains("consume token-GPA.1"), 10);
        Map<String, String> post = server.received().get(server.received().size() - 1);
        assertEquals(json, post.get("signed_data"));
        assertEquals("c2ln", post.get("signature"));
        assertEquals(MainActivity.getUuid(), post.get("uuid"));
        String page = lastLoaded();
        // The completion page is a baseUrl "r?" page with _r=coin_purchase_complete, id=100 for
        // sku c100, tr=1 and no rc parameter.
        assertTrue(page, page.startsWith(MainActivity.baseUrl + "r?") && page.contains("_r=coin_purchase_complete")
                && page.contains("id=100") && page.contains("tr=1") && !page.contains("rc="));

        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The inventory holds GPA.1 again plus GPA.2 with another payload; one more post arrives
        // (two in all), the reply is not OK, and the page goes to coin_purchase_error.
        billing.queryInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), Owned.inventory(
                new Purchase("inapp", purchaseJson("GPA.1", "c100", PAYLOAD), "c2ln"),
                new Purchase("inapp", purchaseJson("GPA.2", "c300", "another payload"), "c2ln")));
        Host.waitFor(() -> posts() == 2, 10);
        Host.waitFor(() -> lastLoaded().contains("coin_purchase_error"), 10);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a reply that is not OK consumes nothing", 1, store.calls.stream().filter(c -> c.startsWith("consume")).count());
        assertEquals("only the purchase with this app's payload is posted", 2, posts());
    }
}
