/*
 * Drives AdPlayerView.onProgress for a tracker passed in through setAdConfiguration, and reads the
 * tracker's phase after each call. At 1000 of 15000 ms the phase stays NONE. Repeated reports at
 * 14000 ms then step it through START, FIRST_QUARTILE, MIDPOINT and THIRD_QUARTILE, one phase per
 * call. The phase then stays at THIRD_QUARTILE, because COMPLETE is not reached before the end.
 */
package jp.obnotia.adgplayer.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.adgplayer.cache.AdData;
import jp.obnotia.adgplayer.cache.RequestConfig;
import jp.obnotia.adgplayer.vast.AdTracker;
import jp.obnotia.adgplayer.vast.TrackingPhase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackingPhaseTest {

    @Test
    public void progressMovesThePhaseOneStepATimeInOrder() {
        AdTracker tracker = new AdTracker();
        AdPlayerView view = new AdPlayerView(RuntimeEnvironment.getApplication());
        view.setAdConfiguration(new AdData(tracker, new RequestConfig(), ""));

        view.onProgress(1000, 15000);
        assertEquals(TrackingPhase.NONE, tracker.getPhase());
        view.onProgress(14000, 15000);
        assertEquals(TrackingPhase.START, tracker.getPhase());
        // A jump past three quartiles still reaches them one at a time.
        TrackingPhase[] next = {TrackingPhase.FIRST_QUARTILE, TrackingPhase.MIDPOINT, TrackingPhase.THIRD_QUARTILE, TrackingPhase.THIRD_QUARTILE};
        for (TrackingPhase phase : next) {
            view.onProgress(14000, 15000);
            assertEquals(phase, tracker.getPhase());
        }
        assertTrue(tracker.isPhaseBefore(TrackingPhase.COMPLETE));
        // The tracker keeps the last reported position, 14000 ms.
        assertEquals(14000, (int) tracker.getPosition());
    }
}
