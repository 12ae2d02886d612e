/*
 * Holds one private SharedPreferences file for the ad code; a single shared instance is kept in a
 * static field that callers create on first use.
 */
package app.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPrefs {
    public static AdPrefs instance = null;
    public final SharedPreferences prefs;

    public AdPrefs(Context context) {
        prefs = context.getSharedPreferences("Ads.sharedName", Context.MODE_PRIVATE);
    }
}
