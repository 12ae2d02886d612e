/*
 * Sets up shared state for the ad tests: it resets singletons, makes the network look down, seeds
 * the cached list in preferences, and builds list JSON and AdEntry values. Tests call offlineAds
 * first, so no instance from an earlier test lingers.
 */
package app.ads.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the ad tests share. */
public final class AdTestSupport {

    /**
     * Clears the singletons that outlive a test, runs AsyncTasks in place and takes the network
     * down, so the ad events end in errorResponse(-1) instead of reaching for a server.
     */
    public static void offlineAds() {
        // Both are held statically across tests; clearing them keeps one test's stored state from
        // reaching the next.
        AdPrefs.instance = null;
        StoreChecker.instance = null;
        // AsyncTask background work then runs at once on the calling thread; its results still
        // wait on the main looper, which the tests idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The permission lets a connectivity check read the network state, which the next line
        // sets to none.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Stores a list as downloaded just now; the next InterstitialManager parses it. */
    public static void cacheList(String json) {
        // A new AdPrefs replaces any earlier one, and commit writes synchronously, so a manager
        // built right after sees the list and a fresh time.
        AdPrefs.instance = new AdPrefs(RuntimeEnvironment.getApplication());
        AdPrefs.instance.prefs.edit().putLong("AdsInterstitial.jsonTime", System.currentTimeMillis())
                .putString("AdsInterstitial.json", json).commit();
    }

    public static String list(int version, String... entries) {
        // e.g. list(3, a, b) gives {"version":3,"interstitial":[a,b]}.
        return "{\"version\":" + version + ",\"interstitial\":[" + String.join(",", entries) + "]}";
    }

    /** A list entry: the image URL stands under the hidden key "", as the code reads it. */
    public static String entry(String imageUrl, String gpPackage) {
        return "{\"\":\"" + imageUrl + "\",\"gppackage\":\"" + gpPackage + "\",\"ampackage\":\"am." + gpPackage
                + "\",\"sspackage\":\"ss." + gpPackage + "\",\"hspackage\":\"hs." + gpPackage + "\"}";
    }

    public static AdEntry ad(String gpPackage) {
        // A ready-made entry with a red background and no landscape images, for tests that never
        // parse a list.
        return new AdEntry("Ad", "file:/ad.png", null, null, Color.RED, gpPackage, "am." + gpPackage, "ss." + gpPackage, "hs." + gpPackage);
    }
}
