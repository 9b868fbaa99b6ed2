// Stand-in for rxbroadcast (com.cantrowitz.rxbroadcast): broadcasts as an RxJava 1 Observable.
package com.cantrowitz.rxbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.Observable;
import rx.subscriptions.Subscriptions;

public final class RxBroadcast {

    private RxBroadcast() {
    }

    /** Registers a receiver for the filter on subscribe, emits each intent, unregisters on unsubscribe. */
    public static Observable<Intent> fromBroadcast(Context context, IntentFilter intentFilter) {
        return Observable.create(subscriber -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    subscriber.onNext(intent);
                }
            };
            context.registerReceiver(receiver, intentFilter);
            subscriber.add(Subscriptions.create(() -> context.unregisterReceiver(receiver)));
        });
    }
}
