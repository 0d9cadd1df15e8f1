/*
 * Passes ad playback events between components over LocalBroadcastManager. The static helpers send
 * an action intent tagged with a numeric identifier, plus an ADGPlayerError for failures. Each
 * receiver instance forwards only the intents whose identifier equals its own to its VastLoader,
 * mapping play, completed, close, cancel and failed to the matching callbacks and dropping resume.
 * register must run before any intent is delivered, and unregister clears the stored context so a
 * repeated call does nothing.
 */
package jp.obnotia.adgplayer.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.obnotia.adgplayer.ADGPlayerError;

public class AdBroadcastReceiver extends BroadcastReceiver {
    private final VastLoader listener;
    private final long identifier;
    private Context appContext;
    /**
     * Shared by all instances: it is built on the first call and the same object is then reused
     * for every registration.
     */
    private static IntentFilter filter;
    public static IntentFilter createIntentFilter() {
        if(filter == null) {
            filter = new IntentFilter();
            filter.addAction("jp.obnotia.adgplayer.action.play");
            filter.addAction("jp.obnotia.adgplayer.action.completed");
            filter.addAction("jp.obnotia.adgplayer.action.close");
            filter.addAction("jp.obnotia.adgplayer.action.cancel");
            filter.addAction("jp.obnotia.adgplayer.action.failed");
            filter.addAction("jp.obnotia.adgplayer.action.resume");
        }
        return filter;
    }

    /**
     * Returns what LocalBroadcastManager.sendBroadcast returns, which is true only when at least
     * one registered receiver matched the action.
     */
    public static boolean sendBroadcast(Context context, long identifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", identifier);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static boolean sendErrorBroadcast(Context context, long identifier, ADGPlayerError error) {
        Intent intent = new Intent("jp.obnotia.adgplayer.action.failed");
        intent.putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", identifier);
        intent.putExtra("jp.obnotia.adgplayer.err", error);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public AdBroadcastReceiver(VastLoader listener, long identifier) {
        this.listener = listener;
        this.identifier = identifier;
        // Makes sure the shared filter exists before register passes it to registerReceiver.
        filter = createIntentFilter();
    }

    public void register(Context context) {
        // LocalBroadcastManager要求
        this.appContext = context.getApplicationContext();
        try {
            LocalBroadcastManager.getInstance(appContext).registerReceiver(this, filter);
        } catch (Exception e) {
            AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    public void unregister() {
        // Skips the call when register never ran or unregister already ran, since appContext is
        // null in both cases.
        if (appContext != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
            } catch (Exception ignored) {
            }
            this.appContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        // The -1 default means an intent without an identifier reaches only a receiver that was
        // built with identifier -1.
        long id = intent.getLongExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", -1L);
        if (this.identifier != id) {
            // 同じパッケージ内でも対象以外が入ってくることがある
            return;
        }

        String action = intent.getAction();

        if ("jp.obnotia.adgplayer.action.play".equals(action)) {
            listener.onPlay();
        } else if ("jp.obnotia.adgplayer.action.completed".equals(action)) {
            listener.onComplete();
        } else if ("jp.obnotia.adgplayer.action.close".equals(action)) {
            // close and cancel both map to onClose; the flag tells whether the video was played
            // to its end, which is so for close and not for cancel.
            listener.onClose(true);
        } else if ("jp.obnotia.adgplayer.action.cancel".equals(action)) {
            listener.onClose(false);
        } else if ("jp.obnotia.adgplayer.action.failed".equals(action)) {
            // getSerializableExtra returns null when the extra is absent, and in that case onFail
            // receives null.
            ADGPlayerError err = (ADGPlayerError) intent.getSerializableExtra("jp.obnotia.adgplayer.err");
            listener.onFail(err);
        } else if ("jp.obnotia.adgplayer.action.resume".equals(action)) {
            // onResumeは無視
        }
    }
}
