/*
 * Loads a VAST video ad and hands it either to a fullscreen player activity or to an inline tiny
 * view, and passes player events back to one PlayerListener. requestAd or loadVastXml starts a
 * fresh AdTracker and RequestConfig. Each XML response is then parsed: a wrapper response adds its
 * trackers and follows its first VASTAdTagURI, and the inline response fills the ad fields and the
 * media file list. onConfigReady scores the media files against the screen and records the chosen
 * play URL. prepareMedia then finds that file in DiskCache or downloads it before reporting
 * onReceive. Most listener calls go through the handler and check the listener when they run, so
 * once release clears the listener, calls still queued do nothing.
 */
package jp.obnotia.adgplayer.cache;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.obnotia.adgplayer.ADGPlayerActivity;
import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.ADGPlayerTinyView;
import jp.obnotia.adgplayer.vast.AdTracker;
import jp.obnotia.adgplayer.vast.MediaDownloader;
import jp.obnotia.adgplayer.vast.MediaFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastLoader implements PlayerListener {
    /**
     * Only MediaFiles whose type attribute equals one of these strings exactly are scored, so
     * "VIDEO/MP4" is skipped.
     */
    private static final List<String> supportedMimeTypes = Arrays.asList("video/mp4", "video/3gpp");
    /**
     * The ad being assembled. requestAd and loadVastXml create it anew. Every wrapper hop and the
     * inline response then add to this same object until release sets it to null.
     */
    private AdTracker vastAd;
    /**
     * Filled from response headers. Like vastAd, it is replaced at the start of each load and
     * keeps values across all hops.
     */
    private RequestConfig settings;
    /**
     * The latest HTTP task. cancel is called on it when requestAd starts and when parseResponse
     * begins.
     */
    private HttpTask request;
    private PlayerListener listener;
    private Activity activity;
    private ADGPlayerTinyView tinyView;
    private AdBroadcastReceiver receiver;
    /**
     * Passed to the fullscreen player inside AdData. It is null until setConfigKey is called, and
     * showTinyView passes "" instead.
     */
    private String configKey = null;
    /**
     * A positive random id fixed for the loader's life. It is sent to the player activity and the
     * tiny view and handed to the receiver, so each side holds the same value.
     */
    private long broadcastId;
    /**
     * Created in the constructor with no Looper argument, so its runnables run on the thread that
     * built the loader.
     */
    private Handler handler;
    /**
     * Screen width over height, and width times height in pixels, are taken once in the
     * constructor. A later rotation does not update them.
     */
    private double screenAspectRatio;
    private int screenArea;

    public VastLoader(Activity activity) {
        handler = new Handler();
        this.activity = activity;
        broadcastId = generateBroadcastId();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenArea = metrics.widthPixels * metrics.heightPixels;
        // Both pixel counts are cast to double before dividing, so 1080 / 1920 gives 0.5625 rather
        // than integer 0.
        screenAspectRatio = (double) metrics.widthPixels / (double) metrics.heightPixels;
    }

    /**
     * Lower scores are better. The first term penalises aspect-ratio mismatch on a log scale, so
     * 2x too wide and 2x too tall cost the same. The second term penalises area mismatch, weighted
     * by the squared area ratio so oversized files cost more than undersized ones. Example on a
     * 1920x1080 screen with a 1280x720 file: aspect term 0, area ratio 921600 / 2073600 ≈ 0.444,
     * ln ≈ -0.811, so 0.811 * 0.197 * 70 ≈ 11.2.
     */
    private double calculateScore(int width, int height) {
        final double aspectRatio = (double)width / (double)height;
        final double areaRatio = (double)(width * height) / (double)screenArea;
        final double logAreaRatio = Math.log(areaRatio);
        // Opposite orientation on a 1920x1080 screen: a 1080x1920 file has aspect 0.5625 against
        // 1.778, and ln(0.316) ≈ -1.151 gives 34.5. Its area term is 0 because the areas match, so
        // it loses to the 1280x720 file at about 11.2.
        return (Math.abs(Math.log(aspectRatio / screenAspectRatio)) * 30.0) + (Math.abs(logAreaRatio) * (areaRatio * areaRatio) * 70.0);
    }

    /**
     * Picks the lowest calculateScore among files with a supported type, a URL, and positive width
     * and height. On equal scores the earlier file wins, because only a strictly smaller score
     * replaces the choice.
     */
    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        MediaFile selectedFile = null;
        double best = Double.POSITIVE_INFINITY;
        for (MediaFile mediaFile : mediaFiles) {
            final String type = mediaFile.getMimeType();
            final URL url = mediaFile.getUrl();
            final String fileUrl = url.toString();
            if (!supportedMimeTypes.contains(type)) {
                continue;
            }
            if (fileUrl == null) {
                continue;
            }
            final int width = mediaFile.getWidth();
            final int height = mediaFile.getHeight();
            // A zero width or height would make calculateScore divide by zero or take the log of
            // zero, so such files are not scored.
            if (width <= 0 || height <= 0) {
                continue;
            }

            double score = calculateScore(width, height);
            if (score < best) {
                best = score;
                selectedFile = mediaFile;
            }
        }

        // no supported MediaFile found, fall back to the first one
        if (selectedFile == null && vastAd != null && vastAd.getMediaFiles() != null && !vastAd.getMediaFiles().isEmpty()) {
            // Reached only when no file passed the filters. The first file of vastAd's list is
            // taken whatever its type or size, and an empty or absent list returns null.
            selectedFile = vastAd.getMediaFiles().get(0);
        }

        return selectedFile;
    }

    /**
     * Expands macros in the URL with the activity, then queues an HttpTask for it. vastAd and
     * settings are left in place, so a wrapper hop adds to what earlier hops collected. A
     * MalformedURLException from expansion is only logged here, with no listener call.
     */
    private void requestVast(URL url) {
        try {
            URL finalUrl = UrlMacroExpander.expandMacros(activity, url);
            request = new HttpTask(finalUrl, new HttpTask.ResultListener() {
                @Override
                public void onCancelled() {
                    AdgLog.trace("onCancelled()");
                }

                @Override
                public void onFailure(final Exception e) {
                    AdgLog.trace("onError() err=" + e.getMessage());
                    // A failed request reports SERVER_ERROR straight from this callback, without
                    // going through the handler.
                    if (listener != null) {
                        listener.onFail(ADGPlayerError.SERVER_ERROR);
                    }
                }

                @Override
                public void onSuccess(final Map headers, final String body) {
                    // The body is parsed on the handler's thread, so DOM work and parseResponse's
                    // listener calls happen there.
                    handler.post(new Runnable() {
                        public void run() {
                            parseResponse(headers, body);
                        }
                    });
                }
            });

            RequestQueue.execute(request, "");
        }
        catch (MalformedURLException e) {
            AdgLog.error(e.getMessage());
        }
    }


    /**
     * Each known header is read on its own, and only its first value counts. A missing header
     * leaves its setting untouched. A value that fails to parse is logged, and the remaining
     * headers are still applied. Example: "X-AdVideo-Skipoffset: 5s" makes Integer.valueOf throw,
     * so the skip offset keeps its prior value and X-Refreshtime is still read.
     */
    private void applyResponseHeaders(Map<String, List<String>> headers) {
        // loadVastXml passes null headers, so XML given directly changes no settings here.
        if (headers == null)
            return;

        // X-AdVideo-Soundenabled
        if (headers.containsKey("X-AdVideo-Soundenabled")) {
            // soundonの指定
            try {
                // Only the exact string "1" turns sound on; "true" or "yes" turn it off.
                settings.setSoundEnabled(headers.get("X-AdVideo-Soundenabled").get(0).equals("1"));
            } catch (Exception e) {
                AdgLog.warn(ADGPlayerError.SERVER_ERROR.toString(), e);
            }
        }

        // X-AdVideo-Skipoffset
        if (headers.containsKey("X-AdVideo-Skipoffset")) {
            // skipoffsetの指定
            try {
                settings.setSkipOffset(Integer.valueOf(headers.get("X-AdVideo-Skipoffset").get(0)));
            } catch (Exception e) {
                AdgLog.warn(ADGPlayerError.SERVER_ERROR.toString(), e);
            }
        }

        // X-Errorurl
        if (headers.containsKey("X-Errorurl")) {
            try {
                settings.setErrorUrl(new URL(headers.get("X-Errorurl").get(0)));
            } catch (Exception e) {
                AdgLog.warn(ADGPlayerError.SERVER_ERROR.toString(), e);
            }
        }

        // X-Refreshtime
        if (headers.containsKey("X-Refreshtime")) {
            try {
                settings.setRefreshTime(Integer.valueOf(headers.get("X-Refreshtime").get(0)));
            } catch (Exception e) {
                AdgLog.warn(ADGPlayerError.SERVER_ERROR.toString(), e);
            }
        }
    }

    /**
     * Each load starts one AdTracker and RequestConfig, and every response of it, each wrapper hop
     * included, adds to them, so a wrapper's trackers stay in the inline ad that it leads to.
     */
    private void parseResponse(Map headers, String body) {
        // Cancels whatever task request holds before parsing. For loadVastXml, this stops a task
        // left over from an earlier requestAd.
        cancelRequest();
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities are never needed for VAST
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not support these features
            }
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // The body is handed to the parser as UTF-8 bytes. A null body throws here and ends in
            // the SERVER_ERROR branch below.
            InputStream stream = new ByteArrayInputStream(body.getBytes("utf-8"));
            Document document = builder.parse(stream);
            // Headers are applied only after the XML parses, so a malformed body leaves settings
            // as they were.
            applyResponseHeaders(headers);
            handleDocument(document);
        } catch (Exception e) {
            // Catches parse errors and the MalformedURLException that handleDocument throws for a
            // wrapper URL or an Impression URL. All of these report SERVER_ERROR directly on this
            // thread.
            AdgLog.error(e.getMessage());
            if (listener != null) {
                listener.onFail(ADGPlayerError.SERVER_ERROR);
            }
        }
    }

    /**
     * Needs chooseMediaFile to have set the play URL, because the cache is keyed by that URL and
     * the tracker's tag. If DiskCache fails to open, CACHE_SERVICE_ERROR is reported at once
     * without the handler. A cache hit posts onReceive and skips the download.
     */
    private void prepareMedia(final AdTracker adTracker) {
        if (!DiskCache.open(activity)) {
            if (listener != null) {
                listener.onFail(ADGPlayerError.CACHE_SERVICE_ERROR);
            }
            return;
        }

        if (isMediaCached(adTracker)) {
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onReceive();
                    }
                }
            });
            return;
        }

        final MediaDownloader downloader = new MediaDownloader(adTracker.getTag(), new MediaDownloader.Callback() {
            @Override
            public void onSuccess() {
                AdgLog.debug("download of media finished...");
                AdgLog.trace("Finished download: " + adTracker.getPlayUrl());
                // After the downloader reports success, the cache is checked again. That check
                // also points the media file URL at the cached path. If the file is not found, the
                // load fails with CACHE_SERVICE_ERROR.
                if (isMediaCached(adTracker)) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onReceive();
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onFail(ADGPlayerError.CACHE_SERVICE_ERROR);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ADGPlayerError error) {
                AdgLog.debug("download of media failed...");
                AdgLog.trace("Failed download: " + adTracker.getPlayUrl());
                // Whatever error the downloader gives, the listener receives CACHE_SERVICE_ERROR.
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onFail(ADGPlayerError.CACHE_SERVICE_ERROR);
                        }
                    }
                });
            }
        });

        try {
            String playUrl = adTracker.getPlayUrl();
            // This is the loader's own onDownloadStart, which posts the call on to the listener,
            // so the listener hears of the start only after this method returns.
            onDownloadStart(playUrl);
            AdgLog.debug("download of media started...");
            AdgLog.trace("Start download: " + playUrl);
            RequestQueue.execute(downloader, playUrl);
        } catch (Exception e) {
            // Any exception while starting the download is reported as UNSPECIFIED, posted to the
            // handler.
            AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onFail(ADGPlayerError.UNSPECIFIED);
                    }
                }
            });
        }
    }

    /**
     * A document counts as a wrapper if it holds any VASTAdTagURI element. Its trackers and APV
     * interactions are collected before the wrapped tag is requested, and only the first such
     * element is followed. Without one, the document is parsed as an inline ad.
     */
    private void handleDocument(Document document) throws MalformedURLException {
        // check VAST Wrapper
        NodeList wrapperNodes = document.getElementsByTagName("VASTAdTagURI");
        if (wrapperNodes.getLength() > 0) {
            parseImpressions(document);
            parseErrors(document);
            parseTracking(document);
            parseInteractions(document);

            // follow the wrapped ad tag
            Node urlNode = wrapperNodes.item(0);
            // A malformed URL here is thrown up to parseResponse and reported as SERVER_ERROR.
            URL url = new URL(urlNode.getTextContent());
            requestVast(url);
        } else {
            parseInline(document);
        }
    }

    /**
     * Reads only the first VAST, Ad, InLine, Creative and Linear elements. A document with no Ad
     * reports NO_AD. A missing VAST, InLine, Creative or Linear element causes a
     * NullPointerException inside the try, which is reported as SERVER_ERROR.
     */
    private void parseInline(Document document) {
        if (document != null) {
            try {
                Element vast = (Element) document.getElementsByTagName("VAST").item(0);
                // DOM getAttribute returns an empty string, not null, for a missing attribute, so
                // the version and id may be empty.
                vastAd.setVastVersion(vast.getAttribute("version"));
                Element ad = (Element) (vast.getElementsByTagName("Ad").item(0));
                if (ad != null) {
                    vastAd.setAdId(ad.getAttribute("id"));
                    final Element inline = (Element) (ad.getElementsByTagName("InLine").item(0));
                    //AdSystem
                    Element adSystemEle = (Element) inline.getElementsByTagName("AdSystem").item(0);
                    if (adSystemEle != null) {
                        vastAd.setAdSystem(adSystemEle.getTextContent());
                    }
                    //AdTitle
                    Element adTitleEle = (Element) inline.getElementsByTagName("AdTitle").item(0);
                    if (adTitleEle != null) {
                        vastAd.setAdTitle(adTitleEle.getTextContent());
                    }
                    //Description
                    Element descriptionEle = (Element) inline.getElementsByTagName("Description").item(0);
                    if (descriptionEle != null) {
                        vastAd.setDescription(descriptionEle.getTextContent());
                    }
                    //Advertiser
                    Element advertiserEle = (Element) inline.getElementsByTagName("Advertiser").item(0);
                    if (advertiserEle != null) {
                        vastAd.setAdvertiser(advertiserEle.getTextContent());
                    }
                    // Creative
                    Element creativeEle = (Element) (inline.getElementsByTagName("Creative").item(0));
                    vastAd.setCreativeId(creativeEle.getAttribute("id"));
                    Element linearEle = (Element) (creativeEle.getElementsByTagName("Linear").item(0));
                    // skipoffset is stored as raw attribute text, separately from the numeric skip
                    // offset that headers put in settings.
                    vastAd.setSkipOffset(linearEle.getAttribute("skipoffset"));
                    //Duration
                    Element duration = (Element) linearEle.getElementsByTagName("Duration").item(0);
                    if (duration != null) {
                        vastAd.setDuration(duration.getTextContent());
                    }
                    //ClickThrough URL
                    Element clickThroughURL = (Element) linearEle.getElementsByTagName("ClickThrough").item(0);
                    if (clickThroughURL != null) {
                        vastAd.setClickThroughUrl(clickThroughURL.getTextContent());
                    }

                    // MediaFiles
                    NodeList mediaFileNodes = linearEle.getElementsByTagName("MediaFile");
                    for (int i = 0; i < mediaFileNodes.getLength(); i++) {
                        Node mediaFileNode = mediaFileNodes.item(i);
                        Element mediaFileEle = (Element) mediaFileNode;
                        if (mediaFileEle != null) {
                            MediaFile mediaFile = new MediaFile();
                            mediaFile.setDelivery(mediaFileEle.getAttribute("delivery"));
                            mediaFile.setMimeType(mediaFileEle.getAttribute("type"));
                            try {
                                // A missing attribute reads as an empty string, which parseInt
                                // rejects. The file then gets a logged warning and that setter is
                                // not called, but the file is still kept.
                                mediaFile.setBitrate(Integer.parseInt(mediaFileEle.getAttribute("bitrate")));
                            } catch (NumberFormatException e) {
                                AdgLog.warn(e.getMessage());
                            }
                            try {
                                mediaFile.setWidth(Integer.valueOf(mediaFileEle.getAttribute("width")));
                            } catch (NumberFormatException e) {
                                AdgLog.warn(e.getMessage());
                            }
                            try {
                                mediaFile.setHeight(Integer.valueOf(mediaFileEle.getAttribute("height")));
                            } catch (NumberFormatException e) {
                                AdgLog.warn(e.getMessage());
                            }
                            // A malformed media URL is not caught inside the loop; it ends the
                            // whole parse with SERVER_ERROR.
                            mediaFile.setUrl(new URL(mediaFileEle.getTextContent()));
                            vastAd.getMediaFiles().add(mediaFile);
                        }
                    }

                    // tracker items
                    parseImpressions(document);
                    parseErrors(document);
                    parseTracking(document);
                    parseInteractions(document);

                    // Signal that the configuration is ready
                    onConfigReady(settings, vastAd);

                } else {
                    AdgLog.debug(ADGPlayerError.NO_AD.toString());
                    if (listener != null) {
                        listener.onFail(ADGPlayerError.NO_AD);
                    }
                }
            } catch (Exception e) {
                AdgLog.error(ADGPlayerError.SERVER_ERROR.toString(), e);
                if (listener != null) {
                    listener.onFail(ADGPlayerError.SERVER_ERROR);
                }
            }
        }
    }


    /**
     * On a hit, it also points the tracker's media file URL at the cached path. Callers rely on
     * that side effect as well as on the returned answer.
     */
    private boolean isMediaCached(final AdTracker adTracker) {
        boolean isCached = false;
        final String playUrl = adTracker.getPlayUrl();
        if (DiskCache.contains(playUrl, adTracker.getTag())) {
            adTracker.setMediaFileUrl(DiskCache.getPath(playUrl, adTracker.getTag()));
            isCached = true;
        }
        return isCached;
    }

    /**
     * Keeps drawing until the value is above zero, so zero and negative values are never returned.
     * About half of all draws qualify, so the loop usually ends within two tries.
     */
    private long generateBroadcastId() {
        long id;
        Random random = new Random();
        do {
            id = random.nextLong();
        } while (id <= 0);
        return id;
    }

    /**
     * Sets the play URL that isMediaCached and prepareMedia key the cache on. If no file is
     * chosen, getUrl throws a NullPointerException, which rises through onConfigReady to
     * parseInline and is reported as SERVER_ERROR.
     */
    private void chooseMediaFile(AdTracker adTracker) {
        final MediaFile mediaFile = selectBestMediaFile(adTracker.getMediaFiles());
        final URL url = mediaFile.getUrl();
        adTracker.setPlayUrl(url.toString());
    }

    /**
     * Unlike parseErrors and parseTracking, a malformed Impression URL is not caught here. It
     * aborts the whole document with SERVER_ERROR.
     */
    private void parseImpressions(Document document) throws MalformedURLException {
        NodeList imps = document.getElementsByTagName("Impression");
        URL impressionUrl;
        for (int i = 0; i < imps.getLength(); i++) {
            Node imp = imps.item(i);
            impressionUrl = new URL(imp.getTextContent());
            vastAd.getImpressionUrls().add(impressionUrl);
        }
    }

    private void cancelRequest() {
        if (request != null) {
            request.cancel(true);
        }
    }

    /**
     * A bad Error URL is logged and skipped, and the remaining ones are still added.
     */
    private void parseErrors(Document document) {
        NodeList errors = document.getElementsByTagName("Error");
        URL errorURL;
        for (int i = 0; i < errors.getLength(); i++) {
            Node err = errors.item(i);
            try {
                errorURL = new URL(err.getTextContent());
                vastAd.getErrorUrls().add(errorURL);
            } catch (MalformedURLException e) {
                AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            }
        }
    }

    /**
     * Detaches the view from its parent before destroying it and clears the field, so a second
     * call does nothing.
     */
    private void releaseTinyView() {
        if (tinyView != null) {
            ViewUtils.removeFromParent(tinyView);
            tinyView.destroy();
            tinyView = null;
        }
    }

    private void parseTracking(Document document) {
        // Clicks
        NodeList clickTrackings = document.getElementsByTagName("ClickTracking");
        URL trackingUrl;
        for (int i = 0; i < clickTrackings.getLength(); i++) {
            Node tracking = clickTrackings.item(i);
            try {
                String url = tracking.getTextContent();
                // ClickTracking elements with empty text are skipped silently.
                if (url != null && url.length() > 0) {
                    trackingUrl = new URL(url);
                    vastAd.getClickUrls().add(trackingUrl);
                }
            } catch (MalformedURLException e) {
                AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            }
        }

        // Events and progress
        NodeList trackings = document.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {

            Element trackingEle = (Element) trackings.item(i);
            String event = trackingEle.getAttribute("event");

            // progress
            if ("progress".equals(event)) {
                try {
                    String url = trackingEle.getTextContent();
                    if (url != null && url.length() > 0) {
                        trackingUrl = new URL(url);
                        vastAd.getProgressEvents().add(new AdTracker.ProgressEvent(trackingEle.getAttribute("offset"), trackingUrl));
                    }
                } catch (MalformedURLException e) {
                    AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
                }
            } else {
                // other events
                ArrayList<URL> events = vastAd.getEventUrls().get(event);
                if (events == null) {
                    events = new ArrayList<>();
                    vastAd.getEventUrls().put(event, events);
                }
                try {
                    String url = trackingEle.getTextContent();
                    if (url != null && url.length() > 0) {
                        trackingUrl = new URL(trackingEle.getTextContent());
                        events.add(trackingUrl);
                    }
                } catch (MalformedURLException e) {
                    AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
                }
            }
        }
    }

    /**
     * Keeps overwriting its result while scanning every Extension element, so the last one typed
     * apv_extension is returned, or null if there is none.
     */
    private Element findApvExtension(Document document) {
        NodeList extensions = document.getElementsByTagName("Extension");
        Element extensionEle = null;
        for (int i = 0; i < extensions.getLength(); i++) {
            Element extEle = (Element) extensions.item(i);
            String type = extEle.getAttribute("type");
            if (type.equals("apv_extension")) {
                extensionEle = extEle;
            }
        }
        return extensionEle;
    }

    private void registerReceiver() {
        // Drops any earlier receiver first, so at most one is registered at a time. The new
        // receiver is given this loader and broadcastId.
        unregisterReceiver();
        receiver = new AdBroadcastReceiver(this, broadcastId);
        receiver.register(activity);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * Runs once per wrapper hop and once for the inline ad, so a later response's value for a type
     * overrides an earlier hop's value. A failing element is logged and the loop moves on to the
     * next.
     */
    private void parseInteractions(Document document) {
        Element extEle = findApvExtension(document);
        if (extEle == null)
            return;
        NodeList interactions = extEle.getElementsByTagName("Interaction");
        for (int i = 0; i < interactions.getLength(); i++) {
            try {
                Element interactionElem = (Element) interactions.item(i);
                // Interaction types not listed here are ignored.
                switch(interactionElem.getAttribute("type")) {
                    case "fullscreen": {
                        String enabled = interactionElem.getAttribute("enabled");
                        // Only the exact text "true" enables the option. "TRUE", "1" or a missing
                        // attribute all disable it.
                        boolean fullscreen = enabled != null && enabled.equals("true");
                        vastAd.setFullscreen(fullscreen);
                        break;
                    }
                    case "loop": {
                        String enabled = interactionElem.getAttribute("enabled");
                        boolean loop = enabled != null && enabled.equals("true");
                        vastAd.setLoop(loop);
                        break;
                    }
                    case "autoredirect": {
                        String enabled = interactionElem.getAttribute("enabled");
                        boolean autoRedirect = enabled != null && enabled.equals("true");
                        vastAd.setAutoRedirect(autoRedirect);
                        break;
                    }
                    case "adtitle": {
                        String enabled = interactionElem.getAttribute("enabled");
                        boolean showAdTitle = enabled != null && enabled.equals("true");
                        vastAd.setShowAdTitle(showAdTitle);
                        break;
                    }
                    case "linktext": {
                        String linkText = interactionElem.getTextContent();
                        if (linkText != null) {
                            // Decoded as UTF-8, so "Learn%20more" and "Learn+more" both become
                            // "Learn more". A bad % sequence throws, and the catch below logs it.
                            vastAd.setLinkText(URLDecoder.decode(linkText, "UTF-8"));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            }
        }

        // APV extensions/resources
        NodeList resources = extEle.getElementsByTagName("Resource");
        for (int i = 0; i < resources.getLength(); i++) {
            try {
                Element resourceElem = (Element) resources.item(i);
                // Resource text is stored without trimming or decoding, and unlisted types are
                // ignored.
                switch(resourceElem.getAttribute("type")) {
                case "digest": {
                    String digest = resourceElem.getTextContent();
                    vastAd.setDigest(digest);
                    break;
                }
                case "end_credit_image": {
                    String endCreditImage = resourceElem.getTextContent();
                    vastAd.setEndCreditImage(endCreditImage);
                    break;
                }
                }
            } catch (Exception e) {
                AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
            }
        }
    }

    /**
     * Starts the broadcast receiver before launching the player so broadcasts carrying broadcastId
     * are caught. It assumes an ad has already been loaded into vastAd and settings.
     */
    public void startFullScreen() {
        registerReceiver();
        Intent intent = new Intent(activity, ADGPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("jp.obnotia.adgplayer.AdConfigurationKey", new AdData(vastAd, settings, configKey));
        intent.putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", broadcastId);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from calling onUserLeaveHint on the
        // current activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
    }

    /**
     * Replaces any earlier tiny view. Unlike startFullScreen, it registers no receiver and passes
     * an empty config key. The view wraps its content and is given FrameLayout params, whatever
     * type parentView has.
     */
    public void showTinyView(ViewGroup parentView) {
        releaseTinyView();
        tinyView = new ADGPlayerTinyView(activity, new AdData(vastAd, settings, ""), broadcastId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentView.addView(tinyView, params);
    }

    /**
     * A fresh AdTracker and RequestConfig drop anything collected by an earlier load. A malformed
     * configUrl reports PARSE_ERROR directly on the caller's thread.
     */
    public void requestAd(String configUrl) {
        cancelRequest();
        vastAd = new AdTracker();
        settings = new RequestConfig();
        try {
            requestVast(new URL(configUrl));
        } catch (MalformedURLException e) {
            AdgLog.error(e.getMessage());
            if (listener != null) {
                listener.onFail(ADGPlayerError.PARSE_ERROR);
            }
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Works on this.vastAd, not on its parameters, and is called from inside parseInline. The
     * isMediaCached call points the tracker at a cached file if one exists. prepareMedia is
     * posted, so it runs after parsing has returned.
     */
    public void onConfigReady(RequestConfig settings, AdTracker vastAd) {
        AdgLog.debug(toString() + ": Ad request is running...");
        chooseMediaFile(this.vastAd);
        isMediaCached(this.vastAd);
        handler.post(new Runnable() {
            public void run() {
                // A loader released since the post has nothing left to prepare.
                if (VastLoader.this.vastAd != null)
                    prepareMedia(VastLoader.this.vastAd);
            }
        });
    }

    public void release() {
        // The receiver and tiny view are torn down first. Clearing vastAd and then the listener
        // makes any posted prepareMedia or listener call that runs afterwards do nothing.
        unregisterReceiver();
        // Release TinyView resources
        releaseTinyView();
        if (vastAd != null) {
            vastAd.release();
            vastAd = null;
        }
        settings = null;
        listener = null;
    }

    public void setConfigKey(String key) {
        configKey = key;
    }

    /**
     * Parses the string at once on the calling thread, with no headers, so settings keep their
     * fresh RequestConfig values. A wrapper inside it still sends a request for the wrapped tag.
     */
    public void loadVastXml(String vastString) {
        vastAd = new AdTracker();
        settings = new RequestConfig();
        parseResponse(null, vastString);
    }

    @Override
    public void onReceive() {
    }

    @Override
    public void onDownloadStart(final String playUrl) {
        // This and the PlayerListener methods below post to the handler, so the listener runs on
        // the handler's thread and is checked for null only at that point.
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onDownloadStart(playUrl);
                }
            }
        });
    }

    @Override
    public void onFail(final ADGPlayerError error) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    @Override
    public void onPlay() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPlay();
                }
            }
        });
    }

    @Override
    public void onClose(final boolean isCompleted) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onClose(isCompleted);
                }
            }
        });
        // The broadcast receiver stops as soon as the player closes, while the listener call is
        // still waiting on the handler.
        unregisterReceiver();
    }

    @Override
    public void onComplete() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }
}
