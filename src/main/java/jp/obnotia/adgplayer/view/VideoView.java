/*
 * Wraps one MediaPlayer at a time and hides its preparation. setVideoURL releases any old player
 * and prepares a new one asynchronously. Calls to start(), seekTo() and the volume methods made
 * before onPrepared are stored and applied there. While playing, a Runnable on the main looper
 * reports progress every TICK_MILLIS until playback stops. The surface callbacks attach and detach
 * the SurfaceHolder as it appears and goes, so a player created before its surface gets a display
 * later. Open and playback errors both release the player and reach the listener as UNSPECIFIED.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.cache.AdgLog;

/**
 * The surface AdPlayerView plays through: a MediaPlayer draws into a SurfaceView, and an image
 * over it shows the end card's still frame. unmute() and mute() turn the sound on and off;
 * playback goes on either way.
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Owner's callbacks: onProgress and onVideoUpdate come as a pair on each tick, and
     * onVideoReplay follows each replay() request.
     */
    public interface VideoViewListener {
        void onVideoPrepared();

        void onVideoCompleted();

        void onVideoReplay();

        void onVideoUpdate();

        void onProgress(int pos, int total);

        void onVideoError(ADGPlayerError error);
    }

    // Period of the progress callbacks while playing.
    private static final int TICK_MILLIS = 100;

    /**
     * Carries the tick and the deferred error report; release() clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final ImageView captureView;

    private VideoViewListener listener;
    private MediaPlayer player;
    private String videoUrl;
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Kept so a mute() issued before preparation is applied in onPrepared.
     */
    private float volume = 1f;
    private boolean prepared;
    // start() and seekTo() before the media is prepared take effect once it is.
    private boolean startPending;
    /**
     * -1 means no seek is waiting; a value of 0 or more is applied once in onPrepared, then reset.
     */
    private int pendingSeek = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick only reschedules itself while playing, so the loop ends on its own once
            // playback stops, even when nothing removes it.
            if (isPlaying() && listener != null) {
                listener.onProgress(player.getCurrentPosition(), player.getDuration());
                listener.onVideoUpdate();
            }
            if (isPlaying()) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public VideoView(@NonNull Context context) {
        super(context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, params);

        captureView = new ImageView(context);
        captureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        captureView.setVisibility(INVISIBLE);
        addView(captureView, params);
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setAudioStreamType(int type) {
        audioStreamType = type;
    }

    /**
     * Starts preparing the media at the path or URL; onVideoPrepared follows, or onVideoError.
     */
    @SuppressWarnings("deprecation")
    public void setVideoURL(String url) {
        releasePlayer();
        videoUrl = url;
        player = new MediaPlayer();
        player.setAudioStreamType(audioStreamType);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            // Without a valid surface yet, the display is attached later by surfaceCreated.
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                player.setDisplay(surfaceView.getHolder());
            }
            player.prepareAsync();
        } catch (Exception e) {
            AdgLog.error("Unable to open the video.", e);
            // Reported after the caller's setup has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError();
                }
            });
        }
    }

    public void start() {
        if (!prepared) {
            startPending = true;
            return;
        }
        startPending = false;
        player.start();
        // Removing before posting keeps a single tick loop when start() is called again while
        // playing.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        // Clearing the flag lets a pause before preparation cancel a deferred start.
        startPending = false;
        if (isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(tick);
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public boolean isPlaying() {
        // Before preparation, and after releasePlayer, prepared is false, so this and the getters
        // below never touch a missing or unprepared player and return false or 0.
        return prepared && player.isPlaying();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Plays again from the start.
     */
    public void replay() {
        // Before preparation both steps are stored, so the replay still begins at 0 once the media
        // is ready.
        seekTo(0);
        start();
        if (listener != null) {
            listener.onVideoReplay();
        }
    }

    /**
     * Sound on.
     */
    public void unmute() {
        setVolume(1f);
    }

    /**
     * Sound off.
     */
    public void mute() {
        setVolume(0f);
    }

    private void setVolume(float value) {
        volume = value;
        if (prepared) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * The frame at the current position, or null when there is none.
     */
    public Bitmap getCapture() {
        if (videoUrl == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUrl);
            // getFrameAtTime takes microseconds: a position of 1500 ms asks for the frame at
            // 1500000.
            return retriever.getFrameAtTime(getCurrentPosition() * 1000L);
        } catch (RuntimeException e) {
            AdgLog.warn("Unable to capture the video.", e);
            return null;
        } finally {
            try {
                // The retriever is released on every path, including after a null return.
                retriever.release();
            } catch (IOException e) {
                AdgLog.warn(e.getMessage());
            }
        }
    }

    /**
     * Shows the image file at the path over the video, when visible.
     */
    public void setSeekEndCaptureURL(String path) {
        captureView.setImageBitmap(path != null ? BitmapFactory.decodeFile(path) : null);
    }

    public void setSeekEndCaptureVisibility(int visibility) {
        captureView.setVisibility(visibility);
    }

    public void release() {
        // Drops the tick and any pending error report, so nothing reaches the listener after
        // release.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        listener = null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        // Resetting these keeps a new URL from inheriting an old prepared state, deferred start or
        // pending seek.
        prepared = false;
        startPending = false;
        pendingSeek = -1;
    }

    private void reportError() {
        releasePlayer();
        if (listener != null) {
            listener.onVideoError(ADGPlayerError.UNSPECIFIED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first so start() and setVolume act on the player from here on.
        prepared = true;
        player.setVolume(volume, volume);
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        // The flag is read before onVideoPrepared because the listener may start or replace the
        // player itself. The check below, on prepared and isPlaying, then skips a second start and
        // skips a player that was released meanwhile.
        boolean startNow = startPending;
        if (listener != null) {
            listener.onVideoPrepared();
        }
        if (startNow && prepared && !player.isPlaying()) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(tick);
        if (listener != null) {
            listener.onVideoCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AdgLog.error("Video error " + what + "/" + extra);
        reportError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Only the display is detached when the surface goes away; the player and its position
            // remain, and surfaceCreated reattaches a new holder.
            player.setDisplay(null);
        }
    }
}
