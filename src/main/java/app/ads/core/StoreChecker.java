/*
 * Records once, at construction, whether several store app packages are installed, keeping a
 * single shared instance in a static field. getInstance builds it on the first call only, and
 * later calls get that same object whatever arguments they pass.
 */
package app.ads.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class StoreChecker {
    public static StoreChecker instance = null;

    public final String key;
    public final boolean hasPlayStore, hasAmazonStore, hasSamsungStore, hasEmptyPackage;

    public StoreChecker(Context context, String key) {
        hasPlayStore = isPackageInstalled("com.android.vending", context); // "com.android.vending"
        hasAmazonStore = isPackageInstalled("com.amazon.mShop.android", context); // "com.amazon.mShop.android"
        // Either of the two package names counts as the store being present.
        hasSamsungStore = isPackageInstalled("com.sec.android.app.sns3", context) || isPackageInstalled("com.sec.android.app.samsungapps", context); // "com.sec.android.app.sns3"
        hasEmptyPackage = isPackageInstalled("", context);
        this.key = key;
    }

    public static StoreChecker getInstance(Context context, String storeKey1, String storeKey2, String userKey) {
        if (instance == null) {
            instance = new StoreChecker(context, userKey);
        }
        return instance;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        // Names of three characters or fewer are reported as not installed without asking
        // PackageManager.
        if (packagename.length() > 3) {
            PackageManager pm = context.getPackageManager();
            try {
                // The lookup succeeding means installed; NameNotFoundException means not
                // installed.
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
