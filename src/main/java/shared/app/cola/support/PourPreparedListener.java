/*
 * Listener on the fill player that marks it ready and starts a fill sound that was asked for too
 * early, so a fill begun during preparation is still heard.
 */
package shared.app.cola.support;

import android.media.MediaPlayer;

import com.zalbedex.virtualcoladrinkingsimulator.icola.ColaSurfaceView;

/**
 * Marks the fill sound as prepared and plays it when a fill started before it was ready.
 */
public class PourPreparedListener implements MediaPlayer.OnPreparedListener {

  public final ColaSurfaceView view;

  public PourPreparedListener(ColaSurfaceView view) {
    this.view = view;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    this.view.fillSoundPrepared = true;
    // update() leaves pendingFillSound set when the fill began while the player was preparing.
    if (this.view.pendingFillSound) {
      // The request is cleared before starting so it can't fire twice; when muted it is dropped
      // rather than kept for later.
      this.view.pendingFillSound = false;
      if (!this.view.muted) {
        player.start();
      }
    }
  }
}
