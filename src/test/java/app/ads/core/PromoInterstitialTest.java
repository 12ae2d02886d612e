/*
 * Tests the promo ad flow end to end under Robolectric. It covers lists that are cached or fetched
 * from a loopback HTTP server, the parse rules, image choice by screen shape, the show path
 * through MenuActivity, the ad screen's results and the event poster's failures. Each test starts
 * offline, with cleared singletons, a bare host activity and a new server. Async work is driven by
 * idling the main looper. The recorder turns callbacks into strings, so whole event orders can be
 * compared.
 */
package app.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalbedex.ads.interstitial.InterstitialActivity;
import com.zalbedex.virtualcoladrinkingsimulator.icola.MenuActivity;
import com.zalbedex.virtualcoladrinkingsimulator.icola.R;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's own promo interstitial: its list, its image load, its screen and its events. */
@RunWith(RobolectricTestRunner.class)
public class PromoInterstitialTest {

    /**
     * Every callback appends here in order; tests compare the whole list, so an extra or missing
     * event fails them.
     */
    private final List<String> told = new ArrayList<String>();
    private final ActivityListener recorder = new ActivityListener() {
        public void interstitialError() { told.add("error"); }
        public void interstitialLoaded(AdEntry ad) { told.add("loaded " + ad.gpPackage); }
        public void interstitialLoadFailed(String message) { told.add("failed"); }
        public void interstitialListLoaded() { told.add("list"); }
    };
    private Activity host;
    private HttpServer server;
    private String base;

