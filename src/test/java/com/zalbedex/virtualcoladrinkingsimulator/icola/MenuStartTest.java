/*
 * Launches the menu activity as a clean install would, after clearing the static AdPrefs and
 * StoreChecker instances. It then checks the defaults on screen: the bubble seek bar, the sound
 * and burp boxes, the hidden progress layout, and the instructions dialog that appears without a
 * click. Finally it walks the children of the seek bar's parent layout and prints one summary
 * line, so the run's output shows the menu as a user would read it.
 */
package com.zalbedex.virtualcoladrinkingsimulator.icola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ads.core.AdPrefs;
import app.ads.core.StoreChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the launcher as the app would on a clean install and prints what the menu holds. */
@RunWith(RobolectricTestRunner.class)
public class MenuStartTest {

  @Test
  public void menuStartsOnCleanInstallShowingStoredSettings() {
    // Both static fields are nulled so that nothing an earlier test in the same process left in
    // them carries into this launch.
    AdPrefs.instance = null;
    StoreChecker.instance = null;
    // setup() drives create, start, resume and visible, so any dialog shown during start-up is
    // already up when get() returns.
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

    SeekBar bubbles = menu.findViewById(R.id.bubbles_count_seekBar);
    CheckBox sound = menu.findViewById(R.id.sound_checkBox);
    // the default interval 300 - 50 = 250 ms shows as 100 - (250 - 50) * 100 / 1000
    assertEquals(80, bubbles.getProgress());
    assertTrue(sound.isChecked());
    // Burp starts unchecked but enabled because sound is on; MenuTest shows that turning sound off
    // disables this box.
    assertFalse(menu.burpCheckBox.isChecked());
    assertTrue(menu.burpCheckBox.isEnabled());
    assertEquals(View.GONE, menu.progressLayout.getVisibility());
    // Nothing has stored the firstTime flag on a clean install, which is why the instructions
    // appear without a click here, unlike in MenuTest.
    AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(instructions.isShowing());
    assertEquals(menu.getString(R.string.dialog_info_msg), shadowOf(instructions).getMessage().toString());

    StringBuilder shown = new StringBuilder();
    ViewGroup column = (ViewGroup) bubbles.getParent();
    // A CheckBox is also a TextView, so it gets both a mark and its text; any child that is no
    // TextView is taken to be the seek bar and printed as progress over max.
    for (int i = 0; i < column.getChildCount(); i++) {
      View child = column.getChildAt(i);
      if (child instanceof CheckBox) {
        shown.append(((CheckBox) child).isChecked() ? "[x] " : "[ ] ");
      }
      shown.append(child instanceof TextView ? ((TextView) child).getText()
          : bubbles.getProgress() + "/" + bubbles.getMax()).append(" | ");
    }
    // Nothing here is asserted; the line exists only to be read in the test output.
    System.out.println(menu.getString(R.string.app_name) + " menu: " + shown + "dialog: "
        + shadowOf(instructions).getTitle());
  }
}
