package com.valdedex.gameon.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one product: its sku and formatted price (e.g. "$0.99").
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
