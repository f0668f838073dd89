package com.zenririo.aluthsongslk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: banners stay empty and hidden,
 * and an action gated by an interstitial runs at once.
 */
final class AdManager {

    private AdManager() { }

    static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    static void refresh() { }

    static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }

    static void onActivityStop(Activity activity) { }
}
