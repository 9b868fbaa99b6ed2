/*
 * Spice service that logs the thread count its parent would use and then always runs requests on
 * five threads instead.
 */
package com.valdedex.gameon.net;

import com.valdedex.gameon.util.Log;
import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;

public class GameOnSpiceService extends Jackson2SpringAndroidSpiceService {

    @Override
    public int getThreadCount() {
        int superThreadCount = super.getThreadCount();
        Log.v("GameOnSpiceService","Thread count: %d", superThreadCount);
        return 5;
    }
}
