/*
 * Stores the attributes of one media file: MIME type, delivery, a URI string and a URL, pixel
 * width and height, and bitrate. AdTracker keeps a list of these objects in its mediaFiles
 * collection. The class is Serializable so that the list can travel inside a serialized AdTracker.
 */
package jp.obnotia.adgplayer.vast;

import java.io.Serializable;
import java.net.URL;

/**
 * Plain holder for one media file entry; every field defaults to null or zero until its setter
 * runs.
 */
public class MediaFile implements Serializable {

    private String mimeType;
    private String delivery;
    /**
     * Kept separate from url; setting one of them does not derive or change the other.
     */
    private String uri;
    private URL url;
    private int width;
    private int height;
    private int bitrate;

    public String getUri() {
        return uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getHeight() {
        return height;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public URL getUrl() {
        return url;
    }
}
