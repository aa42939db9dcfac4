/*
 * Binds to the Play Store's billing service and then runs purchases, inventory queries and
 * consumption against it, reporting each outcome to a listener as an IabResult. startSetup has to
 * succeed before the other calls, because service() throws until the connection has delivered a
 * binder; dispose ends everything. launchPurchaseFlow, queryInventoryAsync and consumeAsync each
 * claim a single async flag. The purchase flow releases it in handleActivityResult, which the host
 * activity must forward its results to. Inventory and consume release it in runAsync on a worker
 * thread.
 */
package com.dorlabex.vampire.de.droid.a.a;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Works with the Play Store's in-app billing service (API version 3): setup, the inventory of owned
 * in-app purchases, the purchase flow and consumption. Only one asynchronous operation runs at a
 * time, and every listener is called on the UI thread. Each purchase is verified against the
 * app's public key before it is reported.
 */
public class IabHelper {

    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * Codes the billing service itself returns; only these three are named here, and any other
     * numeric code from the service passes through responseCode unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes the helper makes for its own failures, all at -1001 and below; describe gives a text
     * for only some of them.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_NOT_SET_UP = -1011;

    /**
     * Every service call passes this type, and consume refuses a purchase of any other type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed to every service call; setup fails unless the service supports this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Setting the package on the intent limits the lookup and the bind to the store's own service.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so post runs a listener on the UI thread whichever thread the work
     * finished on.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    /**
     * Set when the connection delivers the binder and cleared on disconnect and dispose; every
     * call reaches it through service(), which checks it.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean setupDone;
    private boolean disposed;
    /**
     * Read and written only in synchronized methods, because runAsync clears it from a worker
     * thread.
     */
    private boolean asyncInProgress;

