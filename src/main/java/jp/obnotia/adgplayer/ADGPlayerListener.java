package jp.obnotia.adgplayer;

/**
 * Callbacks from ADGPlayer, delivered on the thread that created the player.
 */
public interface ADGPlayerListener {
    /**
     * 広告のクローズ時に動画の再生状況に関わらず発火される
     * @param isCompleted 動画が最後まで再生されていたかどうか
     */
    public void onClose(boolean isCompleted);

    /**
     * すべての広告オブジェクトのロードが終了後に発火される
     */
    public void onReceive();

    /**
     * 動画を最後まで再生後に発火されるイベント
     */
    public void onComplete();

    /**
     * 動画の再生が開始した段階で発火される
     */
    public void onPlay();

    /**
     * エラーが発生した場合に発火される。
     * エラーは {@link ADGPlayerError} にて定義されている。
     */
    public void onFail(ADGPlayerError error);
}
