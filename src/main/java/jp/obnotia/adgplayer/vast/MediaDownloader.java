/*
 * Downloads one media file on a background thread and stores its stream in the disk cache under
 * the URL and an area string. doInBackground runs downloadMedia, which records an ADGPlayerError
 * in the error field on any failure. onPostExecute, or onCancelled, then passes the boolean
 * outcome to onDownloadResult, which calls the callback. Only the first string given to execute is
 * used.
 */
package jp.obnotia.adgplayer.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.obnotia.adgplayer.ADGPlayerError;
import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.DiskCache;

public class MediaDownloader extends AsyncTask {

    private final Callback callback;
    private final String area;
    private ADGPlayerError error;

    public MediaDownloader(String area, Callback callback) {
        this.area = area;
        this.callback = callback;
    }

    /**
     * Status 200 and 304 count as success and 403 maps to FILE_NOT_FOUND. Every other code maps to
     * SERVER_ERROR, so a 404 becomes SERVER_ERROR.
     */
    private ADGPlayerError errorForResponseCode(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                return null;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return ADGPlayerError.FILE_NOT_FOUND;
            default:
                return ADGPlayerError.SERVER_ERROR;
        }
    }

    /**
     * Checks, in order, the status, the content, the declared size and the cache write, and
     * returns false at the first one that fails. An array whose first element is null or empty
     * gives UNSPECIFIED without connecting.
     */
    protected Boolean downloadMedia(String... urls) {
        if (urls != null && urls[0] != null && urls[0].length() > 0) {
            final String mediaUrl = urls[0];
            boolean result = false;
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            // Megabytes. The limit below works out to 25 * 1024 * 1024 = 26,214,400 bytes.
            final int maxDownloadSize = 25;
            try {
                connection = (HttpURLConnection) new URL(mediaUrl).openConnection();
                connection.setRequestMethod("GET");
                // Connecting may take 5 seconds. Reading may take 5 * 60 * 1000 = 300,000 ms, so
                // that a large file has time to finish.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5 * 60 * 1000);
                connection.connect();
                final int responseCode = connection.getResponseCode();

                AdgLog.debug("HTTP response code:" + responseCode);

                error = errorForResponseCode(responseCode);
                if (error != null) {
                    AdgLog.error("Failed response.");
                    return result;
                }

                if (connection.getContent() == null) {
                    error = ADGPlayerError.FILE_NOT_FOUND;
                    AdgLog.error("Obtained null response from video url.");
                    AdgLog.trace("Obtained null response from video url: " + mediaUrl);
                    return result;
                }

                // getContentLength returns -1 when the server sends no length, so a download of
                // unknown size passes this check.
                if (connection.getContentLength() > maxDownloadSize * 1024 * 1024) {
                    error = ADGPlayerError.EXCEED_FILE_SIZE;
                    AdgLog.error("Video exceeded max download size");
                    return result;
                }

                inputStream = connection.getInputStream();

                // The cache entry is keyed by the downloaded URL together with the area given to
                // the constructor.
                if (DiskCache.putStream(mediaUrl, area, inputStream)) {
                    result = true;
                } else {
                    error = ADGPlayerError.CACHE_SERVICE_ERROR;
                }

            } catch (SocketTimeoutException e) {
                AdgLog.error(ADGPlayerError.HTTP_REQUEST_TIMEOUT.toString(), e);
                error = ADGPlayerError.HTTP_REQUEST_TIMEOUT;
            } catch (Exception e) {
                AdgLog.debug("Failed to download media: " + e.getMessage());
                error = ADGPlayerError.NETWORK_ERROR;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), e);
                    }
                }
                // Also frees the connection on the early returns above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;

        } else {
            error = ADGPlayerError.UNSPECIFIED;
            return false;
        }
    }

    /**
     * Runs on the main thread through onPostExecute or onCancelled. With a null callback the
     * result is dropped. On failure it logs and forwards the error field that downloadMedia set.
     */
    protected void onDownloadResult(Boolean result) {
        if (callback != null) {
            if (result) {
                callback.onSuccess();
            } else {
                AdgLog.error(error.toString());
                callback.onError(error);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] strings) {
        return downloadMedia((String[]) strings);
    }

    @Override
    protected void onCancelled() {
        error = ADGPlayerError.UNSPECIFIED;
        onDownloadResult(false);
    }

    @Override
    protected void onPostExecute(Object o) {
        onDownloadResult((Boolean) o);
    }

    public interface Callback {

        public void onSuccess();

        public void onError(ADGPlayerError error);
    }
}