    @Before
    public void hostAndServer() throws Exception {
        AdTestSupport.offlineAds();
        // A bare activity is enough to host the manager; its resources also supply the image bytes
        // served for all three image paths.
        this.host = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] png;
        try (InputStream in = this.host.getResources().openRawResource(R.drawable.cola_bubble)) {
            png = in.readAllBytes();
        }
        // serves the list and the three images on this machine's loopback
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/list.json") ? list().getBytes(StandardCharsets.UTF_8)
                    : Arrays.asList("/port.png", "/land.png", "/tabland.png").contains(path) ? png : null;
            // Unknown paths answer 404 with length -1, meaning no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // Port 0 let the system pick a free port, which is read back here once the server has
        // started.
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) shuts down at once, freeing the server before the next test makes its own.
        this.server.stop(0);
    }

    private String list() {
        // Adds the two landscape keys before the entry's closing brace; replace hits every }, but
        // the entry has only one.
        return AdTestSupport.list(3, AdTestSupport.entry(this.base + "/port.png", "com.example.game").replace("}",
                ",\"interLandS\":\"" + this.base + "/land.png\",\"interLandL\":\"" + this.base + "/tabland.png\"}"));
    }

    private InterstitialManager manager() {
        InterstitialManager manager = new InterstitialManager(this.host, "MainInterstitial");
        // Set after construction, so any event raised inside the constructor reaches no recorder.
        manager.listener = this.recorder;
        return manager;
    }

    private static void idle() {
        // Delivers posted work such as AsyncTask results and image load callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listCachedWithinADayIsParsedAtConstruction() {
        AdTestSupport.cacheList(list());
        InterstitialManager manager = manager();
        // A cached list stored just now starts no download, and its parse leaves adState at 1.
        assertNull(manager.downloadTask);
        assertEquals(1, manager.adState);
        AdEntry ad = manager.adList.get(0);
        assertEquals(this.base + "/port.png", ad.imageUrl);
        assertEquals(this.base + "/land.png", ad.landscapeImageUrl);
        assertEquals(this.base + "/tabland.png", ad.tabletLandscapeImageUrl);
        assertNull(ad.tabletImageUrl);
        assertEquals(Arrays.asList("com.example.game", "am.com.example.game", "ss.com.example.game", "hs.com.example.game"),
                Arrays.asList(ad.gpPackage, ad.amPackage, ad.ssPackage, ad.hsPackage));
        // the colour's key holds the image URL here, so the colour falls back to black
        assertEquals(Color.BLACK, ad.backgroundColor);
    }

    @Test
    public void downloadedListIsStoredWithItsTimeAndParsed() {
        InterstitialManager manager = manager();
        assertNull(manager.adList);
        // Without a cache the list stays null until this task fetches it from the loopback server.
        manager.new JsonDownloadTask().execute(this.base + "/list.json");
        idle();
        assertEquals(list(), manager.store.prefs.getString("AdsInterstitial.json", ""));
        // 5000 ms allows for a slow run while still proving the time was written now, not left at
        // 0.
        assertTrue(System.currentTimeMillis() - manager.store.prefs.getLong("AdsInterstitial.jsonTime", 0) < 5000);
        assertEquals("com.example.game", manager.adList.get(0).gpPackage);
        assertEquals(Arrays.asList("list"), this.told);
    }

    @Test
    public void listRulesVersionRequiredKeysEmptyListAndSelfAds() throws Exception {
        InterstitialManager manager = manager();
        String self = AdTestSupport.entry("file:/self.png", this.host.getPackageName());
        String incomplete = AdTestSupport.entry("file:/x.png", "com.example.x").replace(",\"gppackage\":\"com.example.x\"", "");

        // Stored time 1 and a pending load; version 0 is rejected, the list stays null and the
        // time drops to 0.
        manager.store.prefs.edit().putLong("AdsInterstitial.jsonTime", 1).commit();
        manager.loadPending = true;
        manager.parseJson(AdTestSupport.list(0, self));
        assertNull(manager.adList);
        assertEquals(0, manager.store.prefs.getLong("AdsInterstitial.jsonTime", -1));

        manager.store.prefs.edit().putLong("AdsInterstitial.jsonTime", 1).commit();
        manager.loadPending = true;
        // With its gppackage removed the entry is dropped, leaving an empty list that is treated
        // as a failure too, with one more error and the time reset again.
        manager.parseJson(AdTestSupport.list(1, incomplete));
        assertEquals(0, manager.adList.size());
        assertEquals(0, manager.store.prefs.getLong("AdsInterstitial.jsonTime", -1));
        assertEquals(Arrays.asList("error", "error"), this.told);

        // Of self, incomplete and b, the incomplete entry is dropped, leaving [self, b]; the index
        // skips the app's own ad to 1 and is saved under AdsInterstitial.listIndex.
        manager.parseJson(AdTestSupport.list(1, self, incomplete, AdTestSupport.entry("file:/b.png", "com.example.b")));
        assertEquals(2, manager.adList.size());
        assertEquals(1, manager.listIndex);
        assertEquals(1, manager.store.prefs.getInt("AdsInterstitial.listIndex", 0));

        // a list of this app's own ads alone keeps its first entry instead of searching forever
        Thread onlySelf = new Thread(() -> manager.parseJson(AdTestSupport.list(1, self)));
        // A daemon thread with a 5 s join turns an endless search into a failed assertion instead
        // of a hung run.
        onlySelf.setDaemon(true);
        onlySelf.start();
        onlySelf.join(5000);
        assertFalse(onlySelf.isAlive());
        assertEquals(0, manager.listIndex);
    }

    @Test
    public void loadedImageMakesTheAdReady() {
        AdTestSupport.cacheList(list());
        InterstitialManager manager = manager();
        manager.loadInterstitial();
        // adState is 2 while the image loads and 4 once it arrives; the default portrait phone
        // screen takes the portrait image.
        assertEquals(2, manager.adState);
        idle();
        assertEquals(4, manager.adState);
        assertSame(manager.adList.get(0), manager.loadedAd);
        assertEquals(this.base + "/port.png", manager.loadedUrl);
        assertEquals(Arrays.asList("loaded com.example.game"), this.told);
    }

    private String loadedUrlOn(String qualifiers) {
        // The new qualifiers apply to the manager built next, which reuses the list the calling
        // test cached.
        RuntimeEnvironment.setQualifiers(qualifiers);
        InterstitialManager manager = manager();
        manager.loadInterstitial();
        idle();
        return manager.loadedUrl;
    }

    @Test
    public void imageIsChosenForOrientationAndTablet() {
        AdTestSupport.cacheList(list());
        // 800 by 599 dp in landscape has a smaller side of 599, below 600, so it counts as a phone
        // and gets the land image.
        assertEquals(this.base + "/land.png", loadedUrlOn("w800dp-h599dp-land"));
        // a screen whose smaller side is 600 dp counts as a tablet
        assertEquals(this.base + "/tabland.png", loadedUrlOn("w960dp-h600dp-land"));
        // no list key gives a tablet portrait image
        assertEquals(this.base + "/port.png", loadedUrlOn("w800dp-h1280dp-port"));
    }

    @Test
    public void failedImageIsReportedAndALoadWaitsForTheList() {
        InterstitialManager manager = manager();
        manager.loadInterstitial();
        // With no list yet, loading only marks itself pending; the parse then starts the load,
        // hence adState 2 right after parseJson.
        assertTrue(manager.loadPending);
        manager.parseJson(AdTestSupport.list(1, AdTestSupport.entry("file:/missing.png", "com.example.game")));
        assertEquals(2, manager.adState);
        idle();
        // file:/missing.png cannot be read, so no ad is kept, and the list event is followed by
        // one failure.
        assertNull(manager.loadedAd);
        assertEquals(Arrays.asList("list", "failed"), this.told);
    }

    @Test
    public void showStartsTheAdScreenOrWaitsForTheMenusResume() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        // Setting loadedAd by hand gives show a finished ad without a load.
        menu.interstitial.loadedAd = AdTestSupport.ad("com.example.game");
        // While paused, showInterstitial starts nothing and only sets showOnResume.
        controller.pause();
        menu.interstitial.showInterstitial();
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        assertTrue(menu.interstitial.showOnResume);

        // Resuming starts InterstitialActivity for request code 48484 with the ad's extras and
        // moves adState to 5.
        controller.resume();
        ShadowActivity.IntentForResult shown = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(48484, shown.requestCode);
        Intent intent = shown.intent;
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.game", intent.getStringExtra("extra_gpPackage"));
        assertEquals("am.com.example.game", intent.getStringExtra("extra_amPackage"));
        assertEquals("ss.com.example.game", intent.getStringExtra("extra_ssPackage"));
        assertEquals(Color.RED, intent.getIntExtra("extra_bckColor", 0));
        assertEquals(5, menu.interstitial.adState);
    }

    @Test
    public void adScreenAnswersOneOnBackAndTwoWithTheStorePageOnATap() {
        // Only the package and colour extras are given, which is all the result and background
        // checks need.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class)
                .putExtra("extra_gpPackage", "com.example.game").putExtra("extra_bckColor", Color.RED);
        InterstitialActivity back = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        assertEquals(Color.RED, ((ColorDrawable) back.imageView.getBackground()).getColor());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertEquals(1, shadowOf(back).getResultIntent().getIntExtra("extra_backResult", 0));
        assertEquals("com.example.game", shadowOf(back).getResultIntent().getStringExtra("extra_adPackageName"));

        InterstitialActivity tap = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        tap.imageView.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(tap).getNextStartedActivity().getData());
        assertEquals(2, shadowOf(tap).getResultIntent().getIntExtra("extra_backResult", 0));
        assertTrue(tap.isFinishing());
    }

    @Test
    public void eventPostAnswersMinusFourWithoutBodyAndMinusOneOffline() {
        final List<String> answers = new ArrayList<String>();
        HttpPostTask.ResponseListener listener = new HttpPostTask.ResponseListener() {
            public void response(String responseString) { answers.add("ok"); }
            public void errorResponse(int responseCode, String requestString) { answers.add(responseCode + " " + requestString); }
        };
        // A null body answers -4 with an empty request string; a body sent while offline answers
        // -1 and echoes the body.
        new HttpPostTask(this.host, listener).execute((String) null);
        new HttpPostTask(this.host, listener).execute("{\"ACTION\":\"ADREQUEST\"}");
        // Both tasks ran inline, so idling delivers their answers in execute order.
        idle();
        assertEquals(Arrays.asList("-4 ", "-1 {\"ACTION\":\"ADREQUEST\"}"), answers);
    }
}
