package jp.obnotia.adgplayer.vast;

/**
 * The VAST tracking events the player fires. toString gives the event attribute's name, which is
 * the key of AdTracker's eventUrls.
 */
public enum TrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    REWIND("rewind"),
    RESUME("resume");

    private final String name;

    TrackingEvent(String name) {
        this.name = name;
    }

    /**
     * Tracking URLs are looked up by this string, so it must match the VAST event attribute
     * exactly, case included.
     */
    @Override
    public String toString() {
        return name;
    }
}
