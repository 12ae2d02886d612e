package com.zalbedex.virtualcoladrinkingsimulator.icola;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.common.support.helper.RefillRunnable;
import shared.app.cola.support.AppPreferences;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

// Surface view that animates the cola bottle: filling, bubbles, foam and drinking by tilting
public class ColaSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {

	// Entries for the foam frames
	public static final int[] frameIds = new int[41];

	// States of the animation
	public enum FillState {
		READYTOFILL, FILLING, IDLE, DRINKING
	}

	// States of the bubbles in the drink portion
	public enum BubbleState {
		APPEARING, MOVING
	}

	// Thread that updates and draws the scene in a fixed drawing interval
	public class RenderThread extends Thread {
		public boolean running = false;

		public void setRunning(boolean running) {
			this.running = running;

			// interrupt() wakes a sleeping loop so it can see running == false promptly.
			if (!running)
				try {
					interrupt();
				} catch (Exception e) {
				}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void run() {

			// as long as the look running keep animating
			while (running) {
				// Polls every 50 ms until surfaceCreated sets surfaceReady.
				if (!surfaceReady) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						// do nothing
					}
					continue;
				}

				// get the canvas that should be drawn on
				Canvas canvas = null;

				try {

					// lockCanvas may return null while the surface is unavailable.
					// unlockCanvasAndPost is called only for a locked canvas.
					canvas = holder.lockCanvas(null);

					if (canvas != null) {
						// update the state of the bottle before drawing it
						update();

						// draw the actual scene
						drawScene(canvas);
					} else {
						// if the canvas is currently no longer available wait
						// the next update
						Thread.yield();
					}
				} finally {
					// In finally so an exception in update() or drawScene() does not leave the
					// surface locked.
					if (canvas != null) {
						try {
							holder.unlockCanvasAndPost(canvas);
						} catch (IllegalArgumentException e) {
							// do nothing - the surface may no longer be valid
						}
					}
				}

				long now = System.currentTimeMillis();

				if (lastDrawTime != Long.MIN_VALUE) {
					// Sleeps out the rest of the 30 ms interval. A 12 ms frame sleeps 18 ms.
					if (now - lastDrawTime < DRAWING_INTERVAL) {
						try {
							sleep(DRAWING_INTERVAL - (now - lastDrawTime));
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				} else {
					// short pause before the first frame on API level 30
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
						try {
							// Applies only before the first frame, while lastDrawTime is still
							// Long.MIN_VALUE.
							sleep(3);
						} catch (InterruptedException e) {
							// do nothing
						}
				}

				// Measured after the sleep, so the next interval also counts the time spent
				// sleeping.
				lastDrawTime = System.currentTimeMillis();
			}
		}
	}

	// The class that is used to describe the bubbles in the liquid
	public class Bubble {
		public int size;
		public int x;
		public float y;
		public int width; // currently drawn width of the bubble
		public int age;
		public BubbleState state;
		public float speed;
		public int bitmapIndex;

		public Bubble() {
			size = bubbleSizeBase + bubbleRandom.nextInt(bubbleSizeRange);
			// Speed is in pixels per millisecond. A sum of 80 gives 0.08, or 80 px per second.
			// bubbleSizeRange and bubbleSpeedRange must be positive, because Random.nextInt
			// rejects a bound of 0 or less.
			speed = ((float) (bubbleSpeedBase + bubbleRandom.nextInt(bubbleSpeedRange))) / 1000;

			// when the bubble does not fit into the range
			// the view height is used as range instead
			int workingWidth;
			int workingHeight = bubbleRangeX - size;

			// Math.max(1, …) keeps the nextInt bound positive when the bubble is larger than the
			// range.
			if (workingHeight <= 0) {
				workingWidth = getHeight() - size;
				x = bubbleMinX + bubbleRandom.nextInt(Math.max(1, workingWidth));
			} else {
				workingWidth = bubbleRangeX - size;
				x = bubbleMinX + bubbleRandom.nextInt(Math.max(1, workingWidth));
			}

			y = heightRandom.nextInt(Math.max(1, bottleHeight));

			state = BubbleState.APPEARING;

			// select the bubble from one of the bitmaps
			bitmapIndex = bubbleRandom.nextInt(bubbleBitmaps.length);
		}
	}

	public final int                 bubbleSizeBase;             // basis of the size of Bubbles
	public final int                 bubbleSizeRange;            // variation range of the bubble size
	public final int                 bubbleSpeedBase;            // basis of the speed of Bubbles
	public final int                 bubbleSpeedRange;           // variation range of bubble speed
	public int                       bubbleInterval;             // time interval between new bubbles
	public final int                 bubbleDuration;             // how long does it take until bubble width
	// has reached actual width
	public int                       bottleFillDuration;          // how long does it take until the bottle is filled
	public final float               drinkSpeed;                 // speed with which the cola in the bottle
	// decreases while drinking
	public int                       viewWidth;
	public int                       viewHeight;

