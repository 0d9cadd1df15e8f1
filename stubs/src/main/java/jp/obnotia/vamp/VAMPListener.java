/*
 * Stand-in for the VAMP SDK's listener (see VAMP): the callbacks the bridge implements.
 */
package jp.obnotia.vamp;

public interface VAMPListener {
    void onReceive(String zoneId, String adNetworkKey);

    void onFail(String zoneId, VAMPError error);

    void onExpired(String zoneId);

    void onComplete(String zoneId, String adNetworkKey);

    void onClose(String zoneId, String adNetworkKey);
}
