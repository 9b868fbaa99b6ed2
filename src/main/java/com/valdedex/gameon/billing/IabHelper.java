/*
 * Wraps the billing store singleton. startSetup checks billing support and keeps the service only
 * on success. queryInventory reads the purchases and sku listings into an Inventory.
 * launchPurchaseFlow calls buy and feeds the result straight into handleActivityResult, which also
 * serves results that come back through an activity. One pending purchase is tracked at a time
 * through the stored request code and listener, and listeners are called on the calling thread.
 */
package com.valdedex.gameon.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.valdedex.gameon.util.Log;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to the app store's billing service: setup, inventory (purchases and prices) and the
 * purchase flow, whose result comes back through handleActivityResult.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingStore.RESPONSE_OK;
    /**
     * Generic failure code, used when the store gave no data or reported success for a flow that
     * did not complete.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Negative local code for store JSON that could not be parsed.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final String mPackageName;
    /**
     * Null until startSetup succeeds. queryInventory and launchPurchaseFlow use it without a
     * check, so setup must succeed first.
     */
    private InAppBillingStore mService;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    public synchronized void startSetup(OnIabSetupFinishedListener listener) {
        final InAppBillingStore service = InAppBillingStore.getInstance();
        final int response = service.isBillingSupported(mPackageName);
        // On failure the previous service, if any, is kept.
        if (response == BILLING_RESPONSE_RESULT_OK) mService = service;
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing not supported."));
    }

    /** Reads the owned purchases and the listings of skus, then calls the listener. */
    public synchronized void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        try {
            // When parsing fails, whatever was read so far stays in inv, and the listener is still
            // called, but with IABHELPER_BAD_RESPONSE.
            for (String json : mService.getPurchases(mPackageName)) inv.mPurchases.add(new Purchase(json));
            for (String json : mService.getSkuDetails(mPackageName, skus)) inv.mSkuDetails.add(new SkuDetails(json));
        } catch (JSONException e) {
            Log.exception(TAG, e);
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data.");
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    /**
     * Starts buying a sku; extraData comes back as the purchase's developer payload. The store
     * answers with the result its screen gives the activity, handed on to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        final Intent data = new Intent();
        int resultCode;
        synchronized (this) {
            // The request code and listener are stored before buy, so handleActivityResult can
            // match the result to them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            try {
                resultCode = mService.buy(mPackageName, sku, extraData, data);
            } catch (JSONException e) {
                Log.exception(TAG, e);
                // Unparseable store data is treated like a cancelled purchase screen.
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        // Called outside the lock, because handleActivityResult takes the lock itself and then
        // calls the listener without it.
        handleActivityResult(requestCode, resultCode, data);
    }

    /** Ends a purchase flow started with requestCode; false if none waits for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        final OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            // Clearing the listener under the lock ends each flow once; a second result with the
            // same code returns false.
            if (requestCode != mRequestCode || mPurchaseListener == null) return false;
            listener = mPurchaseListener;
            mPurchaseListener = null;
        }
        // A missing response code counts as OK, while missing data counts as an error.
        final int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(InAppBillingStore.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        final String json = data == null ? null : data.getStringExtra(InAppBillingStore.PURCHASE_DATA);
        // Example: RESULT_CANCELED with response 0 reports 6, RESULT_OK with response 1 reports 1,
        // and OK with no purchase JSON reports 6.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || json == null) {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase not completed."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(json));
        } catch (JSONException e) {
            Log.exception(TAG, e);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
        }
        return true;
    }
}
