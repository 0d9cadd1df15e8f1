package jp.obnotia.adgplayer.cache;

import java.io.Serializable;
import java.net.URL;

/**
 * Holds request settings; -1 marks skipOffset and duration as not set.
 */
public class RequestConfig implements Serializable {
    private boolean enabled = false;
    private int skipOffset = -1;
    private URL url = null;
    private int duration = -1;

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
