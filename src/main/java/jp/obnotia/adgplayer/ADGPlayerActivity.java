/*
 * Plays one ad full screen from an AdData given in the launching Intent or restored state, and
 * reports progress as broadcasts tagged with broadcastId through AdBroadcastReceiver. onCreate
 * reads the configuration, opens the disk cache, loads the optional cancel-dialog settings from
 * manifest metadata and string resources, then builds the views in setupLayout. Playback moves
 * between the video and the end card, tracked by endCredits. Overlay clicks arrive in
 * onCtlClickEvent. Every exit path goes through closeActivity, which tears down views, receiver
 * and dialog before finish(). Screen-off and unlock broadcasts together with resumed make
 * resumption wait for the user to unlock.
 */
package jp.obnotia.adgplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import jp.obnotia.adgplayer.cache.AdBroadcastReceiver;
import jp.obnotia.adgplayer.cache.AdData;
import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.DiskCache;
import jp.obnotia.adgplayer.cache.RequestConfig;
import jp.obnotia.adgplayer.cache.TextUtils;
import jp.obnotia.adgplayer.cache.ViewUtils;
import jp.obnotia.adgplayer.vast.AdTracker;
import jp.obnotia.adgplayer.vast.TrackingPhase;
import jp.obnotia.adgplayer.view.AdPlayerView;
import jp.obnotia.adgplayer.view.InstallEndCardOverlay;

/**
 * 広告再生用の実処理用Activity。
 */
public class ADGPlayerActivity extends Activity implements AdPlayerView.VastPlayerListener {

    /**
     * The configuration and broadcast ID keys are read from the launching Intent; all six keys are
     * used for saved instance state.
     */
    private static final String CONFIGURATION_KEY = "jp.obnotia.adgplayer.AdConfigurationKey";
    private static final String BROADCAST_ID_KEY = "jp.obnotia.adgplayer.AdBroadcastIdentifier";
    private static final String END_CREDITS_KEY = "jp.obnotia.adgplayer.EndCredits";
    private static final String CANCEL_DIALOG_KEY = "jp.obnotia.adgplayer.CancelDialogKey";
    private static final String LP_FINISH_KEY = "jp.obnotia.adgplayer.LpFinishKey";
    private static final String AUTO_INSTALL_KEY = "jp.obnotia.adgplayer.AutoInstallKey";

    /**
     * False unless the app's manifest metadata sets adgplayer_cancel_enable to true. It gates the
     * back-button cancel dialog.
     */
    private boolean cancelEnabled;
    /**
     * Non-null only while a dialog is up; showCancelDialog refuses to open a second one.
     */
    private AlertDialog cancelDialog;
    private AdData adConfiguration;
    private AdTracker adPlayback;
    private RequestConfig adOptions;
    private String installTarget;
    private String alertText;
    private String alertOkText;
    private String alertCancelText;

    private AdPlayerView videoView;
    private FrameLayout rootLayout;
    private BroadcastReceiver screenReceiver;

    /**
     * Equals -1 when the Intent lacks the extra, and tags every broadcast sent from this activity.
     */
    private long broadcastId;

    /**
     * True from a successful resume broadcast until onPause; the screen receiver resumes playback
     * only while it is set.
     */
    private boolean resumed;
    /**
     * Set on screen-off and cleared on unlock; while set, onResume does not start playback and
     * leaves it to the unlock broadcast.
     */
    private boolean screenOff;
    /**
     * While true, back, resumePlayback, install_button and clickable_area act on the end card
     * instead of the video.
     */
    private boolean endCredits;
    private boolean cancelDialogShown;
    /**
     * Makes fireClickThrough run at most once per ad, and survives recreation through saved state.
     */
    private boolean lpFinished;
    private boolean autoInstall;

    /**
     * Result of the last focus request; focus is abandoned only when this records a grant.
     */
    private int audioFocusState;
    /**
     * The same listener instance is passed to both request and abandon, since the AudioManager
     * matches the two calls by that object.
     */
    private OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private InstallEndCardOverlay controller;

