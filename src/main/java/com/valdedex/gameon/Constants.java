package com.valdedex.gameon;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * Build flags, media types and the app's service settings.
 */
public class Constants {

    public static final boolean DEBUG = false;
    public static final boolean PRODUCTION = true;
    public static final boolean BETA = false;
    public static final boolean DEV = false;
    public static final boolean RELEASE = true;

    /** Degrees for Surface.ROTATION_0 to ROTATION_270. */
    public static final int[] ROTATIONS = {0, 90, 180, 270};

    /** What the action link of the help overlay does. */
    public enum HelpAction {
        EMAIL,
        LATER
    }

    /** The image types a post may hold. */
    public static final String[] IMAGE_TYPES = {"image/jpeg", "image/jpg", "image/png", "image/gif"};
    public static final Collection<String> sImageTypes = ImmutableSet.copyOf(IMAGE_TYPES);
    /** The images and videos the gallery may offer for a post. */
    public static final String[] UGC_TYPES = {"image/jpeg", "image/jpg", "image/png", "image/gif", "video/*"};

    /** The huddle API that the Retrofit requests are relative to. */
    public static final String HUDDLE_API_URL = "https://able.valdedex.com/v1/";
    public static final String PUBNUB_PUBLISH_KEY = "pub-gameon";
    public static final String PUBNUB_SUBSCRIBE_KEY = "sub-gameon";
    public static final String GCM_SENDER_ID = "gameon-push";
}
