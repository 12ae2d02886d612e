/*
 * Runs the main menu: a bubble-rate slider and sound and burp checkboxes write straight to the
 * shared preferences that the bottle screen reads on each start, and a button opens that screen
 * with request code 256. Interstitial ads come from the IronSource SDK, initialised here with this
 * activity as its listener, and from an InterstitialManager whose results come back through
 * onActivityResult with request code 48484. Returning from the bottle screen either offers the
 * rate dialog, at most once per 24 hours until the user rates, or marks an ad as pending. onResume
 * then calls scheduleAdDisplay, which shows a progress layout and starts a Timer whose task posts
 * an AdShowRunnable to the UI thread. The timer is guarded by lock and cancelled in onStop.
 */
package com.zalbedex.virtualcoladrinkingsimulator.icola;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.ads.core.ActivityListener;
import app.ads.core.AdEntry;
import app.ads.core.HttpPostTask;
import app.ads.core.InterstitialManager;

import shared.net.uri.util.UrlBuilder;
import shared.app.cola.support.AdShowRunnable;
import shared.app.cola.support.AppPreferences;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Of the callbacks implemented here, the four interstitial* ones and the IronSource clicked, ready
 * and show-succeeded ones are empty; only load or show failures, open and close lead to work.
 */
public class MenuActivity extends Activity implements ActivityListener, InterstitialListener {

  public final static int DEFAULT_RESULT = 0;
  public SeekBar bubblesSeekBar;
  public CheckBox burpCheckBox;
  public Resources resources;
  public AppPreferences prefs;
  public InterstitialManager interstitial;
  /**
   * adPending is set when the bottle screen returns and cleared in onResume, which schedules the
   * ad; lock guards the replacement and cancellation of adTimer.
   */
  public boolean adPending = false; public final Object lock = new Object();
  /**
   * Holds at most one scheduled ad task; scheduleAdDisplay cancels any earlier timer before
   * creating a new one.
   */
  public Timer adTimer;
  public RelativeLayout progressLayout;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // Request 256 is the bottle screen opened by startColaBottleView.
    switch (requestCode) {
      case 256:
        if (!this.prefs.sharedPrefs.getBoolean("ColaSimulator.wasRated", false)) {
          // lastTimeRate defaults to 0, so the first return measures from the epoch and always
          // passes the check below.
          long time = System.currentTimeMillis() - this.prefs.sharedPrefs.getLong("ColaSimulator.lastTimeRate", 0);
          // 86400000 ms is 24 hours; the stamp is renewed each time the dialog is offered, so it
          // appears at most once a day.
          if (time > 86400000L) {
            SharedPreferences.Editor editor = this.prefs.sharedPrefs.edit();
            editor.putLong("ColaSimulator.lastTimeRate", System.currentTimeMillis());
            editor.commit();
            // Dialog 0 is the rate dialog; the break leaves the switch without marking an ad
            // pending, and declining the dialog schedules one directly.
            showDialog(0);
            break;
          }
        }
        // Reached when the app was already rated or the dialog was offered within the last 24
        // hours; onResume, which follows onActivityResult, consumes the flag.
        this.adPending = true;
        break;
    }

