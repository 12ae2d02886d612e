/*
 * Runs the bottle screen: on create it keeps the display on, hands the cola view a reference to
 * this activity and looks up the accelerometer, and the view is registered as that sensor's
 * listener while resumed. Each start copies the bubble interval, sound and burp settings from
 * shared preferences into the view, creates the pour and drink players (and the burp player when
 * enabled) with their prepared listeners, then resets the view. Each stop releases the players and
 * clears their fields, so the next start builds them again. Back stops the view's render thread
 * before finishing.
 */
package com.zalbedex.virtualcoladrinkingsimulator.icola;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import shared.app.cola.support.AppPreferences;
import shared.app.cola.support.BurpPreparedListener;
import shared.app.cola.support.DrinkPreparedListener;
import shared.app.cola.support.PourPreparedListener;

/**
 * Bottle screen: feeds accelerometer readings to the cola view and creates the sound players on
 * each start, releasing them again on each stop.
 */
public class MainActivity extends Activity {

  public AppPreferences prefs;
  public SensorManager sensorManager;
  public Sensor sensor;
  public ColaSurfaceView colaView;

  @Override
  public void onBackPressed() {
    // The render thread is told to stop and given at most 250 ms to end before the activity
    // finishes; an interrupt only cuts the wait short.
    ColaSurfaceView.RenderThread renderThread = this.colaView.renderThread;
    if (renderThread != null) {
      renderThread.setRunning(false);
      try {
        this.colaView.renderThread.join(250L);
      } catch (InterruptedException e) {
      }
      // Clearing the field makes a repeated back press skip the stop and the join.
      this.colaView.renderThread = null;
    }
    finish();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cola_bottle_view);

    final Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The navigation bar colour can only be set from Lollipop on, and it takes effect only with
    // the system-bar background flag added.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(Color.BLACK);
    }

    // Volume keys then adjust the music stream rather than the ringer, even while no sound is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.prefs = AppPreferences.get(this);
    this.colaView = findViewById(R.id.mainview_colabottle);
    this.colaView.activity = this;

    this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // getDefaultSensor returns null on a device without an accelerometer; the null checks in
    // onPause and onResume then skip registration, and the view receives no readings.
    this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (this.sensor != null) {
      // Pairs with the registration in onResume, so readings stop reaching the view while the
      // screen is not in front.
      this.sensorManager.unregisterListener(this.colaView);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (this.sensor != null) {
      // SENSOR_DELAY_GAME asks for a faster rate than the normal UI delay.
      this.sensorManager.registerListener(this.colaView, this.sensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Fallback used before any interval has been stored; the menu computes the same fallback when
    // it first fills its slider.
    int defaultInterval = this.getResources().getInteger(R.integer.virtualcola_bubbles_interval_default) - this.getResources().getInteger(R.integer.virtualcola_bubbless_interval_base);
    int bubbleInterval = this.prefs.sharedPrefs.getInt("ColaSimulator.bubbleGenerationInterval", defaultInterval);
    boolean sound = this.prefs.sharedPrefs.getBoolean("ColaSimulator.sound", true);
    boolean burp = this.prefs.sharedPrefs.getBoolean("ColaSimulator.playBurp", false);
    this.colaView.bubbleInterval = bubbleInterval;
    this.colaView.muted = !sound;
    this.colaView.burpEnabled = burp;

    // Players are only created while their field is null; onStop nulls them, so every start builds
    // fresh ones. MediaPlayer.create returns null when the resource cannot be prepared, which
    // leaves the field null and that sound missing until the next start.
    if (this.colaView.fillSound == null) {
      MediaPlayer player = MediaPlayer.create(this.colaView.context, R.raw.cola_glass_pour);
      this.colaView.fillSound = player;
      if (player != null) {
        player.setOnPreparedListener(new PourPreparedListener(this.colaView));
        this.colaView.fillSound.setLooping(false);
        // The clip length in milliseconds becomes the view's fill duration; without a player the
        // view keeps its previous value.
        this.colaView.bottleFillDuration = this.colaView.fillSound.getDuration();
      }
    }
    if (this.colaView.drinkSound == null) {
      MediaPlayer player = MediaPlayer.create(this.colaView.context, R.raw.cola_glass_drink);
      this.colaView.drinkSound = player;
      if (player != null) {
        player.setOnPreparedListener(new DrinkPreparedListener(this.colaView));
      }
    }
    // The burp sound is only loaded when it is enabled
    if (this.colaView.burpSound == null && this.colaView.burpEnabled) {
      MediaPlayer player = MediaPlayer.create(this.colaView.context, R.raw.cola_burp);
      this.colaView.burpSound = player;
      if (player != null) {
        player.setOnPreparedListener(new BurpPreparedListener(this.colaView));
      }
    }
    // Runs last, once the settings and players are in place on the view.
    this.colaView.reset();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Every player is released, prepared or not: create() has already prepared it, so the listener
    // that sets the prepared flag may never fire. The fields and flags are reset as well.
    MediaPlayer pourPlayer = this.colaView.fillSound;
    if (pourPlayer != null) {
      pourPlayer.release();
    }
    this.colaView.fillSound = null;
    this.colaView.fillSoundPrepared = false;
    MediaPlayer drinkPlayer = this.colaView.drinkSound;
    if (drinkPlayer != null) {
      drinkPlayer.release();
    }
    this.colaView.drinkSound = null;
    this.colaView.drinkSoundPrepared = false;
    MediaPlayer burpPlayer = this.colaView.burpSound;
    if (burpPlayer != null) {
      burpPlayer.release();
    }
    this.colaView.burpSound = null;
    this.colaView.burpSoundPrepared = false;
  }
}
