package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A store whose purchases complete as paid, which a test puts in place of the unpaid stand-in. */
public final class PaidStore extends InAppBillingStore {
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    /** Puts a paid store (true) or the unpaid stand-in (false) in place. */
    public static void setPaid(boolean paid) {
        setInstance(paid ? new PaidStore() : new InAppBillingStore());
    }

    @Override
    public synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<>(mOwned.values());
    }

    @Override
    public synchronized int buy(String packageName, String sku, String payload, Intent result) throws JSONException {
        final long now = System.currentTimeMillis();
        final String json = new JSONObject().put("orderId", "order." + now).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", now).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token." + sku + "." + now).toString();
        mOwned.put(sku, json);
        result.putExtra(RESPONSE_CODE, RESPONSE_OK).putExtra(PURCHASE_DATA, json);
        return Activity.RESULT_OK;
    }
}
