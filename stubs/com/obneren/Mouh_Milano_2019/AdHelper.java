package com.obneren.Mouh_Milano_2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads. The screens call it
 * to put an ad into their ad container and to refresh it when they return.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load an ad into the container; the container stays empty and takes no room.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Would refresh the ads of a screen that returns to the front.
     */
    public static void reload() {
    }
}
