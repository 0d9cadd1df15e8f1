/*
 * Answers whether the device has an active, connected network via ConnectivityManager; no manager
 * or no active network gives false.
 */
package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Needs the ACCESS_NETWORK_STATE permission.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so the manager is checked first.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