	public float                     startY;                 // start y position of bottle animations - initialized
															 // as view height
	public Resources                 resources;				 // local reference to save a method call
	public final AppPreferences      preferences;
	public float                     centerX;			     // x coordinate of center of the view/bottle
	public float                     centerY;				 // y coordinate of center of the view/bottle
	public float                     levelOffset;            // offset of the liquid level that is applied with the tilt
	public int                       frameWidth, frameHeight;// width, height of the bottle animation frames
	public int                       frameIndex;
	public boolean                   frameRising = true;
	public int                       cycleLength = 1;		 // length of a foam animation cycle
	public int                       cycleStep = 1;          // keeps track of where we are in a cycle
	public int                       lastFrameIndex = Integer.MIN_VALUE;
	public Bitmap                    fillFrame;				 // the frame to be drawn depending on the position of the foam
	public int                       bottleHeight;
	public float                     sloshOffset;
	public float                     fillLevel;              // amount of liquid in the bottle in pixels
	public Vector<Bubble>            bubbles;				 // the set of bubbles that we currently draw in the bottle
	public float                     arcRadius;				 // half the extent of the liquid area
	public float                     offsetX;				 // the x offset of the liquid area
	public long                      lastFrameTime;
	public int                       fillElapsed;
	public Random                    bubbleRandom;			 // random generator for the bubble animations
	public Random                    heightRandom;			 // random generator for the start height of bubbles
	public float[]                   rawTilt;
	public float[]                   normalizedTilt;	     // the normalized tilt the display moves towards
	public float[]                   displayTilt;			 // describes the currently displayed tilting
	public boolean                   tiltChanged;             // true when the current tilting has changed,  otherwise
															 // false.
	public boolean                   tiltArmed;				 // true once the liquid reached the edge - enables shake
															 // to refill
	public boolean                   burpPlayed;			 // true when the burp sound has been played
	public boolean                   hitEdge;
	public boolean                   shakeToRefillEnabled;
	public float                     bubbleScale;
	public float                     baseTranslateY;
	public FillState                 state;
	public Matrix                    bubbleMatrix;
	public Matrix                    bottleMatrix;
	public float[]                   bottleBounds;
	public float[]                   bottleBoundsOnScreen;
	public Matrix                    tiltMatrix;
	public Path                      bottlePath, clipPath;
	public int                       bubbleTimer;
	public Bitmap[]                  bubbleBitmaps;
	public Rect[]                    bubbleBounds;
	public Bitmap                    background;
	public Rect                      bgSrc;
	public Rect                      bgDst;
	public Rect                      bubbleDst;
	public int                       bubbleMinX;			 // minimum x coordinate that a bubble can have to stay in
															 // the bottle
	public int                       bubbleRangeX;		     // range for the x coordinate of new bubbles
	public boolean                   muted;				     // true when the sound is off
	public boolean                   burpEnabled;			 // true when the burp setting is on
	public MediaPlayer               fillSound;
	public MediaPlayer               drinkSound;
	public boolean                   fillSoundPrepared = false, drinkSoundPrepared = false;
	public boolean                   burpSoundPrepared = false;
	public MediaPlayer               burpSound;
	public float                     lastX, lastY, lastZ;
	public long                      lastShakeTime = Long.MIN_VALUE;
	public int                       shakeThreshold = 9;

	public Context context;
	public Display display;
	public RenderThread renderThread;
	public float[] smoothedAccel;
	public MainActivity activity;
	public boolean pendingFillSound = false;
	public SurfaceHolder holder;			 // local reference to save a method call
	public long lastDrawTime = Long.MIN_VALUE;
	public boolean surfaceReady = false;	// true when draw cycle can start
	public int surfaceWidth = Integer.MIN_VALUE;
	public int surfaceHeight = Integer.MIN_VALUE;
	public final Object bubbleLock = new Object();

	public boolean pausedFlag;

	private static final int DRAWING_INTERVAL = 30; 		// interval between animation cycles in msecs

	public ColaSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, 0);

		// register for the surface callbacks
		setSurfaceHolder(getHolder());

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			bubbleRandom = new Random(System.currentTimeMillis());          // needed to produce bubbles randomly
			heightRandom = new Random(System.currentTimeMillis() / 2);      // needed to vary bubble heights

			this.context = context;
			resources = context.getResources();
			preferences = AppPreferences.get(context);
			String packageName = context.getPackageName();
			state = FillState.READYTOFILL;
			bubbles = new Vector<Bubble>();

			// Get the resource ids for each of the frames making up the animation
			for (int iteration = 0; iteration < frameIds.length; iteration++)
				frameIds[iteration] = resources.getIdentifier("fm_" + iteration, "drawable", packageName);

			setSoundEffectsEnabled(false);                                  // disable the click sounds of the view

			bubbleSizeBase = resources.getInteger(R.integer.bubbles_size_base);
			bubbleSizeRange = resources.getInteger(R.integer.bubbles_size_range);
			bubbleSpeedBase = resources.getDimensionPixelSize(R.dimen.bubbles_speed_base);
			bubbleSpeedRange = resources.getDimensionPixelSize(R.dimen.bubbles_speed_range);
			bubbleInterval = resources.getInteger(R.integer.virtualcola_bubbles_interval_default);
			bubbleDuration = resources.getInteger(R.integer.virtualcola_bubbles_visable_duration);
			bottleFillDuration = resources.getInteger(R.integer.virtualcola_bottle_fill_duration);

