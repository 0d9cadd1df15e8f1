/*
 * Reads the platform advertising id and the limit-ad-tracking flag once, on a background thread,
 * and keeps them in static fields for later readers. fetchAdvertisingId marks initialization as
 * finished at once when the Play services identifier class is missing, the API level is below
 * Honeycomb, or Play services is not ready. Otherwise a worker thread sets the flag in a finally
 * block, whether or not the lookup succeeded. waitForInit waits briefly for that flag and then
 * tells the caller to continue, and the getters return the defaults when no value was obtained.
 */
package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

/**
 * GooglePlay services に依存するヘルパークラスです。
 */
public class AdvertisingIdHelper {
    /**
     * Stays empty unless the lookup returns an id that is not empty.
     */
    private static String advertisingId = "";
    /**
     * Starts as true, so tracking counts as limited until the real flag has been read.
     */
    private static boolean limitAdTracking = true;
    /**
     * Written from a worker thread after the id and flag; volatile, so a reader that sees it set
     * also sees them.
     */
    private static volatile boolean initialized = false;
    private static boolean available = true;

    /**
     * new Handler() binds to the looper of the thread that first loads this class, and waitForInit
     * posts its wait loop to that thread.
     */
    private static Handler handler = new Handler();

    public interface ProcessFinishListener extends EventListener {
        void finishProcess();
    }

    /**
     * 広告IDを別スレッドで取得します
     */
    public static void fetchAdvertisingId(final Context context) {
        try {
            // Probes for the class by name first, so a missing Play services ads library ends the
            // fetch here instead of failing later when AdvertisingIdClient is referenced.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            available = false;
            initialized = true;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            initialized = true;
            return;
        }
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            initialized = true;
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // An empty id leaves the previous value in place.
                    if(info.getId().length() > 0) {
                        advertisingId = info.getId();
                    }
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                } catch (NoClassDefFoundError e) {
                    logError(e);
                } catch (IOException e) {
                    logError(e);
                } catch (GooglePlayServicesRepairableException e) {
                    logError(e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    logError(e);
                } catch (SecurityException e) {
                    logError(e);
                } catch (NullPointerException e) {
                    logError(e);
                }finally {
                    initialized = true;
                }
            }
        });
        thread.start();
    }

    public static void waitForInit(Context context, final ProcessFinishListener listener){
        if(listener != null) {
            // ハンドラのスレッドで初期化完了を待つ
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int loopCount = 0;
                    try {
                        // Checks at most 10 times with a 10 ms sleep between checks, so the
                        // handler's thread is blocked for roughly 100 ms at most before
                        // continuing, whether or not initialization has finished.
                        while(loopCount++ < 10) {
                            try {
                                if(initialized) {
                                    break;
                                }
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                logError(e);
                                break;
                            }
                        }
                    } finally {
                        // In a finally block, so the listener is called after a timeout or an
                        // interrupt as well as on success.
                        listener.finishProcess();
                    }
                }
            });
        }
    }

    public static void logError(Throwable th) {
        Log.d("AdIDUtils", Log.getStackTraceString(th));
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