    /**
     * Kept from launchPurchaseFlow until handleActivityResult; a non-null listener marks a
     * purchase flow that is still waiting for its result.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // When nothing answers the bind intent, the failure is posted rather than called, so the
        // listener still runs later on the UI thread, after startSetup has returned.
        if (services == null || services.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A binder that arrives after dispose is ignored, and the setup listener is never
                // called.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // The service's answer becomes the result code, so any non-zero answer, such
                    // as 3 for billing unavailable, fails setup.
                    int response = service().isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (IabException | RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Could not ask the billing service: " + e);
                }
                setupDone = result.isSuccess();
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, calls fail through service() until Android connects again;
                // that reconnect runs onServiceConnected and calls the setup listener a second
                // time.
                service = null;
            }
        };
        // The result arrives later in onServiceConnected, so startSetup returns before the
        // listener is called.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and drops the service and any waiting purchase listener. Afterwards service() always
     * throws and runAsync drops late deliveries. disposed is never reset, so a later startSetup
     * binds but its binder is ignored.
     */
    public void dispose() {
        setupDone = false;
        if (connection != null && context != null) {
            context.unbindService(connection);
        }
        disposed = true;
        connection = null;
        service = null;
        purchaseListener = null;
    }

    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * A second operation started before the first ends throws IllegalStateException at once
     * instead of waiting.
     */
    private synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start " + operation + " while another async operation is in progress.");
        }
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String developerPayload) {
        // Claims the flag first; on the success path it stays claimed until handleActivityResult
        // sees this request code.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = responseCode(buy);
            // Anything other than response 0 together with a BUY_INTENT falls through to the
            // failure path.
            if (response == BILLING_RESPONSE_RESULT_OK && buy.getParcelable("BUY_INTENT") != null) {
                android.app.PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Saved before the store screen starts, so handleActivityResult can match the
                // result to this flow.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (IabException e) {
            failure = new IabResult(IABHELPER_NOT_SET_UP, e.getMessage());
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        // Each failure path releases the flag here and posts the failure, so the listener never
        // runs inside launchPurchaseFlow itself.
        flagEndAsync();
        final IabResult result = failure;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Reads the purchase the store returned; false when the result is not for the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow waiting, leaves the result to the caller and leaves
        // the async flag untouched.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so a second result with the same code returns false
        // instead of reporting twice.
        purchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Without a RESPONSE_CODE extra, responseCode yields 0, so resultCode alone decides.
        int response = responseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Example: RESULT_OK with code 0 parses and verifies the purchase; RESULT_OK with code 1
        // reports "Problem purchasing item." with code 1; RESULT_CANCELED reports
        // IABHELPER_USER_CANCELLED whatever the code.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase;
            try {
                // Missing data or a missing signature throws the same exception a bad JSON parse
                // would, so both are reported as a parse failure.
                if (purchaseData == null || signature == null) {
                    throw new JSONException("no purchase data or signature");
                }
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase that fails verification is still handed to the listener, with
            // IABHELPER_VERIFICATION_FAILED, so the caller can see its SKU.
            if (!verify(purchaseData, signature)) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        // Made here and filled on the worker thread; the listener gets this same object, partly
        // filled when the query fails after some purchases were added.
        final Inventory inventory = new Inventory();
        runAsync("Inventory refresh successful.", () -> queryPurchases(inventory),
                result -> listener.onQueryInventoryFinished(result, inventory));
    }

    /**
     * Pages through owned items until the service returns no continuation token; each page must
     * hold data and signature lists of equal length, paired by index.
     */
    private void queryPurchases(Inventory inventory) throws IabResultException {
        boolean verificationFailed = false;
        String continuationToken = null;
        try {
            // The first request passes a null token.
            do {
                Bundle owned = service().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = responseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabResultException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    throw new IabResultException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A purchase that fails verification is left out but the loop goes on, so
                    // verified ones stay in the inventory and the failure is raised once, after
                    // all pages.
                    if (verify(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                    } else {
                        logDebug("Purchase signature verification FAILED: " + data.get(i));
                        verificationFailed = true;
                    }
                }
                // An empty or absent token ends the loop.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            throw new IabResultException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabResultException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        } catch (IabException e) {
            throw new IabResultException(IABHELPER_NOT_SET_UP, e.getMessage());
        }
        if (verificationFailed) {
            throw new IabResultException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
        }
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        flagStartAsync("consume");
        // The success message is built before the work runs; a failure in consume replaces it with
        // the result it throws.
        runAsync("Successful consume of sku " + purchase.getSku(), () -> consume(purchase),
                result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Body of a background operation; it reports failure by throwing an IabResultException that
     * carries the result.
     */
    private interface Work {
        void run() throws IabResultException;
    }

    private interface Delivery {
        void deliver(IabResult result);
    }

    /** Runs the work off the UI thread, ends the async operation and delivers its result on the UI thread. */
    private void runAsync(final String success, final Work work, final Delivery delivery) {
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, success);
            try {
                work.run();
            } catch (IabResultException e) {
                result = e.getResult();
            }
            // The flag is released before the result is posted, so the listener can start the next
            // operation.
            flagEndAsync();
            final IabResult finalResult = result;
            post(() -> {
                // Results that arrive after dispose are dropped, and the listener is never called.
                if (!disposed) delivery.deliver(finalResult);
            });
        }).start();
    }

    private void consume(Purchase purchase) throws IabResultException {
        // Both checks come before any call to the service: first the item type, then a non-empty
        // token.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabResultException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new IabResultException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = service().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabResultException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabResultException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
        } catch (IabException e) {
            throw new IabResultException(IABHELPER_NOT_SET_UP, e.getMessage());
        }
    }

    /**
     * The one gate for every service call; launchPurchaseFlow, queryPurchases and consume turn its
     * IabException into IABHELPER_NOT_SET_UP.
     */
    private IInAppBillingService service() throws IabException {
        if (disposed || service == null) {
            throw new IabException("In-app billing is not set up.");
        }
        return service;
    }

    /** True only when the data is signed by the key of the app; with no key nothing verifies. */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is the Base64 form of an X.509-encoded RSA public key, decoded and parsed
            // again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A null bundle or a missing code counts as 0 (OK). Any Number, such as a Long, is narrowed to
     * int. Any other type, such as a String, gives IABHELPER_BAD_RESPONSE.
     */
    private static int responseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * IabResult uses this for its messages; a code with no case, such as -1002, comes out as
     * "-1002:Unknown".
     */
    static String describe(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            default: return code + ":Unknown";
        }
    }

    /**
     * Queues the runnable on the main looper even when called from the UI thread, so the listener
     * runs after the current call returns.
     */
    private void post(Runnable runnable) {
        uiHandler.post(runnable);
    }

    private void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }
}
