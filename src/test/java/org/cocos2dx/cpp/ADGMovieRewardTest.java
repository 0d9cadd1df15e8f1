package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge is a process-wide singleton, so the calls before setup run first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ADGMovieRewardTest {

    @Before
    public void setUp() {
        ShadowADGMovieReward.reset();
    }

    @Test
    public void aCallsBeforeSetupDoNothing() {
        // Before setup, init and show add no native calls. The only recorded call is
        // loadMovieReward's setRewarded(false).
        ADGMovieReward.initMovieReward("zone");
        ADGMovieReward.showMovieReward();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ADGMovieReward.isMovieAvailable());

        ADGMovieReward.loadMovieReward();
        assertEquals(Collections.singletonList("setRewarded(false)"), ShadowADGMovieReward.getCalls());
    }

    @Test
    public void bAShownAdRewardsClosesAndLoadsTheNext() {
        // Setup needs a started activity, built here by Robolectric.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADGMovieReward.getInstance().setup(activity);
        ADGMovieReward.initMovieReward("zone");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ADGMovieReward.isMovieAvailable());

        ADGMovieReward.showMovieReward();
        shadowOf(Looper.getMainLooper()).idle();
        // Expected order: the first load clears the reward flag, completion sets it, the close is
        // reported, and loading the next ad clears the flag again.
        assertEquals(Arrays.asList("setRewarded(false)", "setRewarded(true)", "OnMovieRewardClosed()", "setRewarded(false)"),
                ShadowADGMovieReward.getCalls());
        assertFalse(ShadowADGMovieReward.isRewarded());
        // The follow-up load for "zone" succeeds, so an ad is ready again.
        assertTrue(ADGMovieReward.isMovieAvailable());
    }

    @Test
    public void cAFailedLoadLoadsAgainAtOnce() {
        ADGMovieReward.getInstance().setup(Robolectric.buildActivity(Activity.class).setup().get());
        ADGMovieReward.initMovieReward("");
        // Before any task runs there is already one setRewarded(false). Each task runs one failed
        // load, which adds another setRewarded(false) and queues the next load, so after the first
        // task there are 2 entries.
        for (int i = 2; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(Collections.nCopies(i, "setRewarded(false)"), ShadowADGMovieReward.getCalls());
            assertFalse(ADGMovieReward.isMovieAvailable());
        }
    }
}
