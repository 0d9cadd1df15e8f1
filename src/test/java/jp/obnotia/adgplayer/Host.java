package jp.obnotia.adgplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part under Robolectric: its activity with the manifest's permissions granted,
 * a 15 s video for every media source, the ad server stand-in, and an ADGPlayer whose listener
 * records the callbacks.
 */
public class Host extends ExternalResource implements ADGPlayerListener {
    /**
     * Every media source reports this duration, and the decoder gets a frame for each of its
     * milliseconds.
     */
    public static final int VIDEO_MILLIS = 15000;

    public final List<String> events = new ArrayList<String>();
    public AdServer server;
    public Activity activity;
    public ADGPlayer player;
    // What the app does when the ad is received.
    public Runnable onReceived;

    @Override
    protected void before() throws Throwable {
        server = new AdServer();
        activity = startActivity();
        player = new ADGPlayer(activity);
        player.setADGPlayerListener(this);
    }

    @Override
    protected void after() {
        player.destroy();
        server.close();
    }

    public static Activity startActivity() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes prepare finish at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Installs an app that views the URLs of a scheme.
     */
    public static void handle(Context context, String scheme, String app) throws PackageManager.NameNotFoundException {
        ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Tells the decoder the frames of a video file: the stand-in's media is one solid colour, the
     * same frame at every millisecond.
     */
    public static void decodeFrames(String path) {
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF1565C0);
        // Inclusive bound: 15001 frames, so a still taken at the very end has a frame. addFrame
        // takes microseconds, so 2000 ms is stored at 2000000.
        for (long ms = 0; ms <= VIDEO_MILLIS; ms++) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frame);
        }
    }

    /**
     * Runs the main looper, with the worker threads going on in between, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time deadline. The condition is checked before the deadline, so it still
        // gets one last look after the final idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle() runs only tasks already due and leaves the clock alone. Results posted by
            // worker threads land here, and the sleep below gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Advances the clock through playback, a tick at a time.
     */
    public static void play(int millis) {
        // Steps of 100 ms, rounded up: play(150) advances 200 ms and play(0) advances nothing.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The views of a type below the root, in layout order.
     */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root itself counts, and children follow depth-first in child order, so list indexes
        // follow the layout.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The image views below the root that carry no tag: a control overlay's buttons.
     */
    public static List<ImageView> untaggedImages(View root) {
        List<ImageView> found = new ArrayList<ImageView>();
        for (ImageView view : views(root, ImageView.class)) {
            if (view.getTag() == null) {
                found.add(view);
            }
        }
        return found;
    }

    /**
     * Waits until the tracking pings that reached the server are these, in any order.
     */
    public static void waitForPings(AdServer server, String... names) throws Exception {
        List<String> expected = new ArrayList<String>();
        for (String name : names) {
            expected.add("/track/" + name);
        }
        // Both sides are sorted, so order does not matter but counts do. A duplicated or extra
        // ping keeps the lists unequal until the deadline fails.
        Collections.sort(expected);
        waitFor(() -> {
            List<String> pings = new ArrayList<String>();
            for (String request : server.requests()) {
                // Only /track/ requests count; VAST and media downloads are ignored.
                if (request.startsWith("/track/")) {
                    pings.add(request);
                }
            }
            Collections.sort(pings);
            return pings.equals(expected);
        });
    }

    public void waitForEvent(String event) throws Exception {
        waitFor(() -> events.contains(event));
    }

    @Override
    public void onClose(boolean isCompleted) {
        events.add("onClose(" + isCompleted + ")");
    }

    @Override
    public void onReceive() {
        events.add("onReceive");
        // Runs inside the callback, after the event is recorded.
        if (onReceived != null) {
            onReceived.run();
        }
    }

    @Override
    public void onComplete() {
        events.add("onComplete");
    }

    @Override
    public void onPlay() {
        events.add("onPlay");
    }

    @Override
    public void onFail(ADGPlayerError error) {
        events.add("onFail(" + error + ")");
    }
}