    /**
     * Motion event splitting is turned off on the root, so one touch stream is not split among
     * children; that API needs Honeycomb, hence the annotation. The overlay is built first because
     * the player view takes it as its controller.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayout() {
        rootLayout = new FrameLayout(this);
        rootLayout.setMotionEventSplittingEnabled(false);
        rootLayout.setBackgroundColor(Color.BLACK);

        final FrameLayout viewLayout = new FrameLayout(this);
        viewLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        viewLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        rootLayout.addView(viewLayout, params);

        controller = new InstallEndCardOverlay(this);
        videoView = new AdPlayerView(this);
        videoView.setVideoViewController(controller);
        videoView.setAudioStreamType(AudioManager.STREAM_MUSIC);
        videoView.setVastPlayerListener(this);
        viewLayout.addView(videoView, params);

        controller.loadAd(installTarget, autoInstall);

        this.setContentView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView.setAdConfiguration(adConfiguration);
    }

    /**
     * Used both for setup failures in onCreate and for errors from the player view; the error
     * broadcast goes out before teardown nulls the state.
     */
    private void reportError(ADGPlayerError error) {
        AdBroadcastReceiver.sendErrorBroadcast(this, broadcastId, error);

        this.closeActivity();
    }

    /**
     * Does nothing when cancelling is disabled or a dialog already exists. The screen may turn off
     * while the dialog waits. OK sends the cancel broadcast and closes; Cancel and a back-button
     * dismiss both clear the flags and resume.
     */
    private void showCancelDialog() {
        if (!cancelEnabled || cancelDialog != null) { return; }

        allowScreenOff();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(alertText);

        builder.setPositiveButton(alertOkText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDialogShown = false;
                cancelDialog = null;

                AdBroadcastReceiver.sendBroadcast(
                        ADGPlayerActivity.this,
                        broadcastId, "jp.obnotia.adgplayer.action.cancel");
                closeActivity();
            }
        });
        builder.setNegativeButton(alertCancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDialogShown = false;
                cancelDialog = null;

                resumePlayback();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelDialogShown = false;
                cancelDialog = null;

                resumePlayback();
            }
        });

        // Set before the dialog is shown and cleared in each of its three exit paths, so it is
        // saved across recreation while a dialog is open.
        cancelDialogShown = true;

        cancelDialog = builder.create();
        cancelDialog.show();
    }

    /**
     * The completed broadcast goes out only on the first completion, so replays do not resend it;
     * the end card is shown every time.
     */
    @Override
    public void onCompleted(boolean isFirstCompletion) {
        if (isFirstCompletion) {
            AdBroadcastReceiver.sendBroadcast(this,
                    broadcastId,
                    "jp.obnotia.adgplayer.action.completed");
        }

        showEndCredits();
    }

    @Override
    public void onError(ADGPlayerError error) {
        reportError(error);
    }

    /**
     * After recreation, cancelDialogShown can be restored true while cancelDialog is null. The
     * next progress update then pauses the video and reopens the dialog.
     */
    @Override
    public void onPlayUpdate() {
        // 再生の節目に確認ダイアログを出す

        if (cancelDialogShown) {
            videoView.pause();
            showCancelDialog();
        }
    }

    // VideoControl interface
    @Override
    public void onCtlStart() {
        exitEndCredits();

        videoView.start();
    }

    @Override
    public void onCtlPause() {
        videoView.pause();
    }

    @Override
    public void onCtlReplay() {
        videoView.replay();
    }

    @Override
    public void onCtlClickEvent(String eventName) {
        switch (eventName) {
        case "close_button":
            AdBroadcastReceiver.sendBroadcast(this,
                    broadcastId,
                    "jp.obnotia.adgplayer.action.close");

            closeActivity();

            break;
        case "show_endcard":
            // The flag makes the click-through fire only the first time the end card is shown.
            if (!lpFinished) {
                lpFinished = true;
                adPlayback.fireClickThrough();
            }
            break;

        case "install_button":
            if (!endCredits) {
                if (controller != null) {
                    controller.toggleInstallText();
                }
            } else {
                adPlayback.openUrl(this, installTarget);
                
                this.onCtlClickEvent("close_button");
            }
            break;

        case "clickable_area":
            if (!endCredits) {
                this.resumePlayback();
            } else {
                this.openLandingPage();
                
                this.onCtlClickEvent("close_button");
            }

            break;

        case "clickable_text":
            this.openLandingPage();

            this.onCtlClickEvent("close_button");

            break;
        }
    }

    @Override
    public void onReplayStart() {
        exitEndCredits();
    }

    @Override
    public void onPrepared() {
        videoView.start();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.adConfiguration = (AdData) savedInstanceState.getSerializable(CONFIGURATION_KEY);
        this.broadcastId = savedInstanceState.getLong(BROADCAST_ID_KEY);
        this.endCredits = savedInstanceState.getBoolean(END_CREDITS_KEY);
        this.cancelDialogShown = savedInstanceState.getBoolean(CANCEL_DIALOG_KEY);
        this.lpFinished = savedInstanceState.getBoolean(LP_FINISH_KEY);
        this.autoInstall = savedInstanceState.getBoolean(AUTO_INSTALL_KEY);

        if (controller != null) {
            controller.setIsAutoInstall(autoInstall);
        }

        if (this.adConfiguration != null) {
            this.adPlayback = adConfiguration.getAd();
            this.adOptions = adConfiguration.getConfig();
            this.installTarget = adConfiguration.getLabel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The overlay's auto-install flag is saved as autoInstall; it is read back on restore.
        outState.putSerializable(CONFIGURATION_KEY, this.adConfiguration);
        outState.putLong(BROADCAST_ID_KEY, this.broadcastId);
        outState.putBoolean(END_CREDITS_KEY, this.endCredits);
        outState.putBoolean(CANCEL_DIALOG_KEY, cancelDialogShown);
        outState.putBoolean(LP_FINISH_KEY, lpFinished);
        if (controller != null) {
            autoInstall = controller.isAutoInstall();
        }
        outState.putBoolean(AUTO_INSTALL_KEY, autoInstall);
    }

    /**
     * Each step nulls what it releases, so the second call from onDestroy after closeActivity
     * finds nothing left to do.
     */
    private void cleanup() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }

            videoView.release();
            videoView = null;
        }

        unregisterScreenReceiver();

        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }

        adPlayback = null;
        adOptions = null;
        installTarget = null;
        this.adConfiguration = null;

        if (rootLayout != null) {
            ViewUtils.removeFromParent(rootLayout);
            rootLayout = null;
        }
    }

    /**
     * Cleanup runs before finish(), so playback stops and the dialog is dismissed at once rather
     * than at onDestroy.
     */
    private void closeActivity() {
        this.cleanup();
        this.finish();
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioFocusState = manager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (audioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            manager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Unregistering first keeps at most one receiver registered. Unlock resumes playback only when
     * the screen had gone off while the activity was resumed; screen-off only records the flag.
     */
    private void registerScreenReceiver() {
        unregisterScreenReceiver();

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) { // スクリーンロック解除時
                    if (screenOff && resumed) {
                        resumePlayback();
                    }
                    screenOff = false;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // スクリーンオフ時
                    screenOff = true;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Resuming during the end card keeps the end card and restarts the view. Otherwise a paused
     * video restarts. The resume event is sent only when no cancel dialog is pending: onResume
     * when the position is above zero, else a play broadcast.
     */
    private void resumePlayback() {
        // Both fields are null after cleanup, so late calls from the dialog or the receiver do
        // nothing.
        if (adPlayback == null || videoView == null) {
            // activityが消えてたら再生できない！
            return;
        }

        if (endCredits) {
            showEndCredits();

            videoView.start();

        } else {
            // 一時停止状態であれば
            if (!videoView.isPlaying()) {
                // 再生再開
                exitEndCredits();

                videoView.start();

                if (!cancelDialogShown) {
                    if (adPlayback.getPosition() > 0.0f) {
                        adPlayback.onResume();
                    } else {
                        // 一時停止からの復帰扱い
                        AdBroadcastReceiver.sendBroadcast(
                                this, broadcastId, "jp.obnotia.adgplayer.action.play");
                    }
                }
            }
        }
    }

    /**
     * Same guard as resumePlayback: after cleanup there is nothing to pause.
     */
    private void pausePlayback() {
        if (adPlayback == null || videoView == null) {
            // activityが消えてたら停止できない！
            return;
        }
        videoView.pause();
    }

    /**
     * The screen is kept on only while the video plays; the end card, the dialog and onPause all
     * release it.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showEndCredits() {
        allowScreenOff();

        endCredits = true;
        videoView.showEndCard();
    }

    private void exitEndCredits() {
        keepScreenOn();

        endCredits = false;

        videoView.hideEndCard();
    }

    /**
     * Returns the tracker's result, which every caller here ignores.
     */
    private boolean openLandingPage() {
        return adPlayback.openClickThrough(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBackPressed() {
        if (adPlayback.getPhase() == TrackingPhase.COMPLETE) {
            // 終了後ならボタンを拾う
            if (endCredits && controller != null && controller.canGoBack()) {
                controller.goBack();
            } else {
                AdBroadcastReceiver.sendBroadcast(this,
                        broadcastId,
                        "jp.obnotia.adgplayer.action.close");

                closeActivity();
            }
        } else {
            if (cancelEnabled && !cancelDialogShown) {
                pausePlayback();
                showCancelDialog();
            }
        }
    }

    // Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The title feature must be requested before any content view is set, which happens later
        // in setupLayout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Registered before any failure check, so the cleanup run by reportError also unregisters
        // it.
        registerScreenReceiver();

        // Saved state takes precedence over the Intent when the activity is recreated.
        if (savedInstanceState != null) {
            adConfiguration = (AdData) savedInstanceState.getSerializable(CONFIGURATION_KEY);
            broadcastId = savedInstanceState.getLong(BROADCAST_ID_KEY);
            endCredits = savedInstanceState.getBoolean(END_CREDITS_KEY);
            cancelDialogShown = savedInstanceState.getBoolean(CANCEL_DIALOG_KEY);
            lpFinished = savedInstanceState.getBoolean(LP_FINISH_KEY);
            autoInstall = savedInstanceState.getBoolean(AUTO_INSTALL_KEY);

        } else {
            // IntentのbroadcastIdをこちらに渡す
            final Intent intent = getIntent();
            if (intent != null) {
                adConfiguration = (AdData) intent.getSerializableExtra(CONFIGURATION_KEY);
                broadcastId = intent.getLongExtra(BROADCAST_ID_KEY, -1L);
            }

            endCredits = false;
            cancelDialogShown = false;
            lpFinished = false;
            autoInstall = false;
        }

        // Starting at FAILED means abandonAudioFocus does nothing until a request is granted.
        audioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        // Without a configuration there is nothing to play: the activity reports UNSPECIFIED and
        // closes without building views.
        if (adConfiguration == null) {
            reportError(ADGPlayerError.UNSPECIFIED);

        } else {
            this.adPlayback = adConfiguration.getAd();
            this.adOptions = adConfiguration.getConfig();
            // getConfig() is assumed non-null whenever the configuration exists.
            this.adOptions.setSoundEnabled(true);
            this.installTarget = adConfiguration.getLabel();

            // A cache that fails to open ends the activity with CACHE_SERVICE_ERROR before any
            // view is built.
            if (!DiskCache.open(this)) {
                reportError(ADGPlayerError.CACHE_SERVICE_ERROR);

            } else {
                cancelEnabled = false;
                alertText = null;
                alertOkText = null;
                alertCancelText = null;

                PackageManager pm = this.getPackageManager();
                String packageName = this.getPackageName();

                // Any exception, such as a null metadata bundle when the app declares none, leaves
                // cancelEnabled false.
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;

                    if (bundle.containsKey("adgplayer_cancel_enable")) {
                        cancelEnabled = bundle.getBoolean("adgplayer_cancel_enable", false);
                    }
                } catch (Exception e) {
                    // ignore
                }

                if (cancelEnabled) {
                    Resources resources = this.getResources();
                    // getIdentifier returns 0 when the app defines no such string. Each string is
                    // looked up separately, so the app can override any one of them; a missing or
                    // blank value falls back to a built-in default.
                    int idText = resources.getIdentifier("adgplayer_alert_text", "string", packageName);
                    int idOk = resources.getIdentifier("adgplayer_alert_ok", "string", packageName);
                    int idCancel = resources.getIdentifier("adgplayer_alert_cancel", "string", packageName);

                    if (idText != 0) {
                        try {
                            alertText = resources.getString(idText);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (idOk != 0) {
                        try {
                            alertOkText = resources.getString(idOk);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (idCancel != 0) {
                        try {
                            alertCancelText = resources.getString(idCancel);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (TextUtils.isBlank(alertText)) {
                        alertText = "再生を中止するとインセンティブが受け取れません。よろしいですか？";
                    }

                    if (TextUtils.isBlank(alertOkText)) {
                        alertOkText = "OK";
                    }

                    if (TextUtils.isBlank(alertCancelText)) {
                        alertCancelText = "Cancel";
                    }
                }

                setupLayout();
            }
        }
    }

    @Override
    protected void onDestroy() {
        cleanup();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        pausePlayback();

        abandonAudioFocus();

        // スクリーンオフを許可する
        allowScreenOff();
    }

    @Override
    protected void onResume() {
        requestAudioFocus();

        super.onResume();

        if (!AdBroadcastReceiver.sendBroadcast(this, broadcastId, "jp.obnotia.adgplayer.action.resume")) {
            AdgLog.error(ADGPlayerError.UNSPECIFIED.toString());

        } else {
            resumed = true;

            // With the screen off, resuming is left to the unlock broadcast, so the video does not
            // start behind the lock screen.
            if (!screenOff) {
                resumePlayback();
            }
        }
    }
}
