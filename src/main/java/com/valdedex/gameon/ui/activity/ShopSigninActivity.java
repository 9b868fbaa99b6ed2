/*
 * Offers sign-in before shopping: the sign-in button starts registration through
 * Launch.registerActivity with "Shop" and true and then finishes, while close only finishes.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

public class ShopSigninActivity extends ModelActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_signin);

        RXUtil.onClick(findViewById(R.id.signin_button), v -> {
            Launch.registerActivity(this, "Shop", true);
            finish();
        });
        RXUtil.onClick(findViewById(R.id.close_button), v -> finish());
    }
}
