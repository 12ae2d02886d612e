/*
 * Manages one interstitial ad for an activity: it gets a JSON list of ads, picks an entry,
 * preloads its image with Glide and opens InterstitialActivity to show it. The constructor reuses
 * the list saved in preferences when it is less than 24 hours old and otherwise starts a
 * JsonDownloadTask, whose result is saved and passed to parseJson. parseJson builds the AdEntry
 * list, picks a starting index with selectListIndex and runs a load requested before the list
 * arrived. loadInterstitial fetches the chosen image, marks the ad loaded and posts an ADREQUEST
 * report through HttpPostTask, after which showInterstitial can start the activity. List index,
 * shown count, list version and the saved JSON with its time live in the shared AdPrefs
 * preferences.
 */
package app.ads.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import app.common.util.text.strings.TextTools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalbedex.ads.interstitial.InterstitialActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialManager implements HttpPostTask.ResponseListener {

    /**
     * Besides 0, the state is set to 1 after a list is parsed, 2 while an image loads, 4 once it
     * is ready and 5 after the ad activity is started.
     */
    public int adState = 0; //NONE
    /**
     * Set when loadInterstitial is called before a list exists; parseJson then runs the load, or
     * reportError clears it and tells the listener.
     */
    public boolean loadPending;
    /**
     * URL of the image variant that actually loaded; it is passed to the ad activity.
     */
    public String loadedUrl;
    /**
     * Non-null only after an image load succeeded; isAdLoaded tests exactly this.
     */
    public AdEntry loadedAd;
    public final AdPrefs store;
    public final Activity activity;
    /**
     * Non-null while a list download is running; cleared by parseJson unless the list is empty,
     * and when the download returns nothing.
     */
    public JsonDownloadTask downloadTask;
    public ArrayList<AdEntry> adList;
    /**
     * Position in adList of the ad to load next, persisted under AdsInterstitial.listIndex.
     */
    public int listIndex;
    public final int smallestWidthDp; // smallest screen side in dp (600 and up counts as tablet)
    /**
     * Selects the tablet image variants in loadInterstitial.
     */
    public boolean isTablet;
    public ActivityListener listener;
    /**
     * Width in dp measured once at construction; it is not updated on rotation.
     */
    public final int widthDp;
    public final String adName;
    /**
     * Read by showInterstitial; when false the show is deferred instead of started.
     */
    public boolean activityOnScreen;
    /**
     * Set by showInterstitial when the activity is not on screen; nothing in this class clears it.
     */
    public boolean showOnResume;
    /**
     * Persisted only through setShownCount.
     */
    public int shownCount;

    public InterstitialManager(Activity activity, String adName) {
        this.activity = activity;
        // The preferences wrapper is created once and then shared by every manager.
        if (AdPrefs.instance == null) {
            AdPrefs.instance = new AdPrefs(activity);
        }
        this.store = AdPrefs.instance;

        // Called only so the shared StoreChecker exists; the returned object is not kept here.
        StoreChecker.getInstance(activity, "", TextTools.resolve("", ""), TextTools.resolve("", ""));
        this.adName = adName;

        // Restores the list position and shown count saved by earlier runs.
        this.listIndex = this.store.prefs.getInt("AdsInterstitial.listIndex", 0);
        this.shownCount = this.store.prefs.getInt("AdsInterstitial.shownCount", 0);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = activity.getResources().getDisplayMetrics().density;
        int screenWidthPx = dm.widthPixels;
        // Pixels divided by density give dp: a 1080 px wide screen at density 2.75 gives 392 dp
        // after truncation.
        widthDp = (int) (screenWidthPx / scale);
        int heightDp = (int) (dm.heightPixels / scale);

        // The smaller side decides tablet status, so rotation does not change it: a 392 by 800 dp
        // screen gives 392, not a tablet.
        smallestWidthDp = Math.min(widthDp, heightDp);
        isTablet = smallestWidthDp >= 600;


        boolean haveOldList = false;
        // 0 means no list was ever saved, or a parse failure marked the saved list stale.
        long timeOfJson = this.store.prefs.getLong("AdsInterstitial.jsonTime", 0);
        if (timeOfJson != 0) {
            // A saved list older than 24 hours (86,400,000 ms) is downloaded again.
            if (System.currentTimeMillis() - timeOfJson > 24 * 60 * 60 * 1000)
                haveOldList = false;
            else
                haveOldList = true;
        } else haveOldList = false;

        if (!haveOldList) {
            Log.i("PromoInterstitial", "onInitialize Intersitial: don't have actual list. need to download");
            if (this.downloadTask == null) {
                Log.i("PromoInterstitial", "trying to download json...");
                this.downloadTask = new JsonDownloadTask();
                // The download runs on a background thread; parseJson follows in onPostExecute on
                // the main thread.
                this.downloadTask.execute(TextTools.resolve("", ""));
            } else {
                Log.i("PromoInterstitial", "skipping download. Already downloading");
            }

        } else {
            Log.i("PromoInterstitial", "onInitialize Insterstitial: have actual list.");
            // Parsed synchronously while listener is still null, so no interstitialListLoaded
            // callback is delivered for a cached list.
            String json = this.store.prefs.getString("AdsInterstitial.json", "");
            this.parseJson(json);
        }
    }

    public void setShownCount(int shownCount) {
        this.shownCount = shownCount;
        // commit writes synchronously, so the count is on disk when this returns.
        SharedPreferences.Editor editor = this.store.prefs.edit();
        editor.putInt("AdsInterstitial.shownCount", shownCount);
        editor.commit();
    }

    /**
     * Only a waiting load turns into an interstitialError callback, and the flag is cleared so it
     * fires once per request.
     */
    public void reportError(String message) {
        if (this.loadPending) {
            this.loadPending = false;
            if (this.listener != null) this.listener.interstitialError();
        }
    }

    public boolean isAdLoaded(){
        Log.i("PromoInterstitial", "isAdLoaded(). " + (this.loadedAd != null));
        return this.loadedAd != null;
    }

    public void loadInterstitial(){
        Log.i("PromoInterstitial", "loadInterstitial. Do we have list? " + (this.adList != null));
        final InterstitialManager thisManager = this;
        // Without a list the request is kept in loadPending and replayed by parseJson.
        if (this.adList != null) {
            this.adState = 2; // 2 - LOADING
            // Clearing the previous ad first makes isAdLoaded false until the new image is ready.
            this.loadedAd = null;
            this.loadedUrl = null;
            // An index saved from a longer list may be out of range for the current one, so it
            // falls back to 0.
            if (this.listIndex < 0 || this.listIndex >= this.adList.size()) this.listIndex = 0;
            final AdEntry ad = this.adList.get(this.listIndex);
            String imageUrl = ad.imageUrl;
            // Landscape prefers the tablet landscape image on tablets, then the landscape image;
            // portrait takes the tablet image on tablets; any missing variant leaves imageUrl.
            if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // horizontal
                if (this.isTablet && ad.tabletLandscapeImageUrl != null) imageUrl = ad.tabletLandscapeImageUrl;
                else if (ad.landscapeImageUrl != null) imageUrl = ad.landscapeImageUrl;
            } else {  // vertical
                if (this.isTablet && ad.tabletImageUrl != null) imageUrl = ad.tabletImageUrl;
            }
            // A final copy so the Glide callback can record which URL loaded.
            final String loadUrl = imageUrl;
            Log.i("PromoInterstitial", "loadInterstitial. trying to load " + imageUrl);

            // For a destroyed or finishing activity nothing is loaded and no callback fires, so
            // adState stays 2.
            if (this.activity != null && !this.activity.isDestroyed() && !this.activity.isFinishing()) {
                Glide.with(this.activity).load(imageUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Success records the ad, tells the listener and sends an ADREQUEST report
                        // whose outcome is only logged by response or errorResponse.
                        thisManager.adState = 4; // successful load
                        thisManager.loadedAd = ad;
                        thisManager.loadedUrl = loadUrl;
                        if (thisManager.listener != null) thisManager.listener.interstitialLoaded(ad);

                        Log.i("PromoInterstitial", "loadInterstitial. successfull=" + loadUrl + " package=" + ad.gpPackage);
                        (new HttpPostTask(thisManager.activity, thisManager))
                                .execute(thisManager.buildAdRequest("ADREQUEST", thisManager.activity.getPackageName(), ad.gpPackage, thisManager.adName, 2)); // 2 - INTERSTITIAL
                        // Returning false lets Glide go on with its normal handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Only the listener hears of the failure; adState stays 2 and loadedAd
                        // stays null.
                        if (thisManager.listener != null)
                            thisManager.listener.interstitialLoadFailed(e.getMessage());
                        Log.i("PromoInterstitial", "loadInterstitial. failed=" + e.getMessage());

                        return false;
                    }
                }).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
            } else {
                Log.i("PromoInterstitial", "cannot start glide. activity is null? " + (this.activity == null) +
                        (this.activity == null ? "" : (" isDestroyed=" + this.activity.isDestroyed() + " isFinishing=" + this.activity.isFinishing())));

            }
        } else {
            Log.i("PromoInterstitial", "loadInterstitial. Will load when list will be available");
            this.loadPending = true;
        }
    }

    /**
     * Builds the report, e.g. {"VERSION":1,"ACTION":"ADREQUEST",...,"AD_PLACEMENT":2}; returns
     * null if a put throws, which HttpPostTask answers with code -4.
     */
    public String buildAdRequest(String action, String packagePlayer, String packageAd, String adName, int placementType) {
        JSONObject json = new JSONObject();
        try {
            json.put("VERSION", 1);
            json.put("ACTION", action);
            json.put("PACKAGE_NAME", packagePlayer);
            json.put("PACKAGE_NAME_AD", packageAd);
            json.put("AD_NAME", adName);
            json.put("AD_PLACEMENT", placementType);

        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * Needs a positive "version" and an "interstitial" array. Every failure path calls reportError
     * and resets jsonTime to 0, so the next constructor downloads the list again.
     */
    public final void parseJson(String jsonString) {
        Log.i("PromoInterstitial", "parsing json...");
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            Log.i("PromoInterstitial", "parsing success");
        } catch (JSONException e) {
            Log.i("PromoInterstitial", "parsing failed: " + jsonString);
            // The null branch below reports again, but this call has already cleared loadPending,
            // so the listener hears only once.
            this.reportError("json new JSONObject error");
            SharedPreferences.Editor editor2 = this.store.prefs.edit();
            editor2.putLong("AdsInterstitial.jsonTime", 0);
            editor2.commit();
        }

        if (json != null) {
            int version = -1;
            try {
                // A missing or non-int version leaves -1 and takes the failure branch.
                version = json.getInt("version");
            } catch (JSONException e) {
            }
            Log.i("PromoInterstitial", "interstitial list version: " + version);
            if (version > 0) {
                int lastVersion = this.store.prefs.getInt("AdsInterstitial.lastVersion", -1);
                Log.i("PromoInterstitial", "last interstitial list version: " + lastVersion);
                // Only a strictly newer version is stored; for the first list ever seen,
                // lastVersion is -1 and the restored index is kept.
                if (version > lastVersion) {
                    // a newer list starts at its first entry; selectListIndex below stores it
                    if (lastVersion != -1) this.listIndex = 0;
                    SharedPreferences.Editor editor2 = this.store.prefs.edit();
                    editor2.putInt("AdsInterstitial.lastVersion", version);
                    editor2.commit();
                }
                JSONArray array = null;
                try {
                    array = json.getJSONArray("interstitial");
                } catch (JSONException e) {
                    Log.i("PromoBanner", "json.getJSONArra error");
                }
                // A missing array leaves list null, which is handled below as a failure.
                ArrayList<AdEntry> list = null;
                if (array != null) {
                    list = new ArrayList<AdEntry>();
                    // An entry lacking any key read with getString throws and is skipped, so the
                    // list keeps only the entries that parsed.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject jsonPart = array.getJSONObject(i);
                            String label = jsonPart.getString("");
                            String img_url = TextTools.readString("", jsonPart);
                            String img_land_url = TextTools.readString("interLandS", jsonPart);
                            String img_tab_land_url = TextTools.readString("interLandL", jsonPart);
                            String package_name = jsonPart.getString("gppackage");
                            String amazon_name = jsonPart.getString("ampackage");
                            String samsung_name = jsonPart.getString("sspackage");
                            String huawei_name = jsonPart.getString("hspackage");
                            String bckColorStr = TextTools.readString("", jsonPart);
                            int bckColor = Color.BLACK;
                            // If the color text is null or Color.parseColor rejects it, the
                            // background stays black.
                            if (bckColorStr != null) {
                                try {
                                    bckColor = Color.parseColor(bckColorStr);
                                } catch (Exception ce) {
                                }
                            }

                            list.add(new AdEntry(label, img_url, img_land_url, img_tab_land_url, bckColor, package_name, amazon_name, samsung_name, huawei_name));
                        } catch (JSONException ea) {
                            continue;
                        }
                    }
                }
                // The previous list is replaced even when the new one turns out empty.
                this.adList = list;


                // This early return happens before downloadTask is cleared at the end.
                if (this.adList == null || this.adList.size() == 0) {
                    if (this.adList == null) this.reportError("banners list returns null");
                    else
                        this.reportError("banners to display size is " + this.adList.size());
                    SharedPreferences.Editor editor2 = this.store.prefs.edit();
                    editor2.putLong("AdsInterstitial.jsonTime", 0);
                    editor2.commit();
                    return;
                }

                // Moves past entries that advertise this app before any load starts.
                this.selectListIndex(this.listIndex);
                this.adState = 1; // loaded list
                if (this.listener != null) this.listener.interstitialListLoaded();
                Log.i("PromoInterstitial", "loaded interstitial list succesfull");

                // A load requested before the list existed runs now.
                if (this.loadPending) {
                    this.loadPending = false;
                    this.loadInterstitial();
                }
            } else {
                this.reportError("Banner list version is " + version);
                SharedPreferences.Editor editor2 = this.store.prefs.edit();
                editor2.putLong("AdsInterstitial.jsonTime", 0);
                editor2.commit();

            }
        } else {
            this.reportError("json new JSONObject returns null");
            SharedPreferences.Editor editor2 = this.store.prefs.edit();
            editor2.putLong("AdsInterstitial.jsonTime", 0);
            editor2.commit();
        }

        // Reached on every path except the empty-list return.
        this.downloadTask = null;
    }

    /**
     * Starts at defIndex, or 0 if out of range, and walks forward, wrapping at the end, past
     * entries whose store packages equal this app's package. It stops at the first other entry or
     * after one full loop. Example: three entries, entry 1 advertises this app and entry 2 does
     * not, so defIndex 1 yields 2. The result is saved and becomes listIndex.
     */
    public final void selectListIndex(int defIndex) {
        // adList must be non-empty; parseJson checks that before calling.
        if (defIndex < 0 || defIndex > this.adList.size() - 1) defIndex = 0;
        AdEntry ad = this.adList.get(defIndex);
        boolean advertisesThisApp = false;
        int firstIndex = defIndex;
        // skip entries that advertise this app itself, unless every entry does
        do {
            advertisesThisApp = (ad.gpPackage != null && ad.gpPackage.compareTo(this.activity.getPackageName()) == 0)
                    || (ad.ssPackage != null && ad.ssPackage.compareTo(this.activity.getPackageName()) == 0) //samsung
                    || (ad.amPackage != null && ad.amPackage.compareTo(this.activity.getPackageName()) == 0); //amazon
            if (!advertisesThisApp) break;
            defIndex++;
            if (defIndex > this.adList.size() - 1) defIndex = 0;
            // Returning to the start means every entry matched, so the loop ends on the starting
            // index.
            if (defIndex == firstIndex) break;
            ad = this.adList.get(defIndex);
        } while (true);

        SharedPreferences.Editor sp = this.store.prefs.edit();
        sp.putInt("AdsInterstitial.listIndex", defIndex);
        sp.commit();
        this.listIndex = defIndex;
    }

    /**
     * Downloads the list text; as an inner class it writes its manager's preferences and calls its
     * parseJson.
     */
    public class JsonDownloadTask extends AsyncTask<String, Void, String> {
        public HttpURLConnection connection;
        public URL url = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {

            StringBuilder result = null;

            Log.i("PromoInterstitial", "downloading json from " + params[0]);
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            try {
                connection = (HttpURLConnection) url.openConnection();

                // 15 s read and 10 s connect limits bound how long a stalled server can hold the
                // background thread.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(10000);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                int response = connection.getResponseCode();
                // Only HTTP 200 is read; any other code or an IOException ends in null.
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                        result = new StringBuilder();

                        String nextLine = "";
                        // readLine drops line breaks, so a multi-line body is joined into one line
                        // before parsing.
                        while ((nextLine = reader.readLine()) != null) {
                            result.append(nextLine);
                        }
                        return result.toString();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even after the return inside the try, so the connection is closed in every
                // case.
                connection.disconnect();
            }
            return null;
        }


        @Override
        public void onPostExecute(String result) {
            // Time and text are saved before parsing; if parsing then fails, parseJson resets
            // jsonTime so the saved text is not reused.
            if (result != null && result.length() > 0) {
                Log.i("PromoInterstitial", "new json downloaded:|" + result + "|");
                SharedPreferences.Editor timeEditor = store.prefs.edit();
                timeEditor.putLong("AdsInterstitial.jsonTime", System.currentTimeMillis());
                timeEditor.commit();
                SharedPreferences.Editor jsonEditor = store.prefs.edit();
                jsonEditor.putString("AdsInterstitial.json", result);
                jsonEditor.commit();

                parseJson(result);

            } else {
                Log.i("PromoInterstitial", "new json not downloaded");
                // Cleared here because parseJson, which clears it otherwise, is not called on this
                // path.
                downloadTask = null;
                reportError("error while downloading from server =|" + result + "|");
            }
        }
    }


    @Override
    public void response(String responseString) {
        Log.i("PromoInterstitial", "HttpConection ok. string=" + (responseString != null ? responseString : "null"));
    }

    @Override
    public void errorResponse(int responseCode, String responseString) {
        Log.i("PromoInterstitial", "HttpConection error=" + responseCode + " string=" + (responseString != null ? responseString : "null"));
    }

    /**
     * Needs a loaded ad and a live activity. On screen it starts InterstitialActivity with the
     * image URL, store packages and background color as extras and sets state 5; off screen it
     * only sets showOnResume. loadedAd is not cleared, so isAdLoaded stays true after showing.
     */
    public void showInterstitial() {
        Log.i("PromoInterstitial", "showInterstitial(). " + !activity.isFinishing());
        if (this.isAdLoaded() && !activity.isFinishing()) {
            if (this.activityOnScreen) {
                Intent intent = new Intent(activity, InterstitialActivity.class);
                intent.putExtra("", loadedUrl);
                intent.putExtra("extra_gpPackage", loadedAd.gpPackage);
                intent.putExtra("extra_amPackage", loadedAd.amPackage);
                intent.putExtra("extra_ssPackage", loadedAd.ssPackage);
                intent.putExtra("", loadedAd.hsPackage);
                intent.putExtra("extra_bckColor",loadedAd.backgroundColor);
                // The request code identifies the ad activity's result in the caller's
                // onActivityResult.
                activity.startActivityForResult(intent, 48484);
                adState = 5; // 5 - RUNNING
            } else {
                this.showOnResume = true;
                Log.i("PromoInterstitial", "showInterstitial(). activity not on screen. will show resume");
            }
        } else {
            Log.i("PromoInterstitial", "showInterstitial(). No interstitialToShow");
        }
    }
}
