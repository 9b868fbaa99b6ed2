// Stands in for the app store's in-app billing service (the Google Play billing service that the
// app binds to). It lists one price for every product asked about, owns nothing and ends every
// purchase unpaid, as a user who backs out of the payment dialog. Only tests may turn on paid
// purchases, through the package-private setPaid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStore {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static final InAppBillingStore INSTANCE = new InAppBillingStore();
    private static final String PRICE = "$0.99";

    private boolean mPaid;
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    public static InAppBillingStore getInstance() {
        return INSTANCE;
    }

    /** Test hook: lets purchases complete as paid (true) or end unpaid (false). */
    static synchronized void setPaid(boolean paid) {
        INSTANCE.mPaid = paid;
        if (!paid) INSTANCE.mOwned.clear();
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

    /** The JSON purchase records of what this user owns. */
    public synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<>(mOwned.values());
    }

    /**
     * Runs the purchase dialog for a sku and fills result with what the store's screen would
     * return to the activity. Returns that activity result code.
     */
    public synchronized int buy(String packageName, String sku, String payload, Intent result) throws JSONException {
        if (!mPaid) {
            result.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        final long now = System.currentTimeMillis();
        final String json = new JSONObject().put("orderId", "order." + now).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", now).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token." + sku + "." + now).toString();
        mOwned.put(sku, json);
        result.putExtra(RESPONSE_CODE, RESPONSE_OK).putExtra(PURCHASE_DATA, json);
        return Activity.RESULT_OK;
    }
}
