/*
 * Dialog click listener that forwards the dialog and the clicked button index to the static
 * ShopController.onResetShopConfirmed; it holds no state, so one shared instance serves all
 * callers.
 */
package com.valdedex.gameon.controller;

import android.content.DialogInterface;


final class ShopController$$Lambda$4 implements DialogInterface.OnClickListener {
    private static final ShopController$$Lambda$4 instance = new ShopController$$Lambda$4();

    private ShopController$$Lambda$4() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is passed on untouched, so telling one button from another is up to
        // onResetShopConfirmed.
        ShopController.onResetShopConfirmed(dialogInterface, i);
    }
}
