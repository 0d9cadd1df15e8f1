/*
 * Tracks one ad's playback by sending HTTP requests to the URLs stored for impressions, playback
 * events, clicks and errors. A parser fills the collections through the getters, which return the
 * live lists and maps, and the string fields through the setters. The player then calls
 * fireImpression, the on* progress methods and the click methods, each of which hands every
 * matching URL to track. Of the progress methods, only the ones that fire the impression, start,
 * quartile, midpoint and complete events advance phase. After release the collections are null, so
 * release has to come last.
 */
package jp.obnotia.adgplayer.vast;

import android.content.Context;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.HttpTask;
import jp.obnotia.adgplayer.cache.RequestQueue;
import jp.obnotia.adgplayer.cache.TextUtils;
import jp.obnotia.adgplayer.cache.UrlHandler;

/**
 * Serializable, so every field type must be serializable too; URL, ArrayList and HashMap are.
 */
public class AdTracker implements Serializable {
    /**
     * getTag returns this empty string unless something assigns the field.
     */
    private String tag = "";

    private String adSystem;
    private String adTitle;
    private String linkText;
    private String skipOffset;
    private boolean fullscreen;
    private boolean loop;
    private boolean autoRedirect;
    private boolean showAdTitle;
    private String digest;
    private String endCreditImage;
    private String description;
    private String advertiser;
    private float position;
    private String mediaFileUrl;
    private String type;
    private boolean linear;
    private String duration;
    private int index;
    private boolean skippable;
    private String clickThroughUrl;
    private String trackingUrl;
    private String companion;
    private String adParameters;
    private boolean mraid;
    private String playUrl;
    private boolean interactive;
    private String adId;
    private String dealId;
    private String creativeId;
    private String vastVersion;
    /**
     * Records the furthest playback step reached. It only moves when fireImpression or one of the
     * quartile-style on* methods runs, and nothing stops it from moving backwards if those are
     * called out of order.
     */
    private TrackingPhase phase;
    private boolean ready;
    private long elapsed;

    private ArrayList<URL> impressionUrls = new ArrayList<>();
    /**
     * Keyed by the toString() value of a TrackingEvent, which is the same key fireEvent looks up.
     * An event with no entry fires nothing.
     */
    private HashMap<String, ArrayList<URL>> eventUrls = new HashMap<>();
    private ArrayList<URL> clickUrls = new ArrayList<>();
    /**
     * Each entry holds an offset that is parsed once, in the ProgressEvent constructor.
     */
    private ArrayList<ProgressEvent> progressEvents = new ArrayList<>();
    private ArrayList<URL> errorUrls = new ArrayList<>();
    private HashMap<String, ArrayList<URL>> extraEventUrls = new HashMap<>();
    private ArrayList<MediaFile> mediaFiles = new ArrayList<>();

    public AdTracker() {
        initState();
    }

    /**
     * Fire-and-forget: the request is queued, not awaited, so a failed request never reaches the
     * caller. Every firing path in the class goes through here.
     */
    private void track(URL url, String event) {
        RequestQueue.execute(new HttpTask(url,null), "");
        AdgLog.debug("Tracking[" + event + "]");
        AdgLog.trace("Tracking " + event + " : " + url);
    }

    /**
     * Used both when a click-through is tracked and when a URL is opened, so every click tracker
     * fires once for each such call.
     */
    private void fireClickTrackers() {
        for (URL url : clickUrls) {
            track(url, "click");
        }
    }

    private void fireCreativeView() {
        fireEvent(TrackingEvent.CREATIVE_VIEW);
    }

    /**
     * Called only from the constructor, so playback state starts at NONE with zero position, index
     * and elapsed time.
     */
    private void initState() {
        phase = TrackingPhase.NONE;
        position = 0f;
        ready = false;
        elapsed = 0;
        index = 0;
    }

    /**
     * Clears each collection and then drops it. Calling release twice is harmless because of the
     * null checks. Any later getter returns null, and any later fire call would iterate a null
     * collection.
     */
    public void release(){


        if (impressionUrls != null) {
            impressionUrls.clear();
            impressionUrls = null;
        }

        if (eventUrls != null){
            eventUrls.clear();
            eventUrls = null;
        }

        if (clickUrls != null){
            clickUrls.clear();
            clickUrls = null;
        }

        if (progressEvents != null){
            progressEvents.clear();
            progressEvents = null;
        }

        if (errorUrls != null){
            errorUrls.clear();
            errorUrls = null;
        }

        if (extraEventUrls != null){
            extraEventUrls.clear();
            extraEventUrls = null;
        }

        if (mediaFiles != null){
            mediaFiles.clear();
            mediaFiles = null;
        }

    }


