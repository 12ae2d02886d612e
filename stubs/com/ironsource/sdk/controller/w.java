// Stand-in for an IronSource SDK internal that AdDispatchTask calls: the controller that keeps one
// listener per ad type, and the offer-wall listener J.
package com.ironsource.sdk.controller;

import com.ironsource.sdk.g.d_2.e;
import com.ironsource.sdk.j.a.a_2;

import java.util.EnumMap;
import java.util.Map;

public class w {

    public interface OfferWallListener {
        void onOWAdClosed();
    }

    public final Map<e, a_2> listeners = new EnumMap<e, a_2>(e.class);
    public OfferWallListener J;

    public a_2 j(e adType) {
        return this.listeners.get(adType);
    }
}
