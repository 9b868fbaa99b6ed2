package com.valdedex.gameon.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * What an inventory query found: the user's purchases and the listings of the skus asked about.
 */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<>();
    final List<SkuDetails> mSkuDetails = new ArrayList<>();

    public List<Purchase> getPurchases() {
        return mPurchases;
    }

    public List<SkuDetails> getSkuDetails() {
        return mSkuDetails;
    }
}