    public void setPosition(float position) {
        this.position = position;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Looks up the list by the event's string form. If that key has no list, nothing is sent; if
     * the list is empty, nothing is sent either. Repeated calls send the requests again, because
     * nothing records that they were already sent.
     */
    public void fireEvent(TrackingEvent eventValue) {
        if (eventUrls.containsKey(eventValue.toString())) {
            ArrayList<URL> urls = eventUrls.get(eventValue.toString());

            for (URL url : urls) {
                track(url, eventValue.toString());
                
            }
        }
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    /**
     * Compares enum ordinals, so the declaration order of TrackingPhase decides the answer. For
     * example, with phase START, isPhaseBefore(MIDPOINT) is true and isPhaseBefore(IMPRESSION) is
     * false.
     */
    public boolean isPhaseBefore(TrackingPhase phase) {
        return this.phase.compareTo(phase) < 0;
    }

    /**
     * Returns the live list, so the caller's additions become the URLs that fireImpression sends.
     */
    public ArrayList<URL> getImpressionUrls() {
        return impressionUrls;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public HashMap<String, ArrayList<URL>> getEventUrls() {
        return eventUrls;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInteractive(boolean value) {
        this.interactive = value;
    }

    public ArrayList<URL> getClickUrls() {
        return clickUrls;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public void setMraid(boolean value) {
        this.mraid = value;
    }

    public ArrayList<ProgressEvent> getProgressEvents() {
        return progressEvents;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }

    public void setShowAdTitle(boolean showAdTitle) {
        this.showAdTitle = showAdTitle;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setEndCreditImage(String endCreditImage) {
        this.endCreditImage = endCreditImage;
    }

    public ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public String getPlayUrl() {
        return playUrl;
    }


    public void setVastVersion(String vastVersion){
        this.vastVersion = vastVersion;
    }

    // Prefers the media file URL and falls back to the play URL.
    public String getResolvedUrl() {
        if (mediaFileUrl != null) {
            return mediaFileUrl;
        } else {
            return playUrl;
        }
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getDuration() {
        return duration;
    }

    public void setClickThroughUrl(String url) {
        this.clickThroughUrl = url;
    }

    public float getPosition() {
        return position;
    }

    public void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public TrackingPhase getPhase() {
        return phase;
    }

    public void setCompanion(String companion) {
        this.companion = companion;
    }

    /**
     * Sends the impression URLs, then the creative-view event, and only then marks the phase, so
     * isPhaseBefore(IMPRESSION) stays true while those requests are being queued.
     */
    public void fireImpression() {
        for (URL url : impressionUrls) {
            track(url, "impression");
        }

        fireCreativeView();

        phase = TrackingPhase.IMPRESSION;
    }

    public void setTrackingUrl(String url) {
        trackingUrl = url;
    }

    /**
     * The click-through URL is itself sent as a tracking request here. If the URL is malformed,
     * the constructor throws before fireClickTrackers runs, so no click trackers fire either.
     */
    public void fireClickThrough() {
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            try {
                track(new URL(clickThroughUrl), "clickThrough");
                fireClickTrackers();

            } catch (MalformedURLException e) {
                AdgLog.debug(e.getMessage());
            }
        }
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Each of these quartile-style methods fires its event first and then sets the matching phase.
     */
    public void onStart() {
        fireEvent(TrackingEvent.START);

        phase = TrackingPhase.START;
    }

    public void onFirstQuartile() {
        fireEvent(TrackingEvent.FIRST_QUARTILE);

        phase = TrackingPhase.FIRST_QUARTILE;
    }

    public void onMidpoint() {
        fireEvent(TrackingEvent.MIDPOINT);

        phase = TrackingPhase.MIDPOINT;
    }

    public void onThirdQuartile() {
        fireEvent(TrackingEvent.THIRD_QUARTILE);

        phase = TrackingPhase.THIRD_QUARTILE;
    }

    public void onComplete() {
        fireEvent(TrackingEvent.COMPLETE);

        phase = TrackingPhase.COMPLETE;
    }

    /**
     * Mute, unmute, pause, rewind and resume only send requests and leave phase unchanged.
     */
    public void onMute() {
        fireEvent(TrackingEvent.MUTE);
    }

    public void onUnmute() {
        fireEvent(TrackingEvent.UNMUTE);
    }

    public void onPause() {
        fireEvent(TrackingEvent.PAUSE);
    }

    public void onRewind() {
        fireEvent(TrackingEvent.REWIND);
    }

    public void onResume() {
        fireEvent(TrackingEvent.RESUME);
    }

    /**
     * Fires the click trackers before handing the click-through URL to UrlHandler, and returns its
     * result. An empty or null click-through URL fires nothing and returns false.
     */
    public boolean openClickThrough(Context context) {
        boolean result = false;
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            fireClickTrackers();
            result = UrlHandler.openUrl(context, clickThroughUrl, false);
        } else {
            AdgLog.debug("redirect to: " + null);
        }
        return result;
    }

    /**
     * Same as openClickThrough, but it opens the caller's URL. The click trackers still fire for
     * any non-empty URL.
     */
    public boolean openUrl(Context context, String url) {
        boolean result = false;
        if (url != null && url.length() > 0) {
            fireClickTrackers();
            result = UrlHandler.openUrl(context, url, false);
        } else {
            AdgLog.debug("redirect to: " + null);
        }
        return result;
    }

    /**
     * One progress tracking URL together with its offset, which may be a time or a percentage.
     */
    public static class ProgressEvent implements Serializable {
        private URL url;
        private String offset;
        /**
         * -1 marks the form of offset that was not parsed. If parsing fails, both fields stay -1.
         */
        private float offsetPercent = -1f;
        private long offsetMillis = -1;

        public ProgressEvent(String offset, URL url) {
            this.offset = offset;
            this.url = url;

            parseOffset();
        }

        // The offset is either a time value or a percentage.
        private void parseOffset() {
            try {
                if (TextUtils.isTimeOffset(offset)) {
                    // The parsed value is narrowed with intValue before it is stored in the long.
                    offsetMillis = TextUtils.parseTimeOffset(offset).intValue();
                } else if (TextUtils.isPercentOffset(offset)) {
                    // Strips the percent sign before parsing. For example, "25%" gives
                    // offsetPercent 25.0 and leaves offsetMillis at -1.
                    offsetPercent = Float.parseFloat(offset.replace("%", ""));
                } else {
                    AdgLog.error("progress parse err.");
                }

            } catch (Exception e) {
                AdgLog.error("progress parse err.");
            }
        }
    }
}
