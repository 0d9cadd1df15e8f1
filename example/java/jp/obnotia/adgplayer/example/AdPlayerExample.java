/*
 * Runs the player end to end under Robolectric. It loads a wrapper ad from a local AdServer and
 * calls show() as soon as the listener hears onReceive. It then builds the started
 * ADGPlayerActivity, calls Host.play past the video's length and clicks the close button. Every
 * listener event goes through callback(), which records it for the closing wait. After the server
 * is closed, it sets up ADGMovieReward with the same activity, idling the main looper after each
 * call, and prints what ShadowADGMovieReward recorded.
 */
package jp.obnotia.adgplayer.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.cpp.ADGMovieReward;
import org.cocos2dx.cpp.ShadowADGMovieReward;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import jp.obnotia.adgplayer.ADGPlayer;
import jp.obnotia.adgplayer.ADGPlayerActivity;
import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.ADGPlayerListener;
import jp.obnotia.adgplayer.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's part, with Robolectric as the device: it loads the ad server stand-in's ad, shows it
 * full screen to its end and closes it; then a cocos2d-x game's part drives the reward bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlayerExample {
    /**
     * Listener events in arrival order; the final wait polls this list for onClose(true).
     */
    private final List<String> callbacks = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        Activity activity = Host.startActivity();
        // try-with-resources closes the server once the player part ends, even when a wait throws.
        try (AdServer server = new AdServer()) {
            System.out.println("ADGPlayer " + ADGPlayer.getVersion());
            final ADGPlayer player = new ADGPlayer(activity);
            player.setADGPlayerListener(new ADGPlayerListener() {
                @Override
                public void onReceive() {
                    // show() is called from inside onReceive, and its boolean result is logged
                    // together with the event name.
                    callback("onReceive, show() = " + player.show());
                }

                @Override
                public void onPlay() {
                    callback("onPlay");
                }

                @Override
                public void onComplete() {
                    callback("onComplete");
                }

                @Override
                public void onClose(boolean isCompleted) {
                    callback("onClose(" + isCompleted + ")");
                }

                @Override
                public void onFail(ADGPlayerError error) {
                    callback("onFail(" + error + ")");
                }
            });
            player.loadURL(server.url("/vast/wrapper.xml"));

            // The device starts the player activity that show() asked for.
            Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // setup() takes the activity through create, start and resume for the intent that
            // show() asked the device to start.
            ADGPlayerActivity ad = Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup().get();
            // Playing one second past Host.VIDEO_MILLIS carries playback beyond the end of the
            // video before the close button is clicked.
            Host.play(Host.VIDEO_MILLIS + 1000);
            ad.getWindow().getDecorView().findViewWithTag("close_button").performClick();
            // The onClose(true) event and the complete tracking request both arrive
            // asynchronously, so the wait needs both before the request list is printed and the
            // server closed.
            Host.waitFor(() -> callbacks.contains("onClose(true)") && server.requests().contains("/track/complete"));

            System.out.println("The ad server received:");
            for (String request : server.requests()) {
                System.out.println("  " + request);
            }
        }

        ADGMovieReward.getInstance().setup(activity);
        ADGMovieReward.initMovieReward("example-zone");
        // Idling the main looper runs whatever setup and init posted there before availability is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isMovieAvailable() = " + ADGMovieReward.isMovieAvailable());
        ADGMovieReward.showMovieReward();
        // Idled again, so work posted by showMovieReward runs before the recorded calls are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The game's native side was told: " + ShadowADGMovieReward.getCalls());
    }

    private void callback(String text) {
        callbacks.add(text);
        System.out.println("callback: " + text);
    }
}
