/*
 * Parses a store purchase from its JSON once, on construction, and keeps the raw text so it can be
 * posted as a receipt. A missing productId or malformed JSON throws JSONException.
 */
package com.valdedex.gameon.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase record from the store, read from its JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSku = o.getString("productId");
        // A missing payload gives null rather than an empty string.
        mDeveloperPayload = o.optString("developerPayload", null);
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
