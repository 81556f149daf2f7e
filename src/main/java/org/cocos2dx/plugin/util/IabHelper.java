/*
 * Calls must follow one order: construct with the base64 public key, call startSetup and wait for
 * a successful result, and only then launch a purchase, query the inventory or consume; those
 * throw IllegalStateException while setup isn't done. The bound service, the setup and dispose
 * flags and the one pending purchase flow (its request code and listener) are state shared across
 * these calls. A purchase result doesn't come back by itself: the activity must pass its
 * onActivityResult arguments to handleActivityResult. Inventory and consume work is posted to a
 * main-looper Handler, so those service calls run on the main thread, while launchPurchaseFlow
 * calls the service on the caller's thread.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3): setup, inventory, purchase flow
 * and consumption. Every purchase the service hands over is checked against the app's public key
 * (SHA1withRSA over its JSON, the key base64 X.509); one whose signature fails is not accepted.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own result codes are negative, which keeps them apart from the service's
     * response codes such as 0 and 3 above; IabResult carries either kind.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent as the itemType argument of the service calls and stored on each Purchase and
     * SkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys for reading the Bundles and Intent extras that the service returns;
     * GET_SKU_DETAILS_ITEM_LIST is the only key written, into the getSkuDetails request.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Passed as the API version in every service call, both the support checks and the operations.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context does the binding and supplies the package name for every service
     * call.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Tasks posted here run on the main thread; queryInventoryAsync and consumeAsync use it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set true only in onServiceConnected once in-app billing is confirmed, and set back to false
     * by dispose; checkSetupDone reads it.
     */
    private boolean mSetupDone = false;
    /**
     * Once dispose sets it, it never clears: a later connection is ignored and queued tasks skip
     * their listeners.
     */
    private boolean mDisposed = false;
    /**
     * Decides whether queryInventoryAsync also queries subscriptions.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The request code and listener of the purchase flow in progress. There is one flow at a time,
     * since a new launch overwrites both; handleActivityResult matches on them and clears the
     * listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, whatever context the caller passes.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service and checks that it supports in-app billing v3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callback finishes setup: it turns the binder into the service interface
        // and checks support before reporting.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If the helper was disposed before the connection arrived, it stays unset and the
                // setup listener is never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                // asInterface yields null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: any code other than 0, e.g. 3, is passed on as
                    // the setup result, and mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-zero answer only leaves
                    // mSubscriptionsSupported false, and setup still succeeds.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("Billing set up; subscriptions " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The intent names the Play Store package explicitly, because Android only binds services
        // through explicit intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails at once, the listener hears 'unavailable' right away; otherwise it
        // hears later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Leaves the helper unusable for good: operations then throw from checkSetupDone, and calling
     * startSetup again gets a connection that it ignores.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            // Unbinding needs the same connection object that was bound, which is why mServiceConn
            // is kept.
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /**
     * Throws rather than returning, so each public operation fails on the caller's thread before
     * touching mService.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Asks the service for a buy intent and starts it; the result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        // Unlike the other operations, this one calls the service directly on the caller's thread
        // and reports remote and intent failures through the listener instead of throwing.
        checkSetupDone("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
                    extraData);
            // A Bundle without RESPONSE_CODE reads as 0, that is OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts, so handleActivityResult can recognise the result
            // that comes back with this request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent adds no fill-in data, and the three zeros change no flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that no later activity result is taken for a flow that never started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the purchase flow's activity result. Returns false when the result is not for the
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both must match. For example, after a launch with 10001, a result with 10001 is handled
        // and returns true, while any other code, or a second result after the first, returns
        // false so the caller can route it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow is reported only once, and a listener that
        // starts a new flow keeps its own registration.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, which leaves the decision to resultCode and the
        // signature check.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // The outcomes are: RESULT_OK with code 0 goes on to verification; RESULT_OK with another
        // code, e.g. 7, reports that code; RESULT_CANCELED reports -1005; any other resultCode
        // reports -1006. Each branch calls the listener exactly once.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Verification runs before parsing, so a purchase with a bad or missing signature
            // never becomes a Purchase object.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature));
            } catch (JSONException e) {
                // Data that verified but isn't a JSON object is reported as a bad response with no
                // purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the details of the owned skus and
     * of the given ones; the listener gets the inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        // Checked before posting, so a helper that isn't set up throws here rather than inside the
        // main-thread task.
        checkSetupDone("queryInventory");
        mHandler.post(new Runnable() {
            public void run() {
                // A dispose between posting and running drops the task, and the listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                // Subscriptions are queried only when setup found them supported; otherwise the
                // loop covers in-app items alone.
                String[] itemTypes = mSubscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}
                        : new String[] {ITEM_TYPE_INAPP};
                try {
                    for (String itemType : itemTypes) {
                        // Purchases are queried first because querySkuDetails adds the skus just
                        // found owned to its details request.
                        int response = queryPurchases(inv, itemType);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            // The extra sku list is picked by type: moreItemSkus for in-app items,
                            // moreSubsSkus for subscriptions.
                            response = querySkuDetails(itemType, inv,
                                    ITEM_TYPE_INAPP.equals(itemType) ? moreItemSkus : moreSubsSkus);
                        }
                        // The first non-zero code stops the loop, yet the listener still gets the
                        // inventory gathered so far. For example, if the in-app queries succeed
                        // and the subscription purchase query returns 6, the result is 6, with the
                        // in-app purchases and details filled in.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory (querying " + itemType + ").");
                            break;
                        }
                    }
                } catch (RemoteException e) {
                    // Exceptions also leave the partly filled inventory in place, and it still
                    // reaches the listener below.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // The two lists run in parallel: signature i belongs to purchase data i.
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        for (int i = 0; i < purchaseDataList.size(); i++) {
            // A purchase that fails verification is logged and left out; it doesn't turn the query
            // into an error.
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification FAILED, not adding: " + purchaseDataList.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Builds the request from this type's owned skus, followed by the extra skus not yet
        // listed; e.g. owned [a] and extras [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase purchase : inv.getAllPurchases()) {
            if (itemType.equals(purchase.getItemType())) {
                skuList.add(purchase.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask for, no service call is made and the query counts as successful.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Each returned JSON entry becomes one SkuDetails; Inventory keys them by sku, so for a
        // repeated sku the last one is kept.
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase so that it can be bought again; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        mHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) {
                    return;
                }
                IabResult result;
                try {
                    // The token identifies the purchase to the service; Purchase takes it from the
                    // JSON's token or purchaseToken field.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The response code is passed through as it is, so a non-zero answer reaches
                    // the listener as a failed IabResult rather than as an exception.
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                            : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
                }
                // The listener is called for success and failure alike, with the same purchase
                // that was passed in.
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * True only when the signature is the app's key's SHA1withRSA signature over signedData.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Any empty input makes the check fail without trying the signature.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the JSON string exactly as the service sent it, so it must be
            // checked on that string and not on a reformatted one.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
