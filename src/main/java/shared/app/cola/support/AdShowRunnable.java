/*
 * Built from the menu's timer task to borrow its activity. When run, it clears the progress layout
 * and shows IronSource's interstitial or the menu's promo one.
 */
package shared.app.cola.support;

import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.zalbedex.virtualcoladrinkingsimulator.icola.MenuActivity;

/**
 * Runs on the UI thread when the menu's ad timer fires: hides the spinner and shows an
 * interstitial, IronSource's when it has one ready, else the promo one.
 */
public class AdShowRunnable implements Runnable {

  public final MenuActivity activity;

  public AdShowRunnable(MenuActivity.AdTimerTask task) {
    this.activity = task.activity;
  }

  @Override
  public void run() {
    this.activity.progressLayout.setVisibility(View.GONE);
    // When IronSource has nothing ready, the promo manager's showInterstitial is used, which may
    // hold the screen back until the menu resumes.
    if (IronSource.isInterstitialReady()) {
      IronSource.showInterstitial();
    } else {
      this.activity.interstitial.showInterstitial();
    }
  }
}
