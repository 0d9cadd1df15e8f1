package jp.obnotia.adgplayer;

/**
 * Errors reported through {@link ADGPlayerListener#onFail}. Enums are Serializable, so an error
 * also travels as a broadcast extra.
 */
public enum ADGPlayerError {
    /**
     * Manifestの設定不備。
     */
    SETTING_ERROR,
    UNKNOWN,
    NEED_CONNECTION,
    /**
     * VideoView reports any media failure as UNSPECIFIED, and an activity started without an ad
     * fails with it too.
     */
    UNSPECIFIED,
    CACHE_SERVICE_ERROR,
    SERVER_ERROR,
    HTTP_REQUEST_TIMEOUT,
    FILE_NOT_FOUND,
    EXCEED_FILE_SIZE,
    NETWORK_ERROR,
    NO_AD,
    PARSE_ERROR
}
