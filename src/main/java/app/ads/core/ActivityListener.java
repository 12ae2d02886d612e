/*
 * Callbacks the ad manager fires: a list error, an ad ready, a failed image load, a parsed list.
 */
package app.ads.core;

/**
 * What InterstitialManager reports to the screen that shows its ads.
 */
public interface ActivityListener {
    public void interstitialError();
    public void interstitialLoaded(AdEntry ad);
    public void interstitialLoadFailed(String message);
    public void interstitialListLoaded();
}
