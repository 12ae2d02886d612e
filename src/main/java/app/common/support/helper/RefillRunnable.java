/*
 * A Runnable that shows a long toast with the refill hint over MainActivity; it must run on the UI
 * thread, since a Toast needs a looper.
 */
package app.common.support.helper;

import android.widget.Toast;

import com.zalbedex.virtualcoladrinkingsimulator.icola.MainActivity;
import com.zalbedex.virtualcoladrinkingsimulator.icola.R;

/**
 * Shows the "shake to refill" hint; the bottle posts it to the UI thread the first time it is
 * drunk to the edge.
 */
public class RefillRunnable implements Runnable {

  public final MainActivity activity;

  public RefillRunnable(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    Toast.makeText(this.activity, R.string.shake_to_refill, Toast.LENGTH_LONG).show();
  }
}
