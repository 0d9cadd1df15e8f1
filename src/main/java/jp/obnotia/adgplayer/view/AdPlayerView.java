/*
 * Plays one video ad inside a black full-size frame and connects VideoView callbacks and
 * control-panel clicks to an AdTracker and an optional VastPlayerListener. When a listener is set,
 * prepare, start, replay and pause decisions go to it; without one the view starts, replays,
 * pauses and shows its end card by itself. Progress callbacks advance the tracker's phase from
 * impression and start through the quartiles. The resume position lives in the tracker: pause and
 * completion store it, while prepare and start seek back to it. On completion a frame capture is
 * cached on disk and used as the end card image.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.cache.AdData;
import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.DiskCache;
import jp.obnotia.adgplayer.cache.RequestConfig;
import jp.obnotia.adgplayer.cache.TextUtils;
import jp.obnotia.adgplayer.cache.ViewUtils;
import jp.obnotia.adgplayer.vast.AdTracker;
import jp.obnotia.adgplayer.vast.TrackingPhase;

/**
 * Hosts one VideoView plus an optional ControlPanelView; tracker and requestConfig come from
 * setAdConfiguration and must be set before playback callbacks arrive, since most methods
 * dereference them without a null check.
 */
public class AdPlayerView extends FrameLayout
        implements VideoView.VideoViewListener,
        ControlPanelView.ControlListener {

    /**
     * When an instance is set, it replaces the view's own handling of the prepared auto-start, the
     * start, replay and pause clicks, and the end card on completion.
     */
    public interface VastPlayerListener {
        void onPrepared();

        void onCompleted(boolean isFirstCompletion);

        void onReplayStart();

        void onPlayUpdate();

        void onCtlStart();

        void onCtlReplay();

        void onCtlPause();

        void onCtlClickEvent(String eventName);

        void onError(ADGPlayerError adgPlayerError);
    }

    /**
     * Decides whether start re-shows the end card instead of resuming, and whether pause stores
     * the duration or the current position.
     */
    private boolean endCardShown = false;

    private AdData adConfig;
    private RequestConfig requestConfig;
    private AdTracker tracker;

    private VideoView videoView;
    private ControlPanelView controller;
    private VastPlayerListener listener;

    public AdPlayerView(@NonNull Context context) {
        super(context);

        initView(context);
    }

    private void initView(@NonNull Context context) {

        setBackgroundColor(Color.BLACK);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setMotionEventSplittingEnabled(false);
        // Children never take focus, so key focus stays on this frame.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        LayoutParams p = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.gravity = Gravity.CENTER;

        videoView = new VideoView(context);
        videoView.setVideoViewListener(this);

        this.addView(videoView, p);
    }

    /**
     * Drops the video view, controller and listener and detaches this view; playback methods that
     * use videoView must not be called afterwards.
     */
    public void release() {

        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (controller != null) {
            controller.reset();
            controller = null;
        }

        listener = null;

        ViewUtils.removeFromParent(this);
    }

    @Override
    public void onProgress(int pos, int total) {

        float ratio = (float) pos / total;

        // 再生位置を再生管理に通知
        tracker.setPosition(pos);

        // タイマー表示
        if (total > 0) {
            // Whole seconds left, truncated: total 30000 and pos 12500 give 17500 / 1000 = 17.
            int remain = (total - pos) / 1000;
            if (controller != null) {
                controller.setCountDownText(remain);
            }
        }

        TrackingPhase phase = tracker.getPhase();
        // Phases are compared by enum order, and the else-if chain advances at most one phase per
        // callback. With total 20000, pos 5200 gives ratio 0.26, so a tracker in START fires the
        // first quartile; a tracker still before START fires impression and start instead.
        if (phase.compareTo(TrackingPhase.START) < 0 && pos > 1000) { // 1秒以上再生したら再生開始を記録
            tracker.fireImpression();
            tracker.onStart();
        } else if (phase == TrackingPhase.START && ratio > 0.25) {
            tracker.onFirstQuartile();
        } else if (phase == TrackingPhase.FIRST_QUARTILE && ratio > 0.50) {
            tracker.onMidpoint();
        } else if (phase == TrackingPhase.MIDPOINT && ratio > 0.75) {
            tracker.onThirdQuartile();
        }
    }

    @Override
    public void onLinkClick(String url) {
        if (listener != null) {
            listener.onCtlClickEvent(url);
        }
    }

    @Override
    public void onVideoError(ADGPlayerError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * エンドカード表示
     */
    public void showEndCard() {
        // The stored capture becomes visible over the video and the video is rewound to its first
        // frame.
        endCardShown = true;
        if (controller != null) {
            controller.showEndCard();
        }
        if (videoView != null) {
            videoView.setSeekEndCaptureVisibility(VISIBLE);
            videoView.seekTo(0);
        }
    }

    public void hideEndCard() {
        endCardShown = false;
        if (controller != null) {
            controller.hideEndCard();
        }
        if (videoView != null) {
            videoView.setSeekEndCaptureVisibility(INVISIBLE);
        }
    }

    /**
     * 再生開始/再開
     */
    public void start() {
        // While the end card is up, start only refreshes it and never resumes playback; otherwise
        // it resumes from the tracker's stored position.
        if (endCardShown) {
            showEndCard();
            videoView.seekTo(0);
        } else {
            hideEndCard();
            // The resume position is cast to int milliseconds for seekTo.
            int pos = (int) tracker.getPosition();
            videoView.seekTo(pos);
            videoView.start();
        }
    }

    /**
     * 再生リプレイ
     */
    public void replay() {
        videoView.replay();
    }

    /**
     * 再生一時停止
     */
    public void pause() {
        // The pause event is tracked only when the video was really playing, but the position is
        // always stored. At the end card the full duration is stored, so a later prepare seeks to
        // the end.
        if (videoView.isPlaying()) {
            videoView.pause();
            tracker.onPause();
        }

        if (endCardShown) {
            tracker.setPosition(videoView.getDuration());
        } else {
            tracker.setPosition(videoView.getCurrentPosition());
        }
    }

    public void unmute() {

        videoView.unmute();

        if (controller != null) {
            controller.showMuteButton();
        }

        // Only an actual change fires onUnmute, so repeated unmute calls record one event.
        if (!requestConfig.isSoundEnabled()) {
            requestConfig.setSoundEnabled(true);
            tracker.onUnmute();
        }
    }

    public void mute() {

        videoView.mute();

        if (controller != null) {
            controller.showUnmuteButton();
        }

        // Only an actual change fires onMute, so repeated mute calls record one event.
        if (requestConfig.isSoundEnabled()) {
            requestConfig.setSoundEnabled(false);
            tracker.onMute();
        }
    }

    @Override
    public void onVideoPrepared() {

        // Re-applies the stored sound state to the new player. The tracked mute and unmute events
        // do not fire here, because the config already matches the requested state.
        if (requestConfig.isSoundEnabled()) {
            unmute();
        } else {
            mute();
        }

        // A re-prepared video resumes where pause or completion left it.
        int pos = (int) tracker.getPosition();
        videoView.seekTo(pos);

        // A listener decides when to start; without one playback begins at once.
        if (listener != null) {
            listener.onPrepared();
        } else {
            start();
        }
    }

    @Override
    public void onVideoCompleted() {

        // エンドカードキャプチャ保存
        String origin = tracker.getTag();
        // The capture is cached under the play URL's cache path plus ".jpg", in the tracker tag's
        // namespace, so each ad video is captured once.
        String path = DiskCache.getPath(tracker.getPlayUrl(), origin) + ".jpg";
        if (!DiskCache.contains(path, origin)) {
            // キャッシュがない場合だけキャプチャを実行
            Bitmap bmp = videoView.getCapture();
            if (!DiskCache.putBitmap(path, origin, bmp)) {
                AdgLog.error(ADGPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }
        // The video view gets the cached capture's location even when this call did not write it.
        videoView.setSeekEndCaptureURL(DiskCache.getPath(path, origin));

        // Without a listener (the inline view) the end card is shown here.
        if (listener == null) {
            showEndCard();
        }

        // フェイズをセットして完了記録
        if (tracker.isPhaseBefore(TrackingPhase.COMPLETE)) {
            tracker.onComplete();
            if (listener != null) {
                listener.onCompleted(true); // 完了再生
            }
        } else if (listener != null) {
            listener.onCompleted(false); // 通常再生
        }

        // Stored after the callbacks so a later pause or prepare sees the end position. A
        // callback that closed the ad (auto-install) has released the video by then.
        if (videoView != null) {
            tracker.setPosition(videoView.getDuration());
        }
    }

    @Override
    public void onVideoReplay() {

        // フェイズを記録
        tracker.onRewind();

        if (listener != null) {
            listener.onReplayStart();
        } else {
            hideEndCard();
        }
    }

    @Override
    public void onVideoUpdate() {

        if (listener != null) {
            listener.onPlayUpdate();
        }
    }

    @Override
    public void onStartClick() {
        if (listener != null) {
            listener.onCtlStart();
        } else {
            start();
        }
    }

    @Override
    public void onReplayClick() {
        if (listener != null) {
            listener.onCtlReplay();
        } else {
            replay();
        }
    }

    @Override
    public void onPauseClick() {
        if (listener != null) {
            listener.onCtlPause();
        } else {
            pause();
        }
    }

    @Override
    public void onUnmuteClick() {
        unmute();
    }

    @Override
    public void onMuteClick() {
        mute();
    }

    /**
     * Link text reaches the controller only if one is already attached, so call
     * setVideoViewController first when the ad has link text.
     */
    public void setAdConfiguration(AdData adData) {

        adConfig = adData;

        // A null configuration clears tracker and requestConfig, so playback calls afterwards
        // throw; the error goes to the listener only if one is already set.
        if (adConfig == null) {

            tracker = null;
            requestConfig = null;

            AdgLog.error("set ad configuration is null.");
            onVideoError(ADGPlayerError.UNSPECIFIED);
        } else {
            // Tracker and request config both come from the ad data. The video URL is set right
            // away, so the video view receives its source here.
            tracker = adConfig.getAd();
            requestConfig = adConfig.getConfig();

            videoView.setVideoURL(tracker.getResolvedUrl());
            if (controller != null && !TextUtils.isBlank(tracker.getLinkText())) {
                controller.setLinkText(tracker.getLinkText());
            }
        }
    }

    public void setAudioStreamType(int type) {
        videoView.setAudioStreamType(type);
    }

    public void setVastPlayerListener(VastPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any previous controller by clearing its back-reference and removing it from the
     * view tree. pannel must be non-null, and it gets no link text if the configuration was set
     * earlier.
     */
    public void setVideoViewController(ControlPanelView pannel) {

        if (controller != null) {
            controller.setVideoViewControl(null);
            ViewUtils.removeFromParent(controller);
            controller = null;
        }

        controller = pannel;
        controller.setVideoViewControl(this);

        LayoutParams p = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added after the video view, so it draws above it and receives touches first.
        this.addView(controller, p);
    }
}
