/*
 * Serializable holder tying an ad tracker to its request config and a label; all three are fixed
 * in the constructor and only read afterwards. Serializing it also requires AdTracker and
 * RequestConfig to be serializable.
 */
package jp.obnotia.adgplayer.cache;

import java.io.Serializable;

import jp.obnotia.adgplayer.vast.AdTracker;

public class AdData implements Serializable {
    private final AdTracker ad;
    private final RequestConfig config;
    private final String label;

    public AdData(AdTracker ad, RequestConfig config, String label) {
        this.ad = ad;
        this.config = config;
        this.label = label;
    }

    public AdTracker getAd() {
        return ad;
    }

    public RequestConfig getConfig() {
        return config;
    }

    public String getLabel() {
        return label;
    }
}
