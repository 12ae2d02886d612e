// Stand-in for an IronSource SDK internal: the listener the controller keeps for one ad type.
package com.ironsource.sdk.j.a;

import com.ironsource.sdk.g.d_2.e;

public interface a_2 {
    void a(e adType, String placementId);
}
