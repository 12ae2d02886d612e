/*
 * Listener on the drink player that sets drinkSoundPrepared on the view when preparation ends; the
 * tests see that flag cleared again once the screen stops.
 */
package shared.app.cola.support;

import android.media.MediaPlayer;

import com.zalbedex.virtualcoladrinkingsimulator.icola.ColaSurfaceView;

/**
 * Marks the drink sound as prepared, so the view may play it.
 */
public class DrinkPreparedListener implements MediaPlayer.OnPreparedListener {

  public final ColaSurfaceView view;

  public DrinkPreparedListener(ColaSurfaceView view) {
    this.view = view;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    this.view.drinkSoundPrepared = true;
  }
}