    // Only a RESULT_OK from the manager's screen is handled; a missing intent, a result of -1 or
    // any value other than 1 or 2 falls through and sets adState to 4.
    if(this.interstitial != null
        && requestCode == 48484
        && resultCode == RESULT_OK){

      int result = -1;

      if(data != null){
        result = data.getIntExtra("extra_backResult", -1);

        Log.i("StudioInterstitial", "onActivityResult() =" + result);

        if(result != -1) {

          String adPackage = data.getStringExtra("extra_adPackageName");
          // Fallback name used when the result intent carries no package name.
          if(adPackage == null)
            adPackage = "com.ad.client.na";

          // Both codes count as shown; for example, result 2 sends the request type
          // "ADIMPREANDCLICK" and result 1 sends "ADIMPRESSION".
          if(result == 1
              || result == 2) {
            // The shown count goes up and the next ad starts loading before the report is posted.
            this.interstitial.setShownCount(this.interstitial.shownCount + 1);
            this.interstitial.loadInterstitial();
            new HttpPostTask(this.interstitial.activity, this.interstitial)
                .execute(
                    this.interstitial.buildAdRequest((result == 1) ?
                        "ADIMPRESSION" :
                        "ADIMPREANDCLICK",
                        this.interstitial.activity.getPackageName(), adPackage,
                        this.interstitial.adName, 2));

            if(this.interstitial.listener != null) {
              // The cast holds because onCreate sets the listener to this activity.
              MenuActivity listener = (MenuActivity) this.interstitial.listener;
              listener.ensureInterstitialLoaded();

              // The same writes as onInterstitialAdOpened, so the one-minute gap and the
              // per-session flag in scheduleAdDisplay apply to ads from either source.
              SharedPreferences.Editor editor = listener.prefs.sharedPrefs.edit();
              editor.putLong("ColaSimulator.lastTimeAd", System.currentTimeMillis());
              editor.commit();
              SharedPreferences.Editor editor2 = listener.prefs.sharedPrefs.edit();
              editor2.putBoolean("ColaSimulator.showAdInSession", false);
              editor2.commit();
            }

            // Returning skips the adState update below, which is only for outcomes that were not a
            // shown ad.
            return;
          }
        }
      }

      // NOTHING WAS CLICK
      this.interstitial.adState = 4;
    }
  }

  public void onButtonInstructions(View v) {
    showDialog(1);
  }

  /**
   * Opens the publisher search in the Play Store app when it resolves the market URI, otherwise in
   * any handler of a web URL, and does nothing when neither can be started.
   */
  public void onButtonMoreApps(View v){
    Uri uri = Uri.parse("market://search?q=pub:Example Studio");

    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

    List<ResolveInfo> list = getPackageManager().queryIntentActivities(goToMarket,0);

    // Only the store app's own activity is accepted; other apps that answer market URIs are
    // skipped.
    for(ResolveInfo info: list) {
      if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
        ComponentName name = new ComponentName(
            info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        // if GP installed
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Setting the component makes the intent explicit, so it opens in the store app without a
        // chooser.
        goToMarket.setComponent(name);
        this.startActivity(goToMarket);
        return;
      }
    }

    // Reached when no resolved activity belongs to the store app.
    Intent intent = new Intent(Intent.ACTION_VIEW,
        UrlBuilder.build("https://play.google.com/store/apps/developer?id=", "Example Studio"));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    // With no app able to view the URL, the exception is dropped and the tap has no effect.
    try
    {
      startActivity(intent);
    }
    catch (final ActivityNotFoundException e)
    {
      // unable to find market app
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.resources = getResources();
    setContentView(R.layout.mainmenu_view);

    final Window window = getWindow();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(Color.BLACK);
    }

    this.bubblesSeekBar = findViewById(R.id.bubbles_count_seekBar);
    final CheckBox soundSwitch = findViewById(R.id.sound_checkBox);
    this.burpCheckBox = findViewById(R.id.burp_checkBox);
    this.prefs = AppPreferences.get(this);

    // The listener is set before init, so IronSource callbacks from the first load reach this
    // activity.
    IronSource.setInterstitialListener(this);
    IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
    // onActivityResult casts the manager's listener back to MenuActivity, so it must stay this
    // activity.
    this.interstitial = new InterstitialManager(this, "MainInterstitial");
    this.interstitial.listener = this;
    ensureInterstitialLoaded();
    this.progressLayout = findViewById(R.id.progressBarLayout);

    final int maxBubbleRate = this.bubblesSeekBar.getMax();
    // Same fallback as the bottle screen, so both screens agree before any value is stored.
    int bubbleInterval = this.prefs.sharedPrefs.getInt("ColaSimulator.bubbleGenerationInterval",
        this.resources.getInteger(R.integer.virtualcola_bubbles_interval_default)
            - this.resources.getInteger(R.integer.virtualcola_bubbless_interval_base));

    // The inverse of the save below. Multiplying before dividing keeps integer precision; for
    // example, max 100, base 50, range 1000 and interval 250 give 100 - 20000 / 1000 = 80. The
    // result is clamped because a stored interval can map outside 0..max.
    int progress = maxBubbleRate - (bubbleInterval
        - this.resources.getInteger(R.integer.virtualcola_bubbless_interval_base)) * maxBubbleRate
        / this.resources.getInteger(R.integer.virtualcola_bubbles_interval_range);

    if(progress < 0)
      progress = 0;
    else if (progress > maxBubbleRate)
      progress = maxBubbleRate;

    this.bubblesSeekBar.setProgress(progress);
    this.bubblesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The reverse of the mapping above: progress at max gives the base interval and progress 0
        // gives base plus range. For example, max 100, base 50, range 1000 and progress 80 give 50
        // + 20 * 1000 / 100 = 250.
        int interval = MenuActivity.this.resources.getInteger(R.integer.virtualcola_bubbless_interval_base)
            + (maxBubbleRate - MenuActivity.this.bubblesSeekBar.getProgress())
            * MenuActivity.this.resources.getInteger(R.integer.virtualcola_bubbles_interval_range)
            / maxBubbleRate;
        // The interval is saved only when the drag ends, not on each progress change.
        SharedPreferences.Editor editor = MenuActivity.this.prefs.sharedPrefs.edit();
        editor.putInt("ColaSimulator.bubbleGenerationInterval", interval);
        editor.commit();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    });

    // Same defaults as the bottle screen: burp off and sound on.
    final boolean burp = this.prefs.sharedPrefs.getBoolean("ColaSimulator.playBurp", false);
    final boolean sound = this.prefs.sharedPrefs.getBoolean("ColaSimulator.sound", true);

    soundSwitch.setChecked(sound);
    soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = MenuActivity.this.prefs.sharedPrefs.edit();
        editor.putBoolean("ColaSimulator.sound", isChecked);
        editor.commit();
        // Turning sound off only disables the burp checkbox; its stored value is kept.
        MenuActivity.this.burpCheckBox.setEnabled(isChecked);
      }
    });

    this.burpCheckBox.setChecked(burp);
    // Initial enabled state follows the sound setting just applied.
    this.burpCheckBox.setEnabled(soundSwitch.isChecked());
    this.burpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = MenuActivity.this.prefs.sharedPrefs.edit();
        editor.putBoolean("ColaSimulator.playBurp", isChecked);
        editor.commit();
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Dialog dialog = null;

    // Ids match the showDialog calls: 0 is the rate dialog and 1 the instructions; any other id
    // returns null.
    switch(id) {
      case 0:
        LayoutInflater inflater = LayoutInflater.from(this);
        View rateView = inflater.inflate(R.layout.rate_layout, null);

        builder.setTitle(R.string.dialog_rate_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(rateView);

        builder.setPositiveButton(R.string.dialog_rate_button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {

            // Clearing showAdInSession stops scheduleAdDisplay from showing an ad this session,
            // and wasRated stops future rate prompts in onActivityResult.
            SharedPreferences.Editor editor = MenuActivity.this.prefs.sharedPrefs.edit();
            editor.putBoolean("ColaSimulator.showAdInSession", false);
            editor.commit();
            SharedPreferences.Editor editor2 = MenuActivity.this.prefs.sharedPrefs.edit();
            editor2.putBoolean("ColaSimulator.wasRated", true);
            editor2.commit();

            String packageName = MenuActivity.this.getPackageName();
            Uri uri = UrlBuilder.build("market://details?id=", packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> list = MenuActivity.this.getPackageManager()
                .queryIntentActivities(goToMarket,0);

            // Same store-app lookup as onButtonMoreApps, with a web URL as fallback.
            for(ResolveInfo info: list) {
              if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(
                        info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                // if GP installed
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                goToMarket.setComponent(name);
                MenuActivity.this.startActivity(goToMarket);
                return;
              }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW,
                UrlBuilder.build("http://play.google.com/store/apps/details?id=",
                    packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try
            {
              MenuActivity.this.startActivity(intent);
            }
            catch (final ActivityNotFoundException e)
            {
              // unable to find market app
            }
          }
        });

        builder.setNegativeButton(getString(R.string.dialog_rate_button_negative), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Declining the rating is the route that still shows an ad after the bottle screen
            // returns.
            scheduleAdDisplay();
          }
        });

        dialog = builder.create();
        break;
      case 1:
        // The null listener on the button just dismisses the dialog.
        builder.setMessage(R.string.dialog_info_msg)
            .setTitle(R.string.mainmenu_instructions)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(R.string.dialog_info_ok, null);
        dialog = builder.create();
        break;
    }

    return dialog;
  }

  @Override
  public void interstitialError() {}

  @Override
  public void interstitialLoaded(AdEntry ad) {}

  @Override
  public void interstitialLoadFailed(String message) {}

  @Override
  public void interstitialListLoaded() {}

  @Override
  public void onInterstitialAdClicked() {}

  @Override
  public void onInterstitialAdReady() {}

  @Override
  public void onInterstitialAdLoadFailed(final IronSourceError error) {
    // The retry is posted to the UI thread, so it runs there whatever thread delivers the
    // callback.
    runOnUiThread(new Runnable() {
      @Override
      public void run(){
        reloadInterstitial(MenuActivity.this);
      }
    });
  }

  @Override
  public void onInterstitialAdOpened() {
    // Records when an ad was last shown and clears the session flag; scheduleAdDisplay needs the
    // flag set and more than 60 s since this time.
    SharedPreferences.Editor editor = this.prefs.sharedPrefs.edit();
    editor.putLong("ColaSimulator.lastTimeAd", System.currentTimeMillis());
    editor.commit();
    SharedPreferences.Editor editor2 = this.prefs.sharedPrefs.edit();
    editor2.putBoolean("ColaSimulator.showAdInSession", false);
    editor2.commit();
  }

  @Override
  public void onInterstitialAdClosed() {
    // Starts loading the next IronSource ad once the current one is closed.
    ensureInterstitialLoaded();
  }

  @Override
  public void onInterstitialAdShowSucceeded() {}

  @Override
  public void onInterstitialAdShowFailed(final IronSourceError error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run(){
        reloadInterstitial(MenuActivity.this);
      }
    });
  }

  /**
   * Only the InterstitialManager is reloaded here: it needs a positive adState and no ad already
   * loaded.
   */
  public static void reloadInterstitial(MenuActivity ma){
    if(ma.interstitial != null
        && ma.interstitial.adState > 0
        && !ma.interstitial.isAdLoaded())
      ma.interstitial.loadInterstitial();
  }

  public final void scheduleAdDisplay(){
    boolean showAdOnScreen = this.prefs.sharedPrefs.getBoolean("ColaSimulator.showAdInSession", false);

    // Returns at once when neither IronSource nor the manager has an ad ready.
    if(!IronSource.isInterstitialReady()
        && (this.interstitial == null || !this.interstitial.isAdLoaded()))
      return;

    // showAdInSession is set on each trip to the bottle screen and cleared when an ad opens or the
    // user rates. 60000 ms is one minute, so if the last ad was 45 s ago, nothing is scheduled.
    if(showAdOnScreen
            && System.currentTimeMillis() -
        this.prefs.sharedPrefs.getLong("ColaSimulator.lastTimeAd", 0) > 60000L) {
      this.progressLayout.setVisibility(View.VISIBLE);

      synchronized (this.lock) {
        if(this.adTimer != null){
          this.adTimer.cancel();
          this.adTimer = null;
        }

        this.adTimer = new Timer();
        // The wait is 2000 ms when IronSource is ready and 5000 ms when only the manager's ad is
        // loaded.
        this.adTimer.schedule(new AdTimerTask(),
            IronSource.isInterstitialReady() ? 2000L : 5000L);
      }
      // Loads an IronSource ad in the background if none is ready while the timer waits.
      ensureInterstitialLoaded();
    }
  }

  /**
   * Runs on the Timer's thread, so the show is posted to the UI thread via AdShowRunnable.
   */
  public class AdTimerTask extends TimerTask {
    /**
     * Lets AdShowRunnable reach the activity through the task it is given.
     */
    public final MenuActivity activity = MenuActivity.this;

    @Override
    public void run() {
      // A task that fires while the activity is finishing does nothing.
      if(!MenuActivity.this.isFinishing())
        runOnUiThread(new AdShowRunnable(this));
    }
  }

  @Override
  public void onPause(){
    super.onPause();
    // IronSource is told about pause and resume through its own lifecycle calls; activityOnScreen
    // tells the manager whether it may show now.
    IronSource.onPause(this);
    if (this.interstitial != null) {
      Log.i("StudioInterstitial", "onPause..");
      this.interstitial.activityOnScreen = false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    IronSource.onResume(this);
    if (this.interstitial != null) {
      Log.i("StudioInterstitial", "onResume..");
      this.interstitial.activityOnScreen = true;
      // Show an ad that was postponed while the activity was paused
      if (this.interstitial.showOnResume) {
        this.interstitial.showOnResume = false;
        this.interstitial.showInterstitial();
      }
    }

    // firstTime defaults to true, so the instructions appear on the first resume only; any pending
    // ad waits for a later resume because the else branch is skipped.
    if (this.prefs.sharedPrefs.getBoolean("ColaSimulator.firstTime", true)) {
      SharedPreferences.Editor editor = this.prefs.sharedPrefs.edit();
      editor.putBoolean("ColaSimulator.firstTime", false);
      editor.commit();
      showDialog(1);
    } else if (this.adPending) {
      this.adPending = false;
      scheduleAdDisplay();
    }
  }

  public final void ensureInterstitialLoaded(){
    if (!IronSource.isInterstitialReady())
      IronSource.loadInterstitial();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling on stop keeps a scheduled ad from appearing after the menu has left the screen.
    synchronized (this.lock) {
      if(this.adTimer != null){
        this.adTimer.cancel();
      }
      this.adTimer = null;
    }
    // Hides the progress layout that scheduleAdDisplay showed.
    this.progressLayout.setVisibility(View.GONE);
  }

  public void startColaBottleView(View v) {
    SharedPreferences.Editor editor = this.prefs.sharedPrefs.edit();
    // Marks the session as eligible for an ad; the check happens in scheduleAdDisplay after the
    // bottle screen returns.
    editor.putBoolean("ColaSimulator.showAdInSession", true);
    editor.commit();
    Intent intent = new Intent(this, MainActivity.class);
    // Request code 256 is the one handled in onActivityResult.
    startActivityForResult(intent, 256);
  }
}