			// The dimension in pixels divided by 1000 gives pixels per millisecond. For example,
			// 0.05 * 30 ms removes 1.5 px per update.
			drinkSpeed = ((float) resources.getDimensionPixelSize(R.dimen.drinking_speed)) / 1000;
				bubbleMatrix = new Matrix();
				tiltMatrix = new Matrix();
				bottleMatrix = new Matrix();

				bubbleBitmaps = new Bitmap[3];
				bubbleBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.cola_bubble);
				bubbleBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.cola_bubble2);
				bubbleBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.cola_bubble3);
				// the last entry is not used
				bubbleBounds = new Rect[4];
				bubbleBounds[0] = new Rect(0, 0, bubbleBitmaps[0].getWidth(), bubbleBitmaps[0].getHeight());
				bubbleBounds[1] = new Rect(0, 0, bubbleBitmaps[1].getWidth(), bubbleBitmaps[1].getHeight());
				bubbleBounds[2] = new Rect(0, 0, bubbleBitmaps[2].getWidth(), bubbleBitmaps[2].getHeight());
				bubbleDst = new Rect();

				background = BitmapFactory.decodeResource(getResources(), R.drawable.cola_bg);
				bgSrc = new Rect(0, 0, background.getWidth(), background.getHeight());
				bgDst = new Rect();

				clipPath = new Path();
				bottlePath = new Path();

				rawTilt = new float[2];
				normalizedTilt = new float[2];
				displayTilt = new float[2];
				bottleBounds = new float[4];
				bottleBoundsOnScreen = new float[4];

				// Frame 0 is decoded only to read the foam frame size.
				Bitmap foamFrame = BitmapFactory.decodeResource(resources, frameIds[0]);
				frameWidth = foamFrame.getWidth();
				frameHeight = foamFrame.getHeight();
				shakeToRefillEnabled = preferences.sharedPrefs.getBoolean("ColaSimulator.shakeToRefill", true);
	}

	public void drawScene(Canvas canvas) {

		// clear the bottle
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		// draw the content inside the bottle - when READYTOFILL it is none
		if (state != FillState.READYTOFILL) {
			// draw the background of the bottle
			canvas.save();
			try {
				canvas.clipPath(clipPath);
				canvas.drawBitmap(background, bgSrc, bgDst, null);

				// the bubbles should appear as on level with the tilted fluid
				canvas.concat(tiltMatrix);

				synchronized (bubbleLock) {
					// display the currently active bubbles
					for (Iterator<Bubble> iter = bubbles.iterator(); iter.hasNext(); ) {
						Bubble bubble = iter.next();
						bubbleDst.set(bubble.x, (int) bubble.y, bubble.x + bubble.width, (int) bubble.y + bubble.width);
						canvas.drawBitmap(bubbleBitmaps[bubble.bitmapIndex], bubbleBounds[bubble.bitmapIndex], bubbleDst, null);
					}
				}
			} finally {
				canvas.restore();
			}

			// draw the foam at the surface of the liquid
			canvas.save();
			try {
				canvas.concat(tiltMatrix);
				drawFoam(canvas);
			} finally {
				canvas.restore();
			}
		}
	}

	// Prepare the foaming sequence at the surface of the liquid
	public final void drawFoam(Canvas canvas) {

		// while filling the frame follows the fill progress, otherwise
		// the frames are run forwards and backwards
		if (state == FillState.FILLING) {
			// Integer arithmetic makes the index fall from 41 to 0 as filling goes on. With
			// bottleFillDuration 2000 and fillElapsed 1000 it gives 41 - 20 = 21. At fillElapsed 0
			// it gives 41, which the clamp below cuts to 40. bottleFillDuration must be positive.
			frameIndex = 41 - fillElapsed * 41 / bottleFillDuration;
		} else {
			// cycleStep counts 0..cycleLength, so with cycleLength 1 the frame moves on every
			// second update. Once cycleLength is 2, cycleStep runs 0, 1, 2 and the frame moves on
			// one update in three. The index bounces between 0 and 19 here, and "rising" lowers
			// it.
			if (cycleStep == cycleLength) {

				// continue with the next step in the animation
				if (frameRising) {
					// decrease the index of the frames
					frameIndex -= 1;

					// from the maximum amount of frames we will move in the
					// other direction when
					// we reach it
					if (frameIndex < 0) {
						frameRising = false;
						frameIndex = 0;
					}
				} else {
					// increase the index of the frames
					frameIndex += 1;

					// from the maximum amount of frames we will move in the
					// other direction when
					// we reach it
					if (frameIndex > 19) {
						frameRising = true;
						frameIndex = 19;

						// from now on a step is only taken every second cycle
						cycleLength = 2;
					}
				}
			}

			// increase the step within the animation cycle - when cycleLength is
			// reached
			// we will execute animation
			cycleStep += 1;

			if (cycleStep > cycleLength) {
				cycleStep = 0;
			}
		}

		// frameIds has 41 entries, so the index is held to 0..40.
		if (frameIndex < 0) {
			frameIndex = 0;
		}

		if (frameIndex > 40) {
			frameIndex = 40;
		}

		// fill the respective frame of the animation
		if (lastFrameIndex != frameIndex || lastFrameIndex == Integer.MIN_VALUE) {
			// A frame is decoded only when the index changes. The Integer.MIN_VALUE marker set by
			// reset() forces one decode.
			lastFrameIndex = frameIndex;
			fillFrame = BitmapFactory.decodeResource(resources, frameIds[frameIndex]);
		}

		// Draw the respective frame for the foam.
		// These frames are fitted together alternating
		int reflection = 0;
		int animationWidth = (int) (((float) frameWidth) * bubbleScale);
		int curPos = 0;
		int reflectionShift = animationWidth * 2;

		// The amount of frames to be displayed depends on the
		// size of the liquid area and the
		// respective amount of animation frames is then drawn next to each
		// other.
		// The animation frames itself are just drawn by means of the
		// corresponding calculated matrix
		// the translation is shifted to create the image
		bubbleMatrix.setScale(bubbleScale, bubbleScale, 0, 0);
		bubbleMatrix.postTranslate(0, baseTranslateY);

		// draw all tiles of the animation - normal and reflected
		for (int iteration = 0; iteration < arcRadius * 2; iteration += animationWidth) {
			canvas.drawBitmap(fillFrame, bubbleMatrix, null);
			reflection = reflection ^ 1;

			if (1 == reflection) {
				bubbleMatrix.setScale(-bubbleScale, bubbleScale, 0, 0);
				// Each mirrored tile is drawn leftwards from its x position, so shifting by two
				// widths makes the tiles abut. With width w, the tiles cover 0..w normal, w..2w
				// mirrored, 2w..3w normal, 3w..4w mirrored. The mirrored edges meet the matching
				// normal edges.
				curPos += reflectionShift;
			} else {
				bubbleMatrix.setScale(bubbleScale, bubbleScale, 0, 0);
			}

			bubbleMatrix.postTranslate(curPos, baseTranslateY);
		}
	}

	// determine whether we have slanted the bottle so far that the fluid
	// line reaches above the top of the screen - this is done by checking
	// the current bounds of the bottle
	public final boolean isLiquidCovering() {
		// mapPoints reads the four floats as two points, (x0,y0) and (x1,y1). surfaceChanged only
		// sets indices 0 and 2, so y stays at its initial 0. The two points are then the left and
		// right ends of the liquid's top line before the tilt.
		tiltMatrix.mapPoints(bottleBoundsOnScreen, bottleBounds);
		boolean liquidCovering = false;
		// Below 0.0001 the line is near vertical, or rotated past 90 degrees so the width is
		// negative. Dividing by it would blow up, so that case always counts as covering.
		float landscapeWidth = bottleBoundsOnScreen[2] - bottleBoundsOnScreen[0];

		// if the landscape width is nearly zero it is covering in any case
		if (landscapeWidth < 0.0001f) {
			liquidCovering = true;
		} else {
			// Extends the tilted top line to screen x = 0 and x = viewWidth. If the line's y is
			// negative at either edge, the surface rises above the top of the screen.
			float landscapeHeight = bottleBoundsOnScreen[3] - bottleBoundsOnScreen[1];

			// now check the y coordinate at the displayed left and at the
			// displayed right side of the screen
			// of the bottle - if one of them is negative
			// it is covering
			if ((0.0f - bottleBoundsOnScreen[0]) * landscapeHeight / landscapeWidth + bottleBoundsOnScreen[1] < 0) {
				liquidCovering = true;

			} else {
				if (((float) viewWidth - bottleBoundsOnScreen[0]) * landscapeHeight / landscapeWidth + bottleBoundsOnScreen[1] < 0) {
					liquidCovering = true;
				}
			}
		}
		return liquidCovering;
	}

	public synchronized void update() {
		FillState nextState = FillState.IDLE;
		int elapsedTime = 0;

		// A refill starts here and moves to FILLING in the same update. The fill sound is
		// postponed through pendingFillSound while the player is not ready.
		if (state == FillState.READYTOFILL) {
			fillElapsed = 0;
			sloshOffset = 0.0f;
			tiltMatrix.reset();
			fillLevel = 0.0f; // amount of liquid in bottle in pixel

			// start playing the fill sound if we should play it
			if (!muted && fillSound != null) {
				if (fillSoundPrepared) {
					try {
						if (!fillSound.isPlaying()) {
							fillSound.start();
						}
					} catch (IllegalStateException e) {
					}
				} else {
					// the fill sound is not ready yet - remember to play it
					pendingFillSound = true;
				}
			}

			state = FillState.FILLING;
			lastFrameTime = System.currentTimeMillis();
		}

		// calculate the amount of time that has elapsed since we have last
		// drawn a frame
		long now = System.currentTimeMillis();
		// A fill starts its clock above, so its first update counts from there. A long pause is
		// cut to 500 ms below. A clock that jumps back gives a negative value, which becomes 0.
		elapsedTime = (int) (now - lastFrameTime);
		lastFrameTime = now;

		// Do not allow a high elapsed time. In some cases this might be the
		// result of an interruption.
		// We do not allow a high speed animation after this interruption is
		// gone.
		if (elapsedTime < 0) {
			elapsedTime = 0;
		} else {
			if (elapsedTime > 500) {
				elapsedTime = 500;
			}
		}

		switch (state) {
			case FILLING:
				fillElapsed += elapsedTime;

				// the fluid goes up normalized within the bottle until after a fixed filling
				// time this time height is reached
				if (fillElapsed < bottleFillDuration) {
					// Integer division before the float store. 1000 * 800 / 2000 = 400 px.
					fillLevel = fillElapsed * bottleHeight / bottleFillDuration;
				} else {
					// if the fill sound is being played pause now
					if (fillSound != null && fillSoundPrepared) {
						try {
							if (fillSound.isPlaying()) {
								fillSound.pause();
								fillSound.seekTo(0);
							}
						} catch (IllegalStateException e) {
						}
					}

					// now fix the final drawable fill height of the content
					fillLevel = bottleHeight;
					// nextState is always IDLE here.
					state = nextState;
				}

				// update the tilting of the bottle
				updateTilt();

				// now fill and animate the bubbles
				updateBubbles(elapsedTime);

				break;

			case IDLE:
				// update the tilting of the bottle
				updateTilt();

				// now fill and animate the bubbles
				updateBubbles(elapsedTime);

				// as soon as we have tilted more than a limit we consider the
				// user wants to drink
				// from the bottle
				if (isLiquidCovering()) {
					// if the drink sound is being played, already - do not start
					// the sound
					if (!muted && drinkSound != null && drinkSoundPrepared) {
						try {
							if (!drinkSound.isPlaying()) {
								drinkSound.start();
							}
						} catch (IllegalStateException e) {
						}
					}

					state = FillState.DRINKING;
				}
				break;

			case DRINKING:
				if (!muted && drinkSound != null && drinkSoundPrepared && !hitEdge) {
					try {
						if (!drinkSound.isPlaying()) {
							drinkSound.start();
						}
					} catch (IllegalStateException e) {
					}
				}

				// update the tilting of the bottle
				updateTilt();
				updateBubbles(elapsedTime);

				// check if the cola reaches the visible edge of the bottle
				float landscapeWidth = bottleBoundsOnScreen[2] - bottleBoundsOnScreen[0];

				// The same line test as isLiquidCovering, cross-multiplied so it needs no
				// division. Only the edge on the side the bottle leans to is checked.
				// bottleBoundsOnScreen still holds the points mapped by the last isLiquidCovering
				// call, which is the previous update's tilt, not the one just computed.
				if (displayTilt[0] < 0) {

					// if there is no width we have straight up force
					if (Math.abs(landscapeWidth) < .0001f) {
						hitEdge = bottleBoundsOnScreen[0] < 0;
					} else {
						// also here we need to guarantee that we do not have the -
						// infinity scenario
						hitEdge = ((bottleBoundsOnScreen[3] - bottleBoundsOnScreen[1])
								* bottleBoundsOnScreen[0] - landscapeWidth * bottleBoundsOnScreen[1]) < 0;
					}
				} else {
					// bottle is tilted to the other side
					if (Math.abs(landscapeWidth) < .0001f) {
						hitEdge = bottleBoundsOnScreen[0] > viewWidth;
					} else {
						hitEdge = ((bottleBoundsOnScreen[3] - bottleBoundsOnScreen[1])
								* (-(viewWidth - bottleBoundsOnScreen[0])) - landscapeWidth * bottleBoundsOnScreen[1]) < 0;
					}
				}

				// burpPlayed limits the burp sound to once per fill, until reset() clears it.
				if (!muted && hitEdge && burpSound != null) {
					if (!burpPlayed) {
						burpPlayed = true;
						burpSound.start();
					}
				}

				// once the liquid reached the edge the bottle can be refilled
				// by shaking
				if (hitEdge) {
					tiltArmed = true;

					// The flag is cleared so the refill runnable is posted once. runOnUiThread is
					// needed because update() runs on the render thread, and activity must already
					// be set.
					if (shakeToRefillEnabled) {
						shakeToRefillEnabled = false;
						activity.runOnUiThread(new RefillRunnable(activity));
					}
				}

				// reduce the liquid level while drinking and stop drinking
				// once the bottle is no longer tilted far enough
				fillLevel -= drinkSpeed * elapsedTime;
				if (!isLiquidCovering()) {
					// Drinking continues only while the surface still rises above the screen.
					// Otherwise it falls back to IDLE.
					state = nextState;
				}

				break;
		}
	}

	// reset all state variables
	public final void reset() {

		// An IDLE bottle keeps its bubbles, state and sounds. Every other state restarts from
		// READYTOFILL.
		if (state != FillState.IDLE) {
			// remove all the Bubbles currently in view
			synchronized (bubbleLock) {
				bubbles.removeAllElements();
			}

			// the states of the animation are adjusted to assume initial
			// conditions as in starting position
			state = FillState.READYTOFILL;

			// start the animation from the beginning
			frameRising = true;

			// if the filling sound is being played, pause now
			if (fillSound != null && fillSoundPrepared) {
				try {
					if (fillSound.isPlaying()) {
						fillSound.pause();
						fillSound.seekTo(0);
					}
				} catch (IllegalStateException e) {
				}
			}

			// if the drinking sound is being played, pause now
			if (drinkSound != null && drinkSoundPrepared) {
				try {
					if (drinkSound.isPlaying()) {
						drinkSound.pause();
						drinkSound.seekTo(0);
					}
				} catch (IllegalStateException e) {
				}
			}
		}

		frameRising = true;

		lastFrameTime = 0;
		smoothedAccel = null;
		lastFrameIndex = Integer.MIN_VALUE;
		cycleStep = 1;
		normalizedTilt[0] = 0.0f;
		// The upright vector (0, 1) is the neutral tilt.
		normalizedTilt[1] = 1.0f;
		rawTilt[0] = 0.0f;
		rawTilt[1] = 1.0f;
		displayTilt[0] = Float.MAX_VALUE;
		displayTilt[1] = Float.MAX_VALUE;
		tiltChanged = false;

		// if the filling sound is being played, pause now
		if (fillSound != null && fillSoundPrepared) {
			try {
				if (fillSound.isPlaying()) {
					fillSound.pause();
					fillSound.seekTo(0);
				}
			} catch (IllegalStateException e) {
			}
		}

		// if the drinking sound is being played, pause now
		if (drinkSound != null && drinkSoundPrepared) {
			try {
				if (drinkSound.isPlaying()) {
					drinkSound.pause();
					drinkSound.seekTo(0);
				}
			} catch (IllegalStateException e) {
			}
		}

		tiltArmed = false;
		burpPlayed = false;
	}

	// animate and bubbles present in the view
	public final void updateBubbles(int elapsedTime) {
		int bubbleYFix;
		int bubbleHeightFix;

		// check if we have to add an additional bubble - depending on the
		// elapsed time
		bubbleTimer += elapsedTime;

		// calculate the absolute bubble size - consider the elapsed time
		synchronized (bubbleLock) {
			// Adds one bubble per whole interval and keeps the remainder in bubbleTimer. With the
			// 500 ms cap and an interval of 100, one update adds up to 5 bubbles. bubbleInterval
			// must be positive, or this loop never ends.
			for (; bubbleTimer >= bubbleInterval; bubbleTimer -= bubbleInterval) {
				bubbles.add(new Bubble());
			}

			for (Iterator<Bubble> iter = bubbles.iterator(); iter.hasNext(); ) {
				Bubble bubble = iter.next();
				switch (bubble.state) {
					case APPEARING:
						bubble.age += elapsedTime;

						if (bubble.age >= bubbleDuration) {
							// Age beyond bubbleDuration is carried into movement. With a duration
							// of 300 and an age of 330, the bubble also rises by 30 ms of speed.
							bubbleYFix = bubble.age - bubbleDuration;
							bubble.y -= bubble.speed * bubbleYFix;
							bubble.width = bubble.size;
							bubble.state = BubbleState.MOVING;
						} else {
							// Width grows linearly with age. Size 20 at age 150 of 300 gives 10.
							bubble.width = (bubble.size * bubble.age) / bubbleDuration;
						}
						break;

					case MOVING:
						bubble.y -= bubble.speed * elapsedTime;
						// A bubble is dropped only once its whole width has risen above y 0.
						bubbleHeightFix = -bubble.width;

						// remove bubbles which are no longer visible
						if (bubble.y <= bubbleHeightFix) {
							iter.remove();
						}
						break;
				}
			}
		}
	}

	// determine the amount of tilt of the bottle according to the
	// rotation of the bottle. We apply a low pass filter on the values
	// to generate a smooth and consistent
	// result.
	public final void updateTilt() {
		if (tiltChanged) {
			tiltChanged = false;
			float length = 0.0f;

			for (int iteration = 0; iteration < rawTilt.length; iteration++) {
				length += rawTilt[iteration] * rawTilt[iteration];
			}

			length = (float) Math.sqrt(length);

			// A near-zero vector cannot be normalised. The method then returns early, so the
			// matrix and clip path keep their previous values for this update.
			if (length > .0001f) {
				for (int iteration = 0; iteration < rawTilt.length; iteration++) {
					normalizedTilt[iteration] = rawTilt[iteration] / length;
				}
			} else {
				return;
			}
		}

		// reset() stores Float.MAX_VALUE as a marker, so the first update after it jumps straight
		// to the target instead of easing in.
		if (displayTilt[0] == Float.MAX_VALUE) {
			displayTilt[0] = normalizedTilt[0];
			displayTilt[1] = normalizedTilt[1];
		}

		// apply a low pass filter to make the animation appear more smooth
		if (displayTilt[0] != normalizedTilt[0]) {
			if (displayTilt[0] > normalizedTilt[0]) {
				// Moves 10% of the remaining gap per update, but at least 0.0005, and never past
				// the target. A gap of 0.5 closes to 0.45. A gap of 0.003 shrinks by 0.0005.
				float tiltDifference = Math.max(.0005f, (displayTilt[0] - normalizedTilt[0]) * 0.1f);
				displayTilt[0] -= tiltDifference;

				if (displayTilt[0] < normalizedTilt[0]) {
					displayTilt[0] = normalizedTilt[0];
				}
			} else {
				float tiltDifference = Math.max(.0005f, (normalizedTilt[0] - displayTilt[0]) * 0.1f);
				displayTilt[0] += tiltDifference;

				if (displayTilt[0] > normalizedTilt[0]) {
					displayTilt[0] = normalizedTilt[0];
				}
			}
		}

		if (displayTilt[1] != normalizedTilt[1]) {
			if (displayTilt[1] > normalizedTilt[1]) {
				float tiltDifference = Math.max(.0005f, (displayTilt[1] - normalizedTilt[1]) * 0.1f);
				displayTilt[1] -= tiltDifference;

				if (displayTilt[1] < normalizedTilt[1]) {
					displayTilt[1] = normalizedTilt[1];
				}
			} else {
				float tiltDifference = Math.max(.0005f, (normalizedTilt[1] - displayTilt[1]) * 0.1f);
				displayTilt[1] += tiltDifference;

				if (displayTilt[1] > normalizedTilt[1]) {
					displayTilt[1] = normalizedTilt[1];
				}
			}
		}

		// rotate the liquid according to the displayed tilt
		float rotation = (float) Math.atan2(displayTilt[0], displayTilt[1]);
		// atan2(x, y) is 0 for the upright vector (0, 1). The angle is negated and turned into
		// degrees for setRotate.
		tiltMatrix.reset();
		tiltMatrix.setRotate(-(float) Math.toDegrees(rotation), centerX, centerY);
		// Upright (displayTilt[1] = 1) gives the full levelOffset. Lying flat (displayTilt[1] = 0)
		// gives 0.
		sloshOffset = Math.abs(levelOffset * displayTilt[1]);
		// preTranslate applies before the rotation. The liquid rectangle is placed in untilted
		// space and then rotated about the view centre. A larger fillLevel moves its top edge up
		// from startY.
		tiltMatrix.preTranslate(offsetX, startY - fillLevel + sloshOffset);
		clipPath.reset();
		clipPath.addPath(bottlePath, tiltMatrix);
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {

		// copy the sensor values and map them to the
		// rotation of the display
		float[] accels = new float[event.values.length];
		System.arraycopy(event.values, 0, accels, 0, accels.length);

		switch (display.getRotation()) {
			// Swaps the x and y axes so the tilt follows the current display rotation.
			case Surface.ROTATION_90:
				accels[0] = -event.values[1];
				accels[1] = event.values[0];
				break;

			case Surface.ROTATION_270:
				accels[0] = event.values[1];
				accels[1] = -event.values[0];
				break;

			case Surface.ROTATION_0:
			default:
				break;
		}

		// the values of the first event are the start
		// of the smoothed vector
		if (smoothedAccel == null) {
			// smoothedAccel is null after reset(), so the next event seeds the filter.
			smoothedAccel = new float[2];
			System.arraycopy(accels, 0, smoothedAccel, 0, smoothedAccel.length);
		}

		// Use low pass filter to reduce noise
		// alpha is calculated as t / (t + dT)
		// with t = low-pass filter's time-constant
		// and dT = event delivery rate
		final float alpha = 0.8f;

		for (int iter = 0; iter < smoothedAccel.length; iter++) {
			// A low pass with alpha 0.8 keeps 80% of the old value. An old value of 0 and a sample
			// of 9.8 give 1.96.
			smoothedAccel[iter] = alpha * smoothedAccel[iter] + (1.0f - alpha) * accels[iter];
		}

		// when we currently animate the content of the bottle
		// show the liquid tilt according to the current
		// acceleration.
		if (state != FillState.READYTOFILL) {
			// x is negated so the liquid leans against the device tilt.
			rawTilt[0] = -smoothedAccel[0];
			rawTilt[1] = smoothedAccel[1];
			tiltChanged = true;
		}

		// shake to refill is only checked once the liquid reached the edge
		if (!tiltArmed) {
			return;
		}

		// now check for a shake gesture
		// after too recently a shake do not run into a new one
		if (lastShakeTime > Long.MIN_VALUE && (System.currentTimeMillis() - lastShakeTime < 1500)) {
			// Ignores shakes for 1500 ms after the last accepted one.
			return;
		}

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// A zero last sample means there is no previous reading, so the first event after arming
		// or after a shake only records values. force is the size of the change between two
		// consecutive raw events. It uses the raw event values, not the rotation-mapped ones, and
		// event.values needs at least 3 entries.
		if ((lastX != 0) || (lastY != 0) || (lastZ != 0)) {
			// get the force applied to the device
			double force = Math.sqrt(Math.pow((x - lastX), 2.0d) + Math.pow((y - lastY), 2.0d)
					+ Math.pow((z - lastZ), 2.0d));

			// a refill bottle is provoked when the movement was powerful enough
			if (force > shakeThreshold) {
				lastX = 0;
				lastY = 0;
				lastZ = 0;
				lastShakeTime = System.currentTimeMillis();

				// refill the bottle
				reset();
				// reset() only sets READYTOFILL when the state is not IDLE, so an IDLE bottle
				// needs this explicit assignment to refill. reset() also clears tiltArmed, so
				// shakes are ignored until the liquid reaches the edge again.
				state = FillState.READYTOFILL;

				// the shake to refill hint is no longer needed
				SharedPreferences.Editor editor = preferences.sharedPrefs.edit();
				editor.putBoolean("ColaSimulator.shakeToRefill", false);
				// commit() writes synchronously, and this runs on the sensor callback.
				editor.commit();
				return;
			}
		}

		lastX = x;
		lastY = y;
		lastZ = z;
	}

	@Override 
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	// sets the SurfaceHolder and registers the SurfaceHolder callback
	public void setSurfaceHolder(SurfaceHolder holder) {
		this.holder = holder;
		holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        // Recomputes the layout when the width or the height differs from the last handled size
        // and both are positive.
        if (width > 0 && height	> 0 && (width != surfaceWidth || height != surfaceHeight)) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			centerX = (float) (viewWidth >> 1);
			centerY = (float) (viewHeight >> 1);

			// Specify background
			bgDst.right = viewWidth;
			// Scales the background to the view width and keeps its aspect ratio. It is stretched
			// to at least the view height.
			bgDst.bottom = background.getHeight() * viewWidth / background.getWidth();

			if (bgDst.bottom < viewHeight) {
				bgDst.bottom = viewHeight;
			}

			// the bottle height is a percentage of the view height
			bottleHeight = resources.getInteger(R.integer.virtualcola_bottle__height_perc) * viewHeight / 100;

			// half the diagonal of the view
			float halfDiagonal = (float) Math.sqrt(centerY * centerY + centerX * centerX);

			// set the extent of the liquid area to the new view situation
			arcRadius = halfDiagonal + ((float) viewWidth * 0.25f);
			// Shifts the liquid area so it is centred on the view. For 1080x1920, the
			// half-diagonal is about 1101.45, arcRadius is 1101.45 + 270 = 1371.45 and offsetX is
			// -831.45.
			offsetX = -arcRadius + centerX;

			// set the start y coordinate
			startY = viewHeight;

			// scale of the background over the whole liquid area
			float animationWidth = (arcRadius + (centerX / 2)) * 2;
			float animationScale = animationWidth / background.getWidth();

			// base transformation of the bottle matrix - translated by a quarter view width
			bottleMatrix.reset();
			bottleMatrix.postScale(animationScale, animationScale, 0, 0);
			bottleMatrix.postTranslate(-centerX / 2f, 0);

			// build the initial bottle
			bottlePath.reset();
			// The rectangle reaches well past the view (half a width to the left, 3 widths to the
			// right, 1.5 heights down), so the rotated liquid still fills the screen.
			bottlePath.addRect(-viewWidth / 2f, 0, (viewWidth * 3), viewHeight + (viewHeight / 2f), Path.Direction.CW);

			// determine the lower bounds of the bubble displays and the respective min/max
			// coordinates the bubbles should be in
			bubbleMinX = (int) (arcRadius - (viewHeight >> 1));
			bubbleRangeX = viewHeight;
			// Together with offsetX these bounds land on screen x 0 and viewWidth when there is no
			// tilt. For a 1080x1920 view, arcRadius is about 1371.45, so [0] = 831.45 and [2] =
			// 1911.45. Adding offsetX (-831.45) gives 0 and 1080.
			bottleBounds[0] = arcRadius - (viewWidth >> 1);
			bottleBounds[2] = bottleBounds[0] + viewWidth;

			// offset by which the fluid surface moves with the tilt
			levelOffset = bottleHeight - centerY - (resources.getInteger(R.integer.virtualcola_bottle__height_perc)
					* viewWidth / 100f) + centerX;

			// the foam frames are scaled to 22% of the view height
			float deviceRelevantBubbleSize = (((float) viewHeight) * 0.22f);
			bubbleScale = deviceRelevantBubbleSize / frameHeight;
			// The foam frame is shifted up by 75% of its scaled height, so only its lower quarter
			// overlaps the liquid's top edge at y 0. For a 1920 view height the scaled frame
			// height is 422.4 and the shift is -316.8.
			baseTranslateY = -deviceRelevantBubbleSize * 0.75f;

			// Rebuilds tiltMatrix and clipPath with the new sizes.
			updateTilt(); // due to new width/height

            surfaceWidth = width;
            surfaceHeight= height;

		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// ensure that the animation is in the state so
		// that we restart
		// where we stopped last time
		reset();

		// the render thread repaints the bottle on the canvas
		if (null == renderThread) {

			// The delayed start posts on the calling thread's Handler. surfaceReady is set below
			// right away, before the thread exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				// start the render thread with a short delay on API level 23 and higher
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// skipped when the surface was destroyed or another start came first
						if (!surfaceReady || renderThread != null) return;
						renderThread = new RenderThread();
						renderThread.setRunning(true);
						renderThread.start();
					}
				}, 50);
			} else {

				renderThread = new RenderThread();
				renderThread.setRunning(true);
				renderThread.start();
			}
		}

		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (this.renderThread != null) {
			this.renderThread.setRunning(false);
			
			// we wait for a maximum of 0.25 sec
			try {
				// Waits at most 250 ms, so the thread may still be running after this returns.
				this.renderThread.join(250);
			} catch (InterruptedException e) {
				// we don't do anything here
			}

			this.renderThread = null;
		}
		surfaceReady = false;
	}
}
