// Stand-in for an IronSource SDK internal: the ad types.
package com.ironsource.sdk.g.d_2;

public enum e {
    RewardedVideo, Interstitial, OfferWall
}
