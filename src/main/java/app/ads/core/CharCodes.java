/*
 * Holds a static, public table of int character codes.
 */
package app.ads.core;

public class CharCodes {
    public static final int[] codes = {};
}
