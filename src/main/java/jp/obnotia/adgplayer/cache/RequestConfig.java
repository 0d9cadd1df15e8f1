/*
 * Serializable holder for request settings set through setters; soundEnabled is the only field
 * this class gives a getter.
 */
package jp.obnotia.adgplayer.cache;

import java.io.Serializable;
import java.net.URL;

/**
 * Holds request settings; -1 marks skipOffset and refreshTime as not set.
 */
public class RequestConfig implements Serializable {
    /**
     * Sound stays off unless setSoundEnabled(true) is called.
     */
    private boolean soundEnabled = false;
    private int skipOffset = -1;
    private URL errorUrl = null;
    private int refreshTime = -1;

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setErrorUrl(URL errorUrl) {
        this.errorUrl = errorUrl;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }
}
