/*
 * Replaces placeholder macros in a URL with the package name, the percent-encoded app label, the
 * advertising ID, the current time in milliseconds and a random token. Each macro is accepted in a
 * bracketed and a dollar-brace spelling, and every occurrence is swapped by plain text replacement
 * before the string is parsed back into a URL.
 */
package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import jp.obnotia.adgplayer.ADGPlayerError;

/**
 * This class has static helper methods that replace macros in URLs with
 * appropriate values.
 */
public class UrlMacroExpander
{
    /**
     * Generates a random token.
     *
     * @return A random String.
     */
    private static String generateRandomToken()
    {
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give a token of at most 26 characters, and each call
        // makes a new value.
        return new BigInteger(130, random).toString(32);
    }


    /**
     * Expands the macros.
     */
    public static URL expandMacros(Context context, URL url) throws MalformedURLException
    {
        if (context != null)
        {
            String appId = context.getPackageName();
            ApplicationInfo appInfo = null;
            PackageManager pm = context.getPackageManager();
            String appName = "";

            try
            {
                PackageInfo packageInfo = pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
                appInfo = packageInfo.applicationInfo;
                // The label is percent-encoded, as it may hold spaces, '&', '#' or non-ASCII text.
                appName = Uri.encode(String.valueOf(pm.getApplicationLabel(appInfo)));
            }
            catch (PackageManager.NameNotFoundException nnfe)
            {
                // If the lookup fails, the app name stays empty and expansion still goes on.
                AdgLog.error(ADGPlayerError.UNSPECIFIED.toString(), nnfe);
            }

            String userId = "";
            // When ad tracking is limited, the user ID stays empty, so its macros expand to
            // nothing.
            if (!AdvertisingIdHelper.isLimitAdTrackingEnabled())
            {
                userId = AdvertisingIdHelper.getAdvertisingId();
            }

            String urlString = url.toString();
            urlString = urlString.replace("[user_id]", userId);
            urlString = urlString.replace("[app_name]", appName);
            urlString = urlString.replace("[app_id]", appId);
            urlString = urlString.replace("[CACHEBUSTING]", String.valueOf(System
                    .currentTimeMillis()));
            urlString = urlString.replace("[RANDOM]", generateRandomToken());
            // The two spellings are filled separately, so their time and random values can differ.
            urlString = urlString.replace("${user_id}", userId);
            urlString = urlString.replace("${app_name}", appName);
            urlString = urlString.replace("${app_id}", appId);
            urlString = urlString.replace("${CACHEBUSTING}", String.valueOf(System
                    .currentTimeMillis()));
            urlString = urlString.replace("${RANDOM}", generateRandomToken());

            // The rebuilt string is parsed again, which can throw MalformedURLException.
            return new URL(urlString);
        }
        else
        {
            // Without a context nothing is expanded and the same URL object is returned.
            return url;
        }
    }
}
