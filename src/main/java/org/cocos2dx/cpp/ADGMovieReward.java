/*
 * Connects a native game layer to the VAMP rewarded-video SDK through a process-wide singleton
 * that holds the host Activity and the SDK instance. setup must store the Activity first;
 * initMovieReward then creates the SDK instance on the UI thread, attaches a listener and starts
 * the first load. Listener callbacks report to native code through setRewarded and
 * OnMovieRewardClosed. Close, failure and expiry each start another load. showMovieReward and
 * isMovieAvailable do nothing or return false until both the Activity and the SDK instance exist.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPListener;

public class ADGMovieReward {
    /**
     * Created eagerly, so the static entry points reach the same state without any initialization
     * order of their own.
     */
    private static ADGMovieReward instance = new ADGMovieReward();
    private Activity mActivity = null;
    private VAMP    mVamp   = null;

    private ADGMovieReward() {}

    public static ADGMovieReward getInstance() {
        return instance;
    }

    public void setup(Activity activity) {
        mActivity = activity;

    }

    /**
     * Implemented in native code; the flag tells the game whether the current ad has granted its
     * reward.
     */
    public static native void setRewarded(boolean is_rewarded);
    public static native void OnMovieRewardClosed();

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public static void initMovieReward(final String appId) {
        final ADGMovieReward m = getInstance();
        if (m.mActivity != null) {
            m.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m.mVamp = VAMP.getVampInstance(m.mActivity, appId);
                    m.mVamp.setVAMPListener(new VAMPListener() {
                        @Override
                        public void onComplete(String zoneID, String adNetworkKey) {
                            // The earned flag stays true until the next loadMovieReward clears it.
                            setRewarded(true);
                        }

                        @Override
                        public void onFail(String zoneID, VAMPError vampError) {
                            loadMovieReward();
                            Log.d("ADGMovieReward", "==== onFail " + vampError);
                        }
                        @Override
                        public void onReceive(String zoneID, String adNetworkKey) {
                            Log.d("ADGMovieReward", "==== onReceive");
                        }

                        @Override
                        public void onExpired(String zoneID) {
                            loadMovieReward();
                        }

                        @Override
                        public void onClose(String zoneID, String adNetworkKey) {
                            m.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The native close callback runs before the reload, so it
                                    // still sees the reward flag set by onComplete; swapping these
                                    // calls would report every close as unrewarded.
                                    OnMovieRewardClosed();
                                    loadMovieReward();
                                }
                            });
                        }
                    });
                    loadMovieReward();
                }
            });
        }
    }

    public static void loadMovieReward() {
        // The flag is cleared even when no load starts, for example before initMovieReward has
        // created the SDK instance.
        setRewarded(false);

        final ADGMovieReward m = getInstance();
        if (m.mActivity != null && m.mVamp != null) {
            m.mVamp.load();
        }
    }

    public static void showMovieReward() {
        final ADGMovieReward m = getInstance();
        if (m.mActivity != null) {
            m.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When no ad is loaded, show is skipped with no callback to the caller.
                    if (m.mVamp != null && m.mVamp.isReady()) {
                        m.mVamp.show();
                    }
                }
            });
        }
    }
    public static boolean isMovieAvailable() {
        final ADGMovieReward    m = getInstance();
        // Returns false if setup or initMovieReward has not completed yet.
        return ((m.mActivity != null) && (m.mVamp != null)) ? m.mVamp.isReady() : false;
    }
}
