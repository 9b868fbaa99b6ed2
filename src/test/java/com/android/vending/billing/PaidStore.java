package com.android.vending.billing;

/** Lets a test turn on paid purchases in the billing stand-in, and back off. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void setPaid(boolean paid) {
        InAppBillingStore.setPaid(paid);
    }
}
