/*
 * Both static calls have empty bodies, so they ignore their arguments and return at once; the
 * private constructor prevents instances.
 */
package com.miritix.rosemuhando;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is available here, so no ad is ever loaded and the
 * screens' ad layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout; the layout is left empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the loaded ads; there are none.
     */
    public static void refresh() {
    }
}
