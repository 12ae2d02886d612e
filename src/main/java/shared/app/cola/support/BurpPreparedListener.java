/*
 * Listener on the burp player that sets the view's burpSoundPrepared flag once preparation ends;
 * unlike the pour listener, it starts nothing.
 */
package shared.app.cola.support;

import android.media.MediaPlayer;

import com.zalbedex.virtualcoladrinkingsimulator.icola.ColaSurfaceView;

/**
 * Marks the burp sound as prepared.
 */
public class BurpPreparedListener implements MediaPlayer.OnPreparedListener {

  public final ColaSurfaceView view;

  public BurpPreparedListener(ColaSurfaceView view) {
    this.view = view;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    this.view.burpSoundPrepared = true;
  }
}
