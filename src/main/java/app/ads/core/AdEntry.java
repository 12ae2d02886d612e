/*
 * Holds one parsed promo ad: its label, image URLs for each screen shape, background colour and
 * four store package names, each kept as given.
 */
package app.ads.core;

/**
 * One promo interstitial of the downloaded ad list.
 */
public class AdEntry {
    public final String label;
    public final String imageUrl;
    public final String landscapeImageUrl;
    public final String tabletLandscapeImageUrl;
    // The list has no key for it, so it stays null and tablets in portrait use imageUrl.
    public String tabletImageUrl;
    /**
     * A packed colour int; the ad screen gets it under extra_bckColor and paints it behind the
     * image.
     */
    public final int backgroundColor;
    public final String gpPackage;
    public final String amPackage;
    public final String ssPackage;
    public final String hsPackage;

    public AdEntry(String label, String imageUrl, String landscapeImageUrl, String tabletLandscapeImageUrl, int backgroundColor,
                   String gpPackage, String amPackage, String ssPackage, String hsPackage) {
        this.label = label;
        this.imageUrl = imageUrl;
        this.landscapeImageUrl = landscapeImageUrl;
        this.tabletLandscapeImageUrl = tabletLandscapeImageUrl;
        this.backgroundColor = backgroundColor;
        this.gpPackage = gpPackage;
        this.amPackage = amPackage;
        this.ssPackage = ssPackage;
        this.hsPackage = hsPackage;
    }
}
