/*
 * Checks an ad shown inside a FrameLayout that the app supplies. Each test loads a VAST document
 * through the Host rule's player and waits for onReceive before calling show. It then drives
 * playback with Host.play and reads the outcome from three places: the view tree, the tracking
 * requests the server logged, and the listener's recorded events. setUp gives every test a fresh
 * parent set as the activity's content view, and buttons() finds the overlay's three untagged
 * image views in layout order.
 */
package jp.obnotia.adgplayer;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import jp.obnotia.adgplayer.cache.DiskCache;
import jp.obnotia.adgplayer.view.VideoControlOverlay;
import jp.obnotia.adgplayer.view.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InlineTest {
    /**
     * The rule makes a new server, activity and player before each test and destroys the player
     * and closes the server after it, so every test starts with an empty event list.
     */
    @Rule
    public final Host host = new Host();

    private FrameLayout parent;

    @Before
    public void setUp() {
        parent = new FrameLayout(host.activity);
        host.activity.setContentView(parent);
    }

    @Test
    public void showInAParentPlaysToTheEndAndReplays() throws Exception {
        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        host.waitForEvent("onReceive");
        // Frames are registered under the path the cache stored the video at (empty area), so the
        // still shown when playback ends has a bitmap.
        Host.decodeFrames(DiskCache.getPath(host.server.url("/media/small.mp4"), ""));
        assertTrue(host.player.show(parent));
        // A second show of the same loaded ad returns false once the first has placed it.
        assertFalse(host.player.show(parent));
        assertTrue(parent.getChildAt(0) instanceof ADGPlayerTinyView);
        VideoView video = Host.views(parent, VideoView.class).get(0);
        // The still is the video view's second child, and the buttons are picked by their layout
        // order in the overlay.
        ImageView still = (ImageView) video.getChildAt(1);
        List<ImageView> buttons = buttons();
        ImageView replay = buttons.get(0);
        ImageView soundOff = buttons.get(1);
        ImageView soundOn = buttons.get(2);

        // At two seconds the ad is playing with sound-off visible; the two clicks swap the pair
        // over and back and account for the unmute and mute pings.
        Host.play(2000);
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, soundOff.getVisibility());
        soundOff.performClick();
        assertEquals(View.VISIBLE, soundOn.getVisibility());
        soundOn.performClick();
        assertEquals(View.INVISIBLE, replay.getVisibility());

        // Another 15 s from the 2 s mark runs past the end of the 15000 ms video, so playback
        // stops and replay, close and the still appear.
        Host.play(Host.VIDEO_MILLIS);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.VISIBLE, parent.findViewWithTag("close_button").getVisibility());
        assertEquals(View.VISIBLE, still.getVisibility());
        assertNotNull(((BitmapDrawable) still.getDrawable()).getBitmap());

        // Replay restarts playback, hides the still again and is what sends the rewind ping.
        replay.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, replay.getVisibility());
        assertEquals(View.INVISIBLE, still.getVisibility());
        // Sorted lists are compared, so order is free but each ping must arrive exactly once: the
        // wrapper's impression and start plus the inline ad's own.
        Host.waitForPings(host.server, "wrapper/impression", "wrapper/start", "impression", "creativeView", "start", "unmute",
                "mute", "firstQuartile", "midpoint", "thirdQuartile", "complete", "rewind");
        // An inline show reports neither onPlay nor onComplete here; only onReceive is recorded.
        assertEquals(Collections.singletonList("onReceive"), host.events);

        host.player.destroy();
        // destroy takes the player's view out of the parent.
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void theSoundIsOnWhenTheResponseSaysSo() throws Exception {
        host.player.loadURL(host.server.url("/headers/inline.xml"));
        host.waitForEvent("onReceive");
        host.player.show(parent);
        Host.play(1000);
        // With the response served under /headers/, sound-on (index 2) shows and sound-off (index
        // 1) is hidden after a second, the reverse of the wrapper load's start.
        assertEquals(View.VISIBLE, buttons().get(2).getVisibility());
        assertEquals(View.INVISIBLE, buttons().get(1).getVisibility());
    }

    @Test
    public void showWithoutAParentReturnsFalse() throws Exception {
        host.player.loadVAST(host.server.document("inline.xml"), "");
        host.waitForEvent("onReceive");
        // show(null) returns false and leaves the loaded ad in place: the player stays ready and
        // no fail or close event is recorded.
        assertFalse(host.player.show(null));
        Host.play(1000);
        assertTrue(host.player.isReady());
        assertEquals(Collections.singletonList("onReceive"), host.events);
    }

    /**
     * The replay, sound-off and sound-on buttons: the overlay's image views without a click tag.
     */
    private List<ImageView> buttons() {
        return Host.untaggedImages(Host.views(parent, VideoControlOverlay.class).get(0));
    }
}
