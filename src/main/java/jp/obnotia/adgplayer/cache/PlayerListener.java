/*
 * Callback interface with one method per player event; onFail carries an ADGPlayerError and
 * onClose a flag for whether playback completed.
 */
package jp.obnotia.adgplayer.cache;

import jp.obnotia.adgplayer.ADGPlayerError;

public interface PlayerListener {

    void onReceive();
    void onDownloadStart(String info);
    void onPlay();
    void onComplete();
    void onFail(ADGPlayerError error);
    void onClose(boolean isCompleted);
}
