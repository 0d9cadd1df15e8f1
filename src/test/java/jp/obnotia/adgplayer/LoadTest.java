/*
 * Checks how the player loads a VAST ad: loadURL fetches a tag and follows wrappers, and loadVAST
 * parses XML it is given. Either load ends with the chosen media file downloaded and onReceive, or
 * with onFail carrying an error name. The server's request log shows what was fetched and in what
 * order, and the Host listener's event list shows what reached the app. Further tests cover
 * destroy during a load, QA and debug logging read back through Log tags, and which media file is
 * picked for a screen size. media() and inline() build the one-ad documents used for that choice.
 */
package jp.obnotia.adgplayer;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.obnotia.adgplayer.cache.AdgLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void loadUrlFollowsTheWrapperAndCachesTheChosenVideo() throws Exception {
        // The app label mixes a space, ampersand, hash and accented letter so the [app_name] macro
        // shows its encoding: spaces become %20 rather than +, and é becomes its two UTF-8 bytes
        // %C3%A9.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).applicationInfo.nonLocalizedLabel = "Ad & Co #1 é";
        String url = host.server.url("/vast/wrapper.xml?cb=[CACHEBUSTING]&app=[app_id]&user=[user_id]&name=[app_name]");
        host.player.loadURL(url);
        // By the time onReceive arrives, the second call with the same URL has added no event and
        // no request.
        host.player.loadURL(url);
        host.waitForEvent("onReceive");

        assertTrue(host.player.isReady());
        assertEquals(Arrays.asList("onReceive"), host.events);
        // Three requests: the wrapper tag, the inline document it points to, and the media file.
        assertEquals(3, host.server.requests().size());
        // The macros are expanded; the user id stays empty while ad tracking is limited.
        assertTrue(host.server.requests().get(0).matches("/vast/wrapper\\.xml\\?cb=\\d+&app=jp\\.obnotia\\.adgplayer&user=&name=Ad%20%26%20Co%20%231%20%C3%A9"));
        assertEquals(Arrays.asList("/vast/inline.xml", "/media/small.mp4"), host.server.requests().subList(1, 3));
    }

    @Test
    public void loadVastParsesTheGivenXml() throws Exception {
        host.player.loadVAST(host.server.document("inline.xml"), "");
        host.waitForEvent("onReceive");

        assertTrue(host.player.isReady());
        assertEquals(Collections.singletonList("/media/small.mp4"), host.server.requests());
    }

    @Test
    public void loadErrorsReachOnFail() throws Exception {
        // Each case pairs a load with the onFail name it must produce. A string that is not a URL
        // fails as PARSE_ERROR, and an ad whose media file cannot be cached fails as
        // CACHE_SERVICE_ERROR.
        String[][] cases = {
                {"no url", "PARSE_ERROR"},
                {host.server.url("/vast/missing.xml"), "SERVER_ERROR"},
                {host.server.url("/vast/noad.xml"), "NO_AD"},
                {host.server.url("/vast/forbidden_media.xml"), "CACHE_SERVICE_ERROR"},
        };
        for (String[] c : cases) {
            host.player.loadURL(c[0]);
            host.waitForEvent("onFail(" + c[1] + ")");
            // One player runs every case, so a failed load leaves it not ready and does not block
            // the next load.
            assertFalse(host.player.isReady());
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails as NEED_CONNECTION.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        host.waitForEvent("onFail(NEED_CONNECTION)");

        // INTERNET is denied before a new player is built; each load on that player fails as
        // SETTING_ERROR, the second just like the first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        ADGPlayer unpermitted = new ADGPlayer(host.activity);
        unpermitted.setADGPlayerListener(host);
        unpermitted.loadURL(host.server.url("/vast/wrapper.xml"));
        host.waitForEvent("onFail(SETTING_ERROR)");
        unpermitted.loadURL(host.server.url("/vast/wrapper.xml"));
        Host.waitFor(() -> Collections.frequency(host.events, "onFail(SETTING_ERROR)") == 2);

        // Seven events: four from the cases, one NEED_CONNECTION and two SETTING_ERROR, with no
        // onReceive among them.
        assertEquals(7, host.events.size());
    }

    @Test
    public void destroyDropsALoadUnderWayAndLetsANewLoadStart() throws Exception {
        host.player.loadVAST(host.server.document("inline.xml"), "");
        // destroy right after loadVAST drops the load, so running the main looper delivers no
        // callback.
        host.player.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.events.isEmpty());

        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        host.waitForEvent("onReceive");
        host.player.destroy();
        // destroy after onReceive leaves the player not ready.
        assertFalse(host.player.isReady());

        // A ready report still queued when destroy() runs leaves nothing to show.
        host.player.onReceive();
        host.player.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.player.isReady());
        // The report made by hand never reached the listener; the events still hold only the
        // second load's onReceive.
        assertEquals(Arrays.asList("onReceive"), host.events);
    }

    @Test
    public void qaModeLogsTheDownloadWithItsParameters() throws Exception {
        HashMap<String, String> qa = new HashMap<String, String>();
        qa.put("qa_id", "42");
        // Messages go to the Log tag "QA", and the map's entries appear in them as key=value.
        host.player.setQATestMode("QA", qa, true);
        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        host.waitForEvent("onReceive");

        // The first QA entry is the media download, marked [QA][MOVIE] and naming the media URL.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("QA").get(0);
        assertTrue(item.msg, item.msg.startsWith("[QA][MOVIE]"));
        assertTrue(item.msg, item.msg.contains("url=" + host.server.url("/media/small.mp4")));
        assertTrue(item.msg, item.msg.contains("qa_id=42"));
    }

    @Test
    public void debugModeLogsDebugMessagesTaggedWithTheirCaller() {
        ADGPlayer.setDebugMode(true);
        try {
            AdgLog.debug("one");
            AdgLog.warn("two", null);
        } finally {
            // Debug mode is a static switch, so finally turns it off again for later tests.
            ADGPlayer.setDebugMode(false);
        }
        // Logged with debug mode off, so it must not appear.
        AdgLog.debug("hidden");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdgLog.LOG_TAG)) {
            // Each entry is rendered as D or W plus its message, so the regex checks level and
            // order together.
            logged.append(item.type == Log.DEBUG ? "D " : "W ").append(item.msg).append('\n');
        }
        // Messages are prefixed with [Class#method:line]; the line is matched as \d+ so edits
        // above the call do not break the test.
        String tag = "[LoadTest#debugModeLogsDebugMessagesTaggedWithTheirCaller:";
        assertTrue(logged.toString(), logged.toString().matches("D \\Q" + tag + "\\E\\d+\\] one\nW \\Q" + tag + "\\E\\d+\\] two\n"));
    }

    @Test
    public void debugModeLogsAnUncaughtExceptionAndHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<Throwable>();
        // The default handler is swapped for one that records what it gets, and the old one is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        ADGPlayer.setDebugMode(true);
        try {
            // The exception escapes the thread; with debug mode on it is logged once with its
            // stack trace and then passed to the recording handler.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        } finally {
            ADGPlayer.setDebugMode(false);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // With debug mode off this adds nothing, so the exception is the only entry logged.
        AdgLog.trace("hidden");

        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(AdgLog.LOG_TAG);
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).msg, logged.get(0).msg.contains("java.lang.IllegalStateException: boom\n\tat "));
        assertEquals("boom", handed.get(0).getMessage());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-mdpi")
    public void theMediaFileThatFitsTheScreenBestIsDownloaded() throws Exception {
        // Only fit.3gp is downloaded: the webm file is passed over despite its matching size, the
        // 0x0 mp4 has no size, and 640x360 equals the screen where 1920x1080 and 320x180 do not.
        host.player.loadVAST(inline(
                media("video/webm", 640, 360, "unsupported.webm"),
                media("video/mp4", 1920, 1080, "large.mp4"),
                media("video/mp4", 320, 180, "small.mp4"),
                media("video/3gpp", 640, 360, "fit.3gp"),
                media("video/mp4", 0, 0, "unsized.mp4")), "");
        host.waitForEvent("onReceive");
        assertEquals(Collections.singletonList("/media/fit.3gp"), host.server.requests());
    }

    @Test
    public void withNoPlayableMediaFileTheFirstIsDownloaded() throws Exception {
        // Neither file here is picked by fit, so the first listed one is downloaded whatever its
        // type.
        host.player.loadVAST(inline(
                media("video/webm", 640, 360, "first.webm"),
                media("video/mp4", 0, 0, "unsized.mp4")), "");
        host.waitForEvent("onReceive");
        assertEquals(Collections.singletonList("/media/first.webm"), host.server.requests());
    }

    /**
     * Builds one MediaFile element pointing at the server's /media/ path, with type, width and
     * height as attributes.
     */
    private String media(String type, int width, int height, String name) {
        return "<MediaFile type=\"" + type + "\" width=\"" + width + "\" height=\"" + height + "\">"
                + host.server.url("/media/" + name) + "</MediaFile>";
    }

    /**
     * Wraps the media files in a single VAST 3.0 inline ad with no impression or tracking
     * elements.
     */
    private static String inline(String... mediaFiles) {
        return "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + String.join("", mediaFiles)
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }
}
