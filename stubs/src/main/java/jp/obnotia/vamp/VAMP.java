/*
 * Stand-in for the VAMP rewarded-video ad SDK, an outside ad service that is not served: it lets
 * the cocos2d-x bridge run. load() readies an ad for a zone id (an empty one fails), show() plays
 * a ready ad to its end; each callback is posted on the main looper.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class VAMP {
    private static final String AD_NETWORK = "stand-in";

    private final String zoneId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VAMPListener listener;
    private boolean ready;

    private VAMP(String zoneId) {
        this.zoneId = zoneId;
    }

    public static VAMP getVampInstance(Activity activity, String zoneId) {
        return new VAMP(zoneId);
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (zoneId == null || zoneId.length() == 0) {
                    ready = false;
                    if (listener != null) {
                        listener.onFail(zoneId, VAMPError.NO_AD);
                    }
                } else {
                    ready = true;
                    if (listener != null) {
                        listener.onReceive(zoneId, AD_NETWORK);
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A ready ad plays to its end: onComplete, then onClose, and no ad is ready after it.
     */
    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(zoneId, AD_NETWORK);
                    listener.onClose(zoneId, AD_NETWORK);
                }
            }
        });
    }
}
