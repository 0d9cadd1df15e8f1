/*
 * Runs one video ad at a time: the caller builds it with an Activity, calls loadURL or loadVAST,
 * waits for onReceive, then calls show() for full screen or show(parent) for an inline view.
 * Loading passes through load(), which runs canLoad(), makes a fresh VastLoader with this object
 * as its PlayerListener, and runs the request once the advertising ID helper is initialized.
 * Loader callbacks are posted to the Handler and forwarded to the ADGPlayerListener. onClose and
 * onFail also reset the player, which releases the loader and returns to IDLE. The state field
 * enforces order: a load starts only from IDLE, a show only from READY, and a second show while
 * SHOWING just logs.
 */
package jp.obnotia.adgplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.AdvertisingIdHelper;
import jp.obnotia.adgplayer.cache.NetworkUtils;
import jp.obnotia.adgplayer.cache.PlayerListener;
import jp.obnotia.adgplayer.cache.QueryParams;
import jp.obnotia.adgplayer.cache.UncaughtExceptionLogger;
import jp.obnotia.adgplayer.cache.VastLoader;

public class ADGPlayer implements PlayerListener {

    /**
     * ADGPlayerの状態。
     */
    private enum PLAYER_STATE {
        /**
         * 初期状態。
         * 何も起こっていない。
         */
        IDLE,

        /**
         * loadが呼ばれ、広告の読み込みが始まっている状態。
         * 読み込み完了していない場合もある。
         */
        LOADING,

        /**
         * 広告の読み込みが完了し、再生可能になった状態。
         */
        READY,

        /**
         * 広告の再生が開始された後。
         */
        SHOWING,

        /**
         * Manifestの設定不備。
         */
        PERMISSION_ERROR
    }

    // DEBUGログ出力フラグ
    private static boolean debugMode = false;

    // Debug時、未処理例外のハンドリング
    private static UncaughtExceptionLogger uncaughtHandler = null;

    /**
     * Held strongly for the player's life; canLoad, both show methods and ShowRunnable all read
     * it.
     */
    private Activity activity;
    /**
     * Null before the first load and after every reset; posted callbacks test it to tell whether
     * the ad was destroyed in the meantime.
     */
    private VastLoader vastLoader;
    /**
     * May be null or replaced at any time; every forwarded callback reads this field when it runs
     * and checks it for null.
     */
    private ADGPlayerListener listener;

    // コールバックの制御用Handler
    private Handler handler = new Handler();

    /**
     * ADGPlayer状態管理。
     * 様々な状態チェックや、唯一表示保証の担保に使用される。
     */
    private PLAYER_STATE state;

    // QAログ表示用のタグ。
    private String logTag = "DEBUG";

    // QAログ出力フラグ。
    private HashMap<String, String> qaParams = null;
    /**
     * When false, logDebug prints nothing, whatever qaParams holds.
     */
    private boolean qaMode = false;

