/*
 * Drives MainActivity's bottle screen under Robolectric. It covers the preferences read at
 * creation, the sound players and their release, the fill, tilt-driven drinking, shake to refill,
 * layout on resize, the render thread and the tilt filter. Time is faked by moving lastFrameTime
 * back before each update(). Tilt is faked by sending accelerometer events to the activity's
 * sensor manager. Tests therefore step the simulation without real frames.
 */
package com.zalbedex.virtualcoladrinkingsimulator.icola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import shared.app.cola.support.AppPreferences;

import com.zalbedex.virtualcoladrinkingsimulator.icola.ColaSurfaceView.FillState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The bottle screen: MainActivity with its ColaSurfaceView, fed by the accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class BottleTest {

  /**
   * Registered with the sensor manager before each activity is built, so the screen finds an
   * accelerometer.
   */
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private ActivityController<MainActivity> controller;
  private MainActivity bottle;
  private ColaSurfaceView view;

  @Before
  public void playersCanBeCreated() {
    // every sound resource plays for 1.5 s
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
  }

  // Creates and starts the screen; the players it creates are prepared once the main looper runs.
  private void create() {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(this.accelerometer);
    // Only create and start run here, so the players exist but wait on the looper that show runs.
    this.controller = Robolectric.buildActivity(MainActivity.class).create().start();
    this.bottle = this.controller.get();
    this.view = this.bottle.colaView;
  }

  private void show() {
    this.controller.resume().visible();
    // Calling surfaceChanged with the laid-out size gives the view the dimensions that drawing and
    // layout read.
    this.view.surfaceChanged(this.view.getHolder(), 0, this.view.getWidth(), this.view.getHeight());
  }

  private void start() {
    create();
    show();
  }

  private void step(int millis) {
    // update() measures elapsed time from lastFrameTime, so moving it back simulates one frame of
    // that length, e.g. step(100) is 100 ms.
    this.view.lastFrameTime = System.currentTimeMillis() - millis;
    this.view.update();
  }

  private void tilt(float x, float y, float z) {
    // Events go to the listeners registered on the activity's sensor manager, the path real
    // readings take.
    shadowOf(this.bottle.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(this.accelerometer).setValues(new float[] {x, y, z}).build());
  }

  private void fill() {
    // Steps 100 ms at a time until IDLE, capped at 50 steps (5 s of fake time), well past the 1.5
    // s fill.
    for (int i = 0; i < 50 && this.view.state != FillState.IDLE; i++) {
      step(100);
    }
  }

  // Turns the phone past horizontal, the way one drinks from a bottle, until the cola reaches the edge.
  private void drinkToEdge() {
    fill();
    // Capped at 300 steps, so a bottle that never reaches the edge fails the assertion instead of
    // hanging.
    for (int i = 0; i < 300 && !this.view.hitEdge; i++) {
      tilt(5f, -8.5f, 0f);
      step(100);
    }
    assertTrue(this.view.hitEdge);
  }

  @Test
  public void opensWithMenuSettingsAndReleasesItsPlayers() {
    // Written before create because the view reads them when built: interval 120, sound off makes
    // it muted, and burp on creates burpSound.
    AppPreferences.get(RuntimeEnvironment.getApplication()).sharedPrefs.edit()
        .putInt("ColaSimulator.bubbleGenerationInterval", 120).putBoolean("ColaSimulator.sound", false)
        .putBoolean("ColaSimulator.playBurp", true).commit();
    create();
    assertEquals(120, this.view.bubbleInterval);
    assertTrue(this.view.muted);
    assertNotNull(this.view.burpSound);
    // the fill lasts as long as the pour sound
    assertEquals(1500, this.view.bottleFillDuration);

    MediaPlayer drink = this.view.drinkSound;
    MediaPlayer pour = this.view.fillSound;
    // Only the drink player is prepared, so stopping must release prepared and unprepared players
    // alike.
    shadowOf(drink).invokePreparedListener();
    assertTrue(this.view.drinkSoundPrepared);
    // Stopping moves all three players to END and clears their fields and the prepared flag.
    this.controller.stop();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(drink).getState());
    // released too, though its prepared listener never ran
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(pour).getState());
    assertNull(this.view.fillSound);
    assertNull(this.view.drinkSound);
    assertNull(this.view.burpSound);
    assertFalse(this.view.drinkSoundPrepared);
  }

  @Test
  public void fillsWithSoundBubblesAndFoam() {
    create();
    // the fill begins before the pour sound is prepared, which starts it once it is
    this.view.update();
    assertEquals(FillState.FILLING, this.view.state);
    // pendingFillSound is the request that PourPreparedListener honours once show runs the looper
    // and the player is prepared.
    assertTrue(this.view.pendingFillSound);
    show();
    assertTrue(this.view.fillSound.isPlaying());

    // one bubble per 250 ms, the default interval; the foam frame falls as the level rises
    Canvas canvas = new Canvas(Bitmap.createBitmap(this.view.viewWidth, this.view.viewHeight, Bitmap.Config.ARGB_8888));
    // 300 ms at one bubble per 250 ms gives one bubble; the next 250 ms adds the second.
    step(300);
    this.view.drawScene(canvas);
    int firstFrame = this.view.frameIndex;
    assertNotNull(this.view.fillFrame);
    assertTrue(this.view.fillLevel > 0 && this.view.fillLevel < this.view.bottleHeight);
    assertEquals(1, this.view.bubbles.size());
    step(250);
    this.view.drawScene(canvas);
    assertTrue(this.view.frameIndex < firstFrame);
    assertEquals(2, this.view.bubbles.size());
    // The oldest bubble must have risen, meaning a smaller y, by the end of the fill.
    ColaSurfaceView.Bubble bubble = this.view.bubbles.firstElement();
    float bubbleY = bubble.y;

    fill();
    assertEquals(FillState.IDLE, this.view.state);
    // The fill ends exactly at bottleHeight, with the pour sound stopped.
    assertEquals(this.view.bottleHeight, this.view.fillLevel, 0f);
    assertFalse(this.view.fillSound.isPlaying());
    assertTrue(bubble.y < bubbleY);
  }

  @Test
  public void tiltingDrinksThenBurpsAndHintsOnceAtTheEdge() {
    AppPreferences.get(RuntimeEnvironment.getApplication()).sharedPrefs.edit()
        .putBoolean("ColaSimulator.playBurp", true).commit();
    start();
    fill();
    tilt(5f, -8.5f, 0f);
    // Ten 30 ms steps under this tilt leave the state DRINKING and the level below full.
    for (int i = 0; i < 10; i++) {
      step(30);
    }
    assertEquals(FillState.DRINKING, this.view.state);
    assertTrue(this.view.fillLevel < this.view.bottleHeight);

    drinkToEdge();
    assertTrue(this.view.burpSound.isPlaying());
    assertEquals(this.bottle.getString(R.string.shake_to_refill), ShadowToast.getTextOfLatestToast());
    // With the burp paused, five more tilted steps check that neither the burp nor the toast
    // repeats after the first edge.
    this.view.burpSound.pause();
    for (int i = 0; i < 5; i++) {
      tilt(5f, -8.5f, 0f);
      step(100);
    }
    assertFalse(this.view.burpSound.isPlaying());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void shakeRefillsOnlyAfterTheEdgeWasReached() {
    start();
    fill();
    // Shakes while the bottle is full do nothing; the state stays IDLE.
    tilt(0f, 9.8f, 0f);
    tilt(15f, 20f, 5f);
    tilt(-15f, -5f, 0f);
    assertEquals(FillState.IDLE, this.view.state);

    drinkToEdge();
    tilt(5f, -8.5f, 0f);
    // After the edge, a tilt and then a strong jolt move to READYTOFILL.
    tilt(15f, 20f, 5f);
    assertEquals(FillState.READYTOFILL, this.view.state);
    // Read with a true default, so false proves the value was written.
    assertFalse(AppPreferences.get(this.bottle).sharedPrefs.getBoolean("ColaSimulator.shakeToRefill", true));
  }

  @Test
  public void resizeInOneDimensionRedoesTheLayout() {
    start();
    int width = this.view.getWidth();
    int height = this.view.getHeight() / 2;
    // Halving only the height must redo the layout, with viewHeight and startY following the new
    // height.
    this.view.layout(0, 0, width, height);
    this.view.surfaceChanged(this.view.getHolder(), 0, width, height);
    assertEquals(height, this.view.viewHeight);
    assertEquals(height, this.view.startY, 0f);
  }

  @Test
  public void backStopsTheRenderThreadAndFinishes() {
    start();
    // surfaceCreated starts the render thread, and idling 50 ms gives it time to run.
    this.view.surfaceCreated(this.view.getHolder());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    ColaSurfaceView.RenderThread thread = this.view.renderThread;
    assertTrue(thread.isAlive());

    this.bottle.onBackPressed();
    // It is dead straight after the call, so back waits for the thread to end before it returns.
    assertFalse(thread.isAlive());
    assertNull(this.view.renderThread);
    assertTrue(this.bottle.isFinishing());
  }

  @Test
  public void elapsedTimeIsClampedBetweenZeroAndHalfASecond() {
    start();
    // after reset() the last frame time is 0, but the fill starts its own clock
    this.view.update();
    // Under 100 shows the fill's own clock began near zero, not at the epoch time.
    assertTrue(this.view.fillElapsed < 100);
    int started = this.view.fillElapsed;
    // a long pause counts as half a second
    step(60000);
    // 60000 ms is clamped to 500, so fillElapsed grows by exactly 500.
    assertEquals(started + 500, this.view.fillElapsed);
    // a clock that jumps back counts as no time
    this.view.lastFrameTime = System.currentTimeMillis() + 60000;
    this.view.update();
    assertEquals(started + 500, this.view.fillElapsed);
  }

  @Test
  public void tiltFollowsTheDisplayAndIsFilteredAndEasedIn() {
    start();
    step(100);
    tilt(0f, 9.8f, 0f);
    tilt(9.8f, 9.8f, 0f);
    // 80 % of the first reading and 20 % of the second, x turned against the device
    assertEquals(-1.96f, this.view.rawTilt[0], 0.001f);
    assertEquals(9.8f, this.view.rawTilt[1], 0.001f);

    this.view.updateTilt();
    // the display was upright and moves a tenth of the way to the normalized (-0.196, 0.981)
    assertEquals(-0.0196f, this.view.displayTilt[0], 0.0001f);
    // a gap below 0.0005 closes at once and no further
    this.view.normalizedTilt[0] = this.view.displayTilt[0] - 0.0003f;
    this.view.updateTilt();
    assertEquals(this.view.normalizedTilt[0], this.view.displayTilt[0], 0f);

    // the same lean of the screen, read by a device turned either way into landscape
    shadowOf(this.view.display).setRotation(Surface.ROTATION_90);
    // Clearing smoothedAccel drops the filter history, so the next reading is taken as it is.
    this.view.smoothedAccel = null;
    tilt(9f, -3f, 0f);
    // At 90° the axes swap: device (9, -3) reads as (-3, 9) on screen.
    assertEquals(-3f, this.view.rawTilt[0], 0.001f);
    assertEquals(9f, this.view.rawTilt[1], 0.001f);
    shadowOf(this.view.display).setRotation(Surface.ROTATION_270);
    this.view.smoothedAccel = null;
    tilt(-9f, 3f, 0f);
    // At 270° the signs flip as well, so (-9, 3) reads as the same (-3, 9).
    assertEquals(-3f, this.view.rawTilt[0], 0.001f);
    assertEquals(9f, this.view.rawTilt[1], 0.001f);
  }

  @Test
  public void liquidCoversWhenItsTopRisesAboveTheScreen() {
    start();
    fill();
    this.view.updateTilt();
    // Upright after a fill, the liquid's top stays below the screen's top.
    assertFalse(this.view.isLiquidCovering());
    // (-0.87, 0.5) leans about 60° from upright, which lifts the top edge above the screen.
    setDisplayTilt(-0.87f, 0.5f);
    assertTrue(this.view.isLiquidCovering());
    // past horizontal the top line turns round and always counts as covering
    setDisplayTilt(-0.5f, -0.87f);
    assertTrue(this.view.isLiquidCovering());
  }

  private void setDisplayTilt(float x, float y) {
    this.view.normalizedTilt[0] = x;
    this.view.normalizedTilt[1] = y;
    this.view.displayTilt[0] = Float.MAX_VALUE;
    this.view.updateTilt();
  }
}
