/*
 * Stand-in for the game's native half of ADGMovieReward, which the cocos2d-x game implements in
 * C++: a Robolectric shadow that records, in order, what the bridge tells the native side.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ADGMovieReward.class)
public class ShadowADGMovieReward {
    private static final List<String> calls = new ArrayList<String>();
    private static boolean rewarded;

    @Implementation
    protected static void setRewarded(boolean isRewarded) {
        rewarded = isRewarded;
        calls.add("setRewarded(" + isRewarded + ")");
    }

    @Implementation
    protected static void OnMovieRewardClosed() {
        calls.add("OnMovieRewardClosed()");
    }

    public static boolean isRewarded() {
        return rewarded;
    }

    /**
     * The native calls so far, oldest first.
     */
    public static List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    /**
     * A new game process: nothing told yet.
     */
    public static void reset() {
        calls.clear();
        rewarded = false;
    }
}
