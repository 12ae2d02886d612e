/*
 * Runnable that forwards an ad event to a controller when run: for rewarded video and interstitial
 * types it passes the type and placement id to the object controller.j returns, if non-null; for
 * the offer wall it calls onOWAdClosed on the controller's J field; other types do nothing.
 */
package app.ads.events;

public final class AdDispatchTask implements Runnable {
    public com.ironsource.sdk.controller.w controller;
    public com.ironsource.sdk.g.d_2.e adType;
    public String placementId;

    public AdDispatchTask(com.ironsource.sdk.controller.w controller, com.ironsource.sdk.g.d_2.e adType, String placementId) {
        this.controller = controller;
        this.adType = adType;
        this.placementId = placementId;
    }

    @Override
    public final void run() {
        if (this.adType == com.ironsource.sdk.g.d_2.e.RewardedVideo || this.adType == com.ironsource.sdk.g.d_2.e.Interstitial) {
            com.ironsource.sdk.j.a.a_2 adListener = this.controller.j(this.adType);
            if (adListener != null) {
                adListener.a(this.adType, this.placementId);
            }
        } else if (this.adType == com.ironsource.sdk.g.d_2.e.OfferWall) {
            this.controller.J.onOWAdClosed();
        }
    }
}
