package jp.obnotia.adgplayer;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private AdServer server;
    private Activity activity;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        activity = Host.startActivity();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loadUrlFollowsTheWrapperAndCachesTheVideo() throws Exception {
        ADGPlayer player = new ADGPlayer(activity);
        player.setADGPlayerListener(host);
        player.loadURL(server.url("/vast/wrapper.xml"));
        host.waitForEvent("onReceive");
        assertTrue(player.isReady());
        assertEquals(Arrays.asList("onReceive"), host.events);
        System.out.println(server.requests());
    }
}
