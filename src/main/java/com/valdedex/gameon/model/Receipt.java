package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's record of a verified purchase: the pack and SKU bought, and whether the purchase
 * was found valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Receipt extends Event {

    private String packId;
    private String sku;
    private boolean valid;

    public String getPackId() {
        return packId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isValid() {
        return valid;
    }
}
