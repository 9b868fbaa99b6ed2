// Stands in for the app store's in-app billing service (the Google Play billing service that the
// app binds to). It lists one price for every product asked about, owns nothing and ends every
// purchase unpaid, as a user who backs out of the payment dialog. Only a test may put another
// store in its place, through the package-private setInstance.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingStore {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static InAppBillingStore sInstance = new InAppBillingStore();
    private static final String PRICE = "$0.99";

    public static synchronized InAppBillingStore getInstance() {
        return sInstance;
    }

    /** Test hook: puts another store in this one's place. */
    static synchronized void setInstance(InAppBillingStore store) {
        sInstance = store;
    }

    public int isBillingSupported(String packageName) {
        return RESPONSE_OK;
    }

    /** One JSON product listing for each sku. */
    public List<String> getSkuDetails(String packageName, List<String> skus) throws JSONException {
        final List<String> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", PRICE).put("title", sku).toString());
        }
        return details;
    }

    /** The JSON purchase records of what this user owns: nothing. */
    public synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<>();
    }

    /**
     * Runs the purchase dialog for a sku and fills result with what the store's screen would
     * return to the activity: the user backed out. Returns that activity result code.
     */
    public synchronized int buy(String packageName, String sku, String payload, Intent result) throws JSONException {
        result.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
        return Activity.RESULT_CANCELED;
    }
}
