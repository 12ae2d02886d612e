/*
 * Exercises MenuActivity under Robolectric: each test calls launch(), acts through clicks, seek
 * bar callbacks or results fed back to the activity, and checks shared preferences, started
 * intents, dialogs and ad state. The before step puts ads offline and marks the app as already
 * launched, so no instructions dialog gets in the way. The after step cancels any ad timer so it
 * cannot fire during a later test. The prefs field reads the same SharedPreferences the activity
 * writes: a value committed before launch() is what the menu shows, and one committed later is
 * what the next scheduling call sees.
 */
package com.zalbedex.virtualcoladrinkingsimulator.icola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import app.ads.core.AdTestSupport;

import com.ironsource.mediationsdk.IronSource;
import com.zalbedex.ads.interstitial.InterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import shared.app.cola.support.AppPreferences;

/** The main menu: settings, dialogs, store links and ad scheduling. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

  private final SharedPreferences prefs = AppPreferences.get(RuntimeEnvironment.getApplication()).sharedPrefs;
  private ActivityController<MenuActivity> controller;
  private MenuActivity menu;

  @Before
  public void notTheFirstLaunch() {
    AdTestSupport.offlineAds();
    // commit rather than apply, so the flag is on disk before launch() reads it; with it false no
    // dialog shows at start, as instructionsShowOnTheButtonButNotByThemselvesAgain checks.
    this.prefs.edit().putBoolean("ColaSimulator.firstTime", false).commit();
  }

  @After
  public void cancelAdTimer() {
    // Both null checks are needed: some tests never launch, and most never get a timer set.
    if (this.menu != null && this.menu.adTimer != null) {
      this.menu.adTimer.cancel();
    }
  }

  private void launch() {
    // The controller is kept so tests can later pause, stop, start and resume the same activity.
    this.controller = Robolectric.buildActivity(MenuActivity.class).setup();
    this.menu = this.controller.get();
  }

  private void click(int id) {
    this.menu.findViewById(id).performClick();
  }

  /**
   * Tests feed results back through the returned request's intent to reach the menu's handling of
   * a return from MainActivity, started with request code 256.
   */
  private ShadowActivity.IntentForResult startBottle() {
    click(R.id.start_button);
    ShadowActivity.IntentForResult bottle = shadowOf(this.menu).getNextStartedActivityForResult();
    assertEquals(MainActivity.class.getName(), bottle.intent.getComponent().getClassName());
    assertEquals(256, bottle.requestCode);
    return bottle;
  }

  @Test
  public void bubbleSeekBarShowsAndStoresTheInterval() {
    this.prefs.edit().putInt("ColaSimulator.bubbleGenerationInterval", 550).commit();
    launch();
    SeekBar bubbles = this.menu.findViewById(R.id.bubbles_count_seekBar);
    // 100 - (550 - 50) * 100 / 1000
    assertEquals(50, bubbles.getProgress());

    // The stored interval is checked only after onStopTrackingTouch, the callback a finger lift
    // fires; setProgress from code does not fire it, so the test calls it directly.
    bubbles.setProgress(90);
    shadowOf(bubbles).getOnSeekBarChangeListener().onStopTrackingTouch(bubbles);
    // base 50 + (100 - 90) * 1000 / 100
    assertEquals(150, this.prefs.getInt("ColaSimulator.bubbleGenerationInterval", 0));
  }

  @Test
  public void soundAndBurpBoxesStoreTheirValues() {
    launch();
    // Order matters: burp is clicked while still enabled; turning sound off afterwards disables
    // the burp box but leaves it checked.
    click(R.id.burp_checkBox);
    assertTrue(this.prefs.getBoolean("ColaSimulator.playBurp", false));
    click(R.id.sound_checkBox);
    assertFalse(this.prefs.getBoolean("ColaSimulator.sound", true));
    assertFalse(this.menu.burpCheckBox.isEnabled());
    assertTrue(this.menu.burpCheckBox.isChecked());
  }

  @Test
  public void instructionsShowOnTheButtonButNotByThemselvesAgain() {
    launch();
    // The before step stored firstTime false, so nothing showed at launch and the latest dialog is
    // still null.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    click(R.id.instructions_button);
    AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(instructions.isShowing());
    assertEquals(this.menu.getString(R.string.dialog_info_msg), shadowOf(instructions).getMessage().toString());
  }

  @Test
  public void moreAppsOpensTheStoreAppOrElseTheDevelopersPage() {
    launch();
    // With nothing yet resolving the market search, the menu falls back to the developer page on
    // the web.
    click(R.id.more_apps_button);
    Intent web = shadowOf(this.menu).getNextStartedActivity();
    assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Studio"), web.getData());

    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.name = "StoreActivity";
    store.activityInfo.applicationInfo = new ApplicationInfo();
    store.activityInfo.applicationInfo.packageName = "com.android.vending";
    Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio"));
    // Once an activity resolves the market search, the menu targets that activity explicitly, so
    // the started intent carries its component along with the same URI.
    shadowOf(this.menu.getPackageManager()).addResolveInfoForIntent(search, store);
    click(R.id.more_apps_button);
    Intent storeSearch = shadowOf(this.menu).getNextStartedActivity();
    assertEquals(new ComponentName("com.android.vending", "StoreActivity"), storeSearch.getComponent());
    assertEquals(search.getData(), storeSearch.getData());
  }

  @Test
  public void ratingPromptComesOnceADayAndDecliningSchedulesAnAd() {
    launch();
    // The ad is set by hand so that declining the rating prompt has something to schedule.
    this.menu.interstitial.loadedAd = AdTestSupport.ad("com.example.game");
    ShadowActivity.IntentForResult bottle = startBottle();
    // A cancelled result from the bottle screen is the return path on which the rating prompt is
    // offered.
    shadowOf(this.menu).receiveResult(bottle.intent, Activity.RESULT_CANCELED, null);
    AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(this.menu.getString(R.string.dialog_rate_title), shadowOf(rate).getTitle());
    // Declining schedules the ad; idling the main looper runs the posted work, after which the
    // progress layout shows, as it does whenever scheduleAdDisplay sets a timer.
    rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, this.menu.progressLayout.getVisibility());

    // back again the same day: no prompt, the ad waits for the next resume
    this.controller.pause().stop();
    bottle = startBottle();
    shadowOf(this.menu).receiveResult(bottle.intent, Activity.RESULT_CANCELED, null);
    assertFalse(rate.isShowing());
    assertTrue(this.menu.adPending);
    // Resuming clears the pending flag and schedules the ad, so the progress layout shows again.
    this.controller.start().resume();
    assertFalse(this.menu.adPending);
    assertEquals(View.VISIBLE, this.menu.progressLayout.getVisibility());
  }

  @Test
  public void ratingStoresRatedAndOpensTheStorePage() {
    launch();
    shadowOf(this.menu).receiveResult(startBottle().intent, Activity.RESULT_CANCELED, null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(this.prefs.getBoolean("ColaSimulator.wasRated", false));
    // scheduleAdDisplay needs showAdInSession true, as
    // adIsScheduledOnlyInSessionWithAnAdAndAfterAMinute shows, so rating also stops ads for the
    // rest of this session.
    assertFalse(this.prefs.getBoolean("ColaSimulator.showAdInSession", true));
    assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + this.menu.getPackageName()),
        shadowOf(this.menu).getNextStartedActivity().getData());
  }

  @Test
  public void adIsScheduledOnlyInSessionWithAnAdAndAfterAMinute() {
    launch();
    // Fresh prefs hold no showAdInSession value, and with that alone no timer is set.
    this.menu.scheduleAdDisplay();
    assertNull(this.menu.adTimer);
    // in session, but no ad loaded
    this.prefs.edit().putBoolean("ColaSimulator.showAdInSession", true).commit();
    this.menu.scheduleAdDisplay();
    assertNull(this.menu.adTimer);
    this.menu.interstitial.loadedAd = AdTestSupport.ad("com.example.game");
    // 30 s since the last ad is under the minute the test name requires, so still no timer; 61 s,
    // below, is over it.
    this.prefs.edit().putLong("ColaSimulator.lastTimeAd", System.currentTimeMillis() - 30000).commit();
    this.menu.scheduleAdDisplay();
    assertNull(this.menu.adTimer);

    this.prefs.edit().putLong("ColaSimulator.lastTimeAd", System.currentTimeMillis() - 61000).commit();
    this.menu.scheduleAdDisplay();
    assertNotNull(this.menu.adTimer);
    assertEquals(View.VISIBLE, this.menu.progressLayout.getVisibility());
    // what the timer runs when it fires: IronSource has no fill, so the promo interstitial shows
    this.menu.new AdTimerTask().run();
    assertEquals(View.GONE, this.menu.progressLayout.getVisibility());
    // The promo screen is started for result with request code 48484;
    // adResultCountsImpressionsAndClicks feeds results back on that request.
    ShadowActivity.IntentForResult ad = shadowOf(this.menu).getNextStartedActivityForResult();
    assertEquals(InterstitialActivity.class.getName(), ad.intent.getComponent().getClassName());
    assertEquals(48484, ad.requestCode);

    // Whatever this call sets up, stopping the activity must leave no timer and the progress
    // layout hidden.
    this.menu.scheduleAdDisplay();
    this.controller.pause().stop();
    assertNull(this.menu.adTimer);
    assertEquals(View.GONE, this.menu.progressLayout.getVisibility());
  }

  @Test
  public void adResultCountsImpressionsAndClicks() {
    launch();
    this.menu.interstitial.loadedAd = AdTestSupport.ad("com.example.game");
    // showInterstitial starts the promo screen for result; its intent is reused below to deliver
    // results as if that screen had closed.
    this.menu.interstitial.showInterstitial();
    Intent adScreen = shadowOf(this.menu).getNextStartedActivityForResult().intent;

    // extra_backResult 2 with a package name gives the clicked outcome: the count goes to 1, an
    // impression-and-click event is sent, lastTimeAd is set to now and the session ad flag is
    // cleared.
    Intent clicked = new Intent().putExtra("extra_backResult", 2).putExtra("extra_adPackageName", "com.example.game");
    shadowOf(this.menu).receiveResult(adScreen, Activity.RESULT_OK, clicked);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, this.menu.interstitial.shownCount);
    assertEquals(1, this.menu.interstitial.store.prefs.getInt("AdsInterstitial.shownCount", 0));
    // no list yet: the new load waits for it
    assertTrue(this.menu.interstitial.loadPending);
    assertTrue(lastAdEvent().contains("\"ACTION\":\"ADIMPREANDCLICK\""));
    // Being within 5 s of now shows that this result wrote lastTimeAd, rather than the 0 default
    // being read.
    assertTrue(System.currentTimeMillis() - this.prefs.getLong("ColaSimulator.lastTimeAd", 0) < 5000);
    assertFalse(this.prefs.getBoolean("ColaSimulator.showAdInSession", true));

    // extra_backResult 1 without a package gives the impression-only outcome: the count goes from
    // 1 to 2.
    shadowOf(this.menu).receiveResult(adScreen, Activity.RESULT_OK, new Intent().putExtra("extra_backResult", 1));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, this.menu.interstitial.shownCount);
    assertTrue(lastAdEvent().contains("\"ACTION\":\"ADIMPRESSION\""));

    // An OK result with null data counts nothing: state 5 becomes 4 and shownCount stays at 2.
    this.menu.interstitial.adState = 5;
    shadowOf(this.menu).receiveResult(adScreen, Activity.RESULT_OK, null);
    assertEquals(4, this.menu.interstitial.adState);
    assertEquals(2, this.menu.interstitial.shownCount);
  }

  // The event the manager sent last, as its listener logs it when the post fails.
  private String lastAdEvent() {
    // The loop keeps overwriting, so the latest matching log line wins; with no match the result
    // stays empty and the caller's contains check fails.
    String event = "";
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PromoInterstitial")) {
      if (item.msg.startsWith("HttpConection error=-1")) {
        event = item.msg;
      }
    }
    return event;
  }

  @Test
  public void ironSourceWithoutFillFallsBackToThePromoLoad() {
    AdTestSupport.cacheList(AdTestSupport.list(1, AdTestSupport.entry("file:/missing.png", "com.example.game")));
    launch();
    // IronSource here calls onInterstitialAdLoadFailed inside loadInterstitial itself, so the
    // fallback has already run when setup() returns.
    assertSame(this.menu, IronSource.interstitialListener);
    // the list was cached, so the failed IronSource load started the promo load
    assertEquals(2, this.menu.interstitial.adState);

    this.menu.interstitial.loadedAd = AdTestSupport.ad("com.example.game");
    this.menu.interstitial.adState = 4;
    // With an ad already loaded and state 4, ensureInterstitialLoaded must leave the state
    // unchanged.
    this.menu.ensureInterstitialLoaded();
    assertEquals(4, this.menu.interstitial.adState);
  }
}
