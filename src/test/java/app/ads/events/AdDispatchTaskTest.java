/*
 * Runs AdDispatchTask against a w controller whose listeners map holds a recorder for
 * e.Interstitial only, and whose J records its call. Three tasks run in turn, and the recorded
 * calls must be exactly the Interstitial one with its placement, followed by J's.
 */
package app.ads.events;

import static org.junit.Assert.assertEquals;

import com.ironsource.sdk.controller.w;
import com.ironsource.sdk.g.d_2.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdDispatchTaskTest {

    @Test
    public void handsTheAdToItsTypesListenerAndClosesTheOfferWall() {
        final List<String> calls = new ArrayList<String>();
        w controller = new w();
        controller.listeners.put(e.Interstitial, (type, placement) -> calls.add(type + " " + placement));
        controller.J = () -> calls.add("offer wall closed");

        // run() is called directly, so every call is recorded before the assertion.
        new AdDispatchTask(controller, e.Interstitial, "menu").run();
        // no listener is kept for rewarded video: nothing happens
        new AdDispatchTask(controller, e.RewardedVideo, "menu").run();
        new AdDispatchTask(controller, e.OfferWall, "menu").run();
        assertEquals(Arrays.asList("Interstitial menu", "offer wall closed"), calls);
    }
}
