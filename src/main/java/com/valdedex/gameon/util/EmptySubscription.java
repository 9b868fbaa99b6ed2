package com.valdedex.gameon.util;

import rx.Subscription;

/**
 * Subscription that does nothing and always reports itself as unsubscribed.
 */
public final class EmptySubscription implements Subscription {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final EmptySubscription EMPTYSUBSCRIPTION = new EmptySubscription();

    @Override
    public void unsubscribe() {

    }

    @Override
    public boolean isUnsubscribed() {
        // Always reports unsubscribed, since there is nothing to cancel.
        return true;
    }

    public static Subscription emptySubscription() {
        return EMPTYSUBSCRIPTION;
    }
}
