/*
 * Wraps the private preferences file ColaSimulator. get builds a new wrapper on every call, but
 * all wrappers read and write the same file, so a change made through one is seen by the rest.
 */
package shared.app.cola.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file that holds every ColaSimulator.* setting of the menu and the bottle.
 */
public class AppPreferences {

  public final SharedPreferences sharedPrefs;

  public AppPreferences(Context context) {
    this.sharedPrefs = context.getSharedPreferences("ColaSimulator", Context.MODE_PRIVATE);
  }

  public static AppPreferences get(Context context) {
    return new AppPreferences(context);
  }
}
