/*
 * Plays an ad inline inside the host's layout instead of in a separate activity. The constructor
 * takes the tracker and options from the given AdData and builds the player immediately.
 * setupPlayer fills this frame with an AdPlayerView driven by a VideoControlOverlay. destroy
 * releases that player view.
 */
package jp.obnotia.adgplayer;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import jp.obnotia.adgplayer.cache.AdData;
import jp.obnotia.adgplayer.cache.RequestConfig;
import jp.obnotia.adgplayer.vast.AdTracker;
import jp.obnotia.adgplayer.view.AdPlayerView;
import jp.obnotia.adgplayer.view.VideoControlOverlay;

public class ADGPlayerTinyView extends FrameLayout {

    private AdData adConfiguration;
    private AdTracker adPlayback;
    private RequestConfig adOptions;
    private AdPlayerView videoView;
    private VideoControlOverlay videoController;

    private long broadcastId;

    /**
     * The configuration must be non-null, because getAd and getConfig are called on it at once.
     */
    public ADGPlayerTinyView(@NonNull Context context,
                             @NonNull AdData configuration,
                             long broadcastId) {
        super(context);

        this.adConfiguration = configuration;
        this.adPlayback = adConfiguration.getAd();
        this.adOptions = adConfiguration.getConfig();

        this.broadcastId = broadcastId;

        setupPlayer();
    }

    private void setupPlayer() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        videoController = new VideoControlOverlay(this.getContext());

        videoView = new AdPlayerView(this.getContext());
        videoView.setVideoViewController(videoController);
        // Uses the ring stream, unlike the full-screen activity's music stream, so the volume
        // follows the ringer setting.
        videoView.setAudioStreamType(AudioManager.STREAM_RING);

        this.addView(videoView, params);
        videoView.setAdConfiguration(adConfiguration);
    }

    /**
     * Releases the player only once, since later calls find it null; the frame itself stays
     * attached to its parent.
     */
    public void destroy() {
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }
}
