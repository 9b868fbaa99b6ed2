/*
 * Fetches schedules with a plain GET to a fixed endpoint and parses the reply as a
 * SchedulesResponse.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

public class SchedulesRequest extends GOSpringAndroidSpiceRequest<SchedulesResponse> {
    private static final String TAG = SchedulesRequest.class.getSimpleName();

    private final String url = "https://api.sports.example/v1/schedules";

    public SchedulesRequest() {
        super(SchedulesResponse.class);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public SchedulesResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(this.url, SchedulesResponse.class);
    }

    /**
     * The key is the constant URL, so every instance shares one cached result.
     */
    public String createCacheKey() {
        return this.url;
    }
}
