/*
 * Ordered stages of ad playback; isPhaseBefore compares them by declaration order.
 */
package jp.obnotia.adgplayer.vast;

public enum TrackingPhase {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE
}
