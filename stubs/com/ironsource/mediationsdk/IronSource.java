// Stand-in for the IronSource mediation SDK, an ad network that no registry here serves: only the
// members this app calls. It has no fill: no interstitial is ever ready, a load answers
// onInterstitialAdLoadFailed and a show onInterstitialAdShowFailed.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL
    }

    public static InterstitialListener interstitialListener;

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void loadInterstitial() {
        if (interstitialListener != null) {
            // The listener is called at once, inside the load call, where the SDK answers later.
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(-1, "no fill"));
        }
    }

    public static void showInterstitial() {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(-1, "no interstitial ready"));
        }
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