    /**
     * Both permission checks always run, so each missing permission gets its own warning before
     * the state becomes PERMISSION_ERROR. Fetching the advertising ID here lets a later load find
     * it initialized and start the request at once instead of waiting.
     */
    public ADGPlayer (Activity activity) {
        this.activity = activity;
        this.state = PLAYER_STATE.IDLE;

        boolean isPermissionOk = true;
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            isPermissionOk = false;
            AdgLog.warn("INTERNET permission not found.");
        }
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            isPermissionOk = false;
            AdgLog.warn("ACCESS_NETWORK_STATE permission not found.");
        }

        // PERMISSION_ERROR is never cleared: neither load nor reset() leaves it.
        if (!isPermissionOk) {
            state = PLAYER_STATE.PERMISSION_ERROR;
        }

        // 各種初期化処理
        AdvertisingIdHelper.fetchAdvertisingId(this.activity);
    }

    /**
     * Reset to start state.
     */
    private void reset() {
        // Releasing the loader before dropping it lets a new load start from a clean VastLoader.
        // The state returns to IDLE so load() accepts a new request, unless a permission is
        // missing.
        if (vastLoader != null) {
            vastLoader.release();
            vastLoader = null;
        }
        if (this.state != PLAYER_STATE.PERMISSION_ERROR) {
            this.state = PLAYER_STATE.IDLE;
        }
    }

    /**
     * Returns at once unless QA mode is on. When params are given, the stored qaParams are merged
     * into that object before it is printed. For example, onDownloadStart logs "[QA][MOVIE]"
     * followed by the url entry plus any QA keys.
     */
    private void logDebug(String message, QueryParams params) {
        if (!qaMode) {
            return;
        }

        if (params != null) {
            if (qaParams != null) {
                params.putAll(qaParams);
            }

            String debugMessage = "[QA]" + message + params.toString();
            Log.d(logTag, debugMessage);
        } else {
            Log.d(logTag, "[QA]" + message);
        }
    }

    /**
     * 読み込み・表示の前に状態チェックを行う。
     *
     * 失敗した場合は、onFailでADGPlayerErrorを通知し、falseを返す。
     *
     * @return boolean
     */
    private boolean canLoad() {
        // Checks run in a fixed order and only the first failure is reported: a permission error
        // gives SETTING_ERROR, a missing or finishing activity gives UNKNOWN, and no network gives
        // NEED_CONNECTION. Each failure goes through onFail, which also resets the player. So a
        // failed check inside show() releases a READY ad and returns the state to IDLE.
        boolean result = false;

        if (this.state == PLAYER_STATE.PERMISSION_ERROR) {
            AdgLog.warn("Permission missing in manifest.");
            this.onFail(ADGPlayerError.SETTING_ERROR);

        } else {
            // 状態遷移チェック
            if (this.activity == null) {
                AdgLog.warn("ADGPlayer must have activity instance.");
                this.onFail(ADGPlayerError.UNKNOWN);

            } else if (this.activity.isFinishing()) {
                AdgLog.warn("Parent activity of ADGPlayer have finished.");
                this.onFail(ADGPlayerError.UNKNOWN);

            } else if (!NetworkUtils.isConnected(this.activity)) {
                AdgLog.warn("Need network connect");
                this.onFail(ADGPlayerError.NEED_CONNECTION);

            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Nothing changes when canLoad fails. From LOADING, READY or SHOWING it only warns and keeps
     * the current ad. The loader is created and given this listener before the LoadListener runs,
     * because onLoad reads the vastLoader field.
     */
    private void load(final LoadListener loadListener) {
        if (!this.canLoad()) {
            return;
        }

        // load処理
        if (this.state == PLAYER_STATE.IDLE) {
            this.state = PLAYER_STATE.LOADING;

            if (this.vastLoader != null) {
                this.vastLoader.release();
                this.vastLoader = null;
            }

            this.vastLoader = new VastLoader(this.activity);
            this.vastLoader.setListener(this);

            // With the ID ready, the request runs synchronously inside this call; otherwise it
            // runs later from the helper's callback.
            if (AdvertisingIdHelper.isInitialized()) {
                if (loadListener != null) {
                    loadListener.onLoad();
                }

            } else {
                // The callback reads vastLoader when it fires, and a destroy() in between leaves
                // nothing to load.
                AdvertisingIdHelper.waitForInit(this.activity, new AdvertisingIdHelper.ProcessFinishListener() {
                    @Override
                    public void finishProcess() {
                        if (loadListener != null && vastLoader != null) {
                            loadListener.onLoad();
                        }
                    }
                });
            }

        } else {
            AdgLog.warn("Loading has already been called.");
        }
    }

    /**
     * Carries the request step that loadURL or loadVAST supplies, so load() can run it immediately
     * or defer it until the advertising ID is ready.
     */
    private interface LoadListener {
        void onLoad();
    }

    /**
     * Returns a fixed string and touches no state.
     */
    public static String getVersion() {
        return "5.1.1";
    }

    public static boolean isDebugMode() {
        return ADGPlayer.debugMode;
    }

    /**
     * Enabling installs a process-wide default uncaught-exception handler only once. Disabling
     * puts back the default that was in place before.
     */
    public static void setDebugMode(boolean enable) {
        ADGPlayer.debugMode = enable;
        if (ADGPlayer.debugMode) {
            AdgLog.setLogLevel(Log.DEBUG);

            if (ADGPlayer.uncaughtHandler == null) {
                uncaughtHandler = new UncaughtExceptionLogger();
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            }
        } else {
            AdgLog.setLogLevel(Log.INFO);

            if (ADGPlayer.uncaughtHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler.getDefaultHandler());
                uncaughtHandler = null;
            }
        }
    }

    /**
     * 広告を終了して、リソースもすべて破棄する。
     */
    public void destroy(){
        // Same as reset(). A pending advertising ID callback, or a posted onReceive, then finds
        // vastLoader null and does nothing.
        this.reset();
    }

    /**
     * 広告が読み込み済みかを返す
     * @return boolean
     */
    public boolean isReady() {
        // True only after the posted onReceive has run and before show() moves the state to
        // SHOWING.
        return this.state == PLAYER_STATE.READY;
    }

    /**
     * 広告をロードする
     */
    public void loadURL(final String url) {
        // The anonymous listener reads the vastLoader field when onLoad runs, not at the time of
        // this call.
        this.load(new LoadListener() {
            public void onLoad() {
                vastLoader.requestAd(url);
            }
        });
    }

    /**
     * 広告をロードする
     * プレイヤー側が既にVASTXMLを保有している場合に使用する。
     * @param vastXML VASTXMLの内容
     * @param locationId LocationID
     */
    public void loadVAST(final String vastXML, final String locationId) {
        this.load(new LoadListener() {
            public void onLoad() {
                vastLoader.setConfigKey(locationId);
                vastLoader.loadVastXml(vastXML);
            }
        });
    }

    /**
     * 広告のクローズ時に動画の再生状況に関わらず発火される
     * @param isCompleted 動画が最後まで再生されていたかどうか
     */
    @Override
    public void onClose(final boolean isCompleted) {
        // The listener runs before reset, so inside onClose the state is still the old one (for
        // example SHOWING). A load() called from that callback is refused with a warning; the
        // player reaches IDLE only right after.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ADGPlayer.this.listener != null) {
                    ADGPlayer.this.listener.onClose(isCompleted);
                }
                ADGPlayer.this.reset();
            }
        });
    }

    /**
     * 動画を最後まで再生後に発火されるイベント。
     */
    @Override
    public void onComplete() {
        // Only forwards the event; the state stays SHOWING until onClose resets it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ADGPlayer.this.listener != null) {
                    ADGPlayer.this.listener.onComplete();
                }
            }
        });
    }

    /**
     * Not posted through the handler: it logs at once on the caller's thread, and only in QA mode.
     */
    @Override
    public void onDownloadStart(String url) {
        logDebug("[MOVIE]", (new QueryParams()).put("url", url));
    }

    /**
     * エラーが発生した場合に発火される
     * @param error 発生したエラー
     */
    @Override
    public void onFail(final ADGPlayerError error) {
        // Reset follows the listener call, so any failure, including one found by canLoad,
        // discards the loader and returns to IDLE unless a permission is missing.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ADGPlayer.this.listener != null) {
                    ADGPlayer.this.listener.onFail(error);
                }
                ADGPlayer.this.reset();
            }
        });
    }

    /**
     * 動画再生開始時
     */
    @Override
    public void onPlay() {
        // Only forwards the event; no state change.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ADGPlayer.this.listener != null) {
                    ADGPlayer.this.listener.onPlay();
                }
            }
        });
    }

    /**
     * すべての広告オブジェクトのロードが終了後に発火するイベント。
     */
    @Override
    public void onReceive() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // A reset since the post leaves no ad to show. READY is set before onReceive is
                // delivered, so the listener may call show().
                if (ADGPlayer.this.vastLoader == null) {
                    return;
                }
                ADGPlayer.this.state = PLAYER_STATE.READY;
                if (ADGPlayer.this.listener != null) {
                    ADGPlayer.this.listener.onReceive();
                }
            }
        });
    }

    /**
     * ADGPlayerListenerのインスタンスを設定する。
     * @param listener
     */
    public void setADGPlayerListener(ADGPlayerListener listener) {
        // Because posted callbacks read the field when they run, a listener set after an event was
        // posted still receives that event.
        this.listener = listener;
    }

    /**
     * Clearing the previous map empties the caller's own HashMap passed in an earlier call, unless
     * the same map is passed again. The new map is stored by reference.
     */
    public void setQATestMode(String tag, HashMap<String, String> params, boolean enabled) {
        this.logTag = tag;
        if (qaParams != null && qaParams != params) {
            qaParams.clear();
        }
        this.qaParams = params;
        this.qaMode = enabled;
    }

    /**
     * Returns true once the full-screen start is queued on the decor view, not when the ad
     * appears. The failing-check path in canLoad has already reset the player and reported through
     * onFail. Any other state only logs and returns false.
     */
    public boolean show() {
        boolean result = false;

        if (this.canLoad()) {
            if (this.state == PLAYER_STATE.READY) {
                this.state = PLAYER_STATE.SHOWING;

                this.activity.getWindow().getDecorView().post(new ShowRunnable(this));
                result = true;

            } else if (this.state == PLAYER_STATE.SHOWING) {
                AdgLog.warn("It is already displayed.");

            } else {
                AdgLog.warn("not load ready.");
            }
        }

        return result;
    }

    /**
     * A null parent is rejected before canLoad, so it causes no onFail and no reset. The inline
     * view is attached synchronously, unlike the posted full-screen path.
     */
    public boolean show(ViewGroup parent) {
        boolean result = false;

        if (parent == null) {
            AdgLog.warn("parent view is null.");

        } else if (this.canLoad()) {
            if (this.state == PLAYER_STATE.READY) {
                this.state = PLAYER_STATE.SHOWING;

                if (this.vastLoader != null) {
                    this.vastLoader.showTinyView(parent);
                }
                result = true;

            } else if (this.state == PLAYER_STATE.SHOWING) {
                AdgLog.warn("It is already displayed.");

            } else {
                AdgLog.warn("not load ready.");
            }
        }

        return result;
    }

    /**
     * Holds the player weakly, so a queued post does not keep a dropped player alive; if it has
     * been collected, run does nothing.
     */
    private static class ShowRunnable implements Runnable {
        WeakReference<ADGPlayer> playerRef;

        public ShowRunnable(ADGPlayer player) {
            this.playerRef = new WeakReference<ADGPlayer>(player);
        }

        @Override
        public void run() {
            ADGPlayer player = this.playerRef.get();
            if (player != null) {
                // A null window token means the activity window is not attached, so full screen
                // cannot open; onFail reports UNKNOWN and resets.
                if (player.activity.getWindow().getDecorView().getWindowToken() != null) {
                    // Rechecked because a destroy or onFail between the post and this run sets the
                    // state back to IDLE.
                    if (player.state == PLAYER_STATE.SHOWING) {
                        if (player.vastLoader != null) {
                            player.vastLoader.startFullScreen();
                        }

                    } else {
                        AdgLog.debug("Ad is not loaded yet.");
                    }

                } else {
                    AdgLog.warn("Failed to open the interstitial window.");
                    player.onFail(ADGPlayerError.UNKNOWN);
                }
            }
        }
    }
}
