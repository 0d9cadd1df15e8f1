package jp.obnotia.adgplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part under Robolectric: its activity with the manifest's permissions granted,
 * a 15 s video for every media source, and a listener that records the callbacks.
 */
public class Host implements ADGPlayerListener {
    public static final int VIDEO_MILLIS = 15000;

    public final List<String> events = new ArrayList<String>();

    public static Activity startActivity() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper, with the worker threads going on in between, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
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
