/*
 * Stand-in for the AdBuddiz ad SDK, an ad service that is not rebuilt here: it shows nothing,
 * logs each ad it would show and counts them in shownAds, which a test reads.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public class AdBuddiz {
    public static int shownAds;
    private static boolean cached;

    /**
     * Ready at once here, whatever the activity; the real SDK fetches ads over the network first,
     * so readiness comes later or not at all.
     */
    public static void cacheAds(Activity activity) {
        cached = true;
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return cached;
    }

    public static void showAd(Activity activity) {
        shownAds++;
        Log.i("AdBuddiz", "Ad " + shownAds + " would show now");
    }
}
