/*
 * Decides whether an ad URL opens through an activity intent or a WebView, and opens it.
 * normalizeUrl rewrites store web pages into app schemes, and createOpenInfo describes an openable
 * URL as a map with type, url and two button labels. toWebUrl maps app schemes back to web pages
 * for a fallback. resolveUrl never returns null and defaults to INTENT with the raw URL; openUrl
 * launches through tryOpen.
 */
package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

public class UrlHandler {

    /**
     * Only the first matching rule applies. A Play Store details page becomes a market details URI
     * with the same encoded query. A sticker or theme product page becomes the line scheme's shop
     * form, using the text after the product prefix up to the next slash, e.g. 123 from a path
     * ending 123/en. Empty and other URLs come back unchanged.
     */
    private static String normalizeUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            int marketPos = url.indexOf("//play.google.com/store/apps/details?");
            if (marketPos != -1) {
                url = "market://details?"
                        + Uri.parse(url).getEncodedQuery();
            } else {
                String stickerPrefix = "//store.line.me/stickershop/product/";
                int linePos = url.indexOf(stickerPrefix);
                if (linePos != -1) {
                    String productId = url.substring(
                            linePos + stickerPrefix.length()).
                            split("/", 2)[0];
                    url = "line://shop/detail/" + productId;
                } else {
                    String themePrefix = "//store.line.me/themeshop/product/";
                    linePos = url.indexOf(themePrefix);
                    if (linePos != -1) {
                        String productId = url.substring(
                                linePos + themePrefix.length()).
                                split("/", 2)[0];
                        url = "line://shop/theme/detail?id=" + productId;
                    }
                }
            }
        }
        return url;
    }

    public static HashMap<String, String> resolveUrl(Context context, String url) {
        HashMap<String, String> result = null;
        if (!TextUtils.isEmpty(url)) {
            String normalizedUrl = normalizeUrl(url);
            // The app form is tried first; the web form is tried only when the app form cannot be
            // resolved and differs from it.
            result = createOpenInfo(context, normalizedUrl);
            if (result == null) {
                // toWebUrl gets the original URL: a Play page falls back to itself and maps to
                // WEBVIEW, while a market URI with no store app becomes the Play page.
                String webUrl = toWebUrl(url);
                if (!webUrl.equals(normalizedUrl)) {
                    result = createOpenInfo(context, webUrl);
                }
            }
        }
        // Reached for an empty URL or when no form is openable, giving INTENT with the raw URL and
        // empty labels.
        if (result == null) {
            result = new HashMap<String, String>();
            result.put("type", OpenType.INTENT.name());
            result.put("url", url);
            result.put("button_wait", "");
            result.put("button_auto", "");
        }
        return result;
    }

    public static OpenType getOpenType(HashMap<String, String> urlOpenInfo) {
        String openTypeStr = urlOpenInfo.get("type");
        // A missing or unknown type name falls back to INTENT.
        if (null != openTypeStr) {
            OpenType openTypes[] = OpenType.values();
            for (int k = 0; k < openTypes.length; k++) {
                if (openTypes[k].name().equals(openTypeStr)) {
                    return openTypes[k];
                }
            }
        }
        return OpenType.INTENT;
    }

    /**
     * Reads the fragment of an intent URI as ;-separated key=value pairs, skipping pairs without
     * =, and keeps scheme, category, action (default ACTION_VIEW) and package. Only the line
     * scheme builds a target, from the scheme-specific part, and any other scheme returns false.
     * If no activity handles the target, a market details URI for the package is tried. Any
     * exception, such as a missing fragment, gives false.
     */
    private static boolean handleIntentUri(Context context, Uri uri, boolean needOpen) {
        try {
            String scheme = "";
            String url = "";
            String action = Intent.ACTION_VIEW;
            String packageName = "";
            String category = "";
            String fragment = uri.getEncodedFragment();
            String[] split = fragment.split(";");
            for (int i = 0; i < split.length; i++) {
                String[] value = split[i].split("=");
                if (value.length < 2) {
                    continue;
                }
                switch (value[0]) {
                    case "scheme":
                        scheme = value[1];
                        break;
                    case "category":
                        category = value[1];
                        break;
                    case "action":
                        action = value[1];
                        break;
                    case "package":
                        packageName = value[1];
                        break;
                    default:
                        break;
                }
            }
            switch (scheme) {
                case "line":
                    url = scheme + ":" + uri.getEncodedSchemeSpecificPart();
                    break;
            }
            if (null != url && url.length() > 0) {
                Uri targetUri = Uri.parse(url);
                Intent intent = new Intent(action, targetUri);
                if (null != category && category.length() > 0) {
                    intent.addCategory(category);
                }
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    if (needOpen) {
                        context.startActivity(intent);
                    }
                    return true;
                } else if (null != packageName && packageName.length() > 0) {
                    Uri marketUri = Uri.parse("market://details?id=" + packageName);
                    Intent marketIntent = new Intent(action, marketUri);
                    if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                        if (needOpen) {
                            context.startActivity(marketIntent);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * For an auto click, a URL whose app form would still open in a WebView is not opened, and
     * false is returned.
     */
    public static boolean openUrl(Context context, String url, boolean isAutoClick) {
        // An empty URL returns false; otherwise the result is whether tryOpen found an activity
        // for the normalized URL.
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            String normalizedUrl = UrlHandler.normalizeUrl(url);
            if (isAutoClick) {
                HashMap<String, String> urlOpenInfo = createOpenInfo(context, normalizedUrl);
                if (null != urlOpenInfo) {
                    OpenType openType = getOpenType(urlOpenInfo);
                    // A null info, for example for an intent URI, does not stop an auto click;
                    // only WEBVIEW does.
                    if (openType == OpenType.WEBVIEW) {
                        return false;
                    }
                }
            }

            result = tryOpen(context, normalizedUrl, true);
        }
        return result;
    }

    /**
     * Reverses normalizeUrl. A market details URI becomes the Play page with the same query, the
     * shop detail form becomes a sticker page keeping everything after its prefix, and the theme
     * form uses its id query parameter. Anything else is returned as is.
     */
    private static String toWebUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            int marketPos = url.indexOf("market://details?");
            if (marketPos != -1) {
                url = "https://play.google.com/store/apps/details?"
                        + url.substring(marketPos + "market://details?".length());
            } else {
                int linePos = url.indexOf("line://shop/detail/");
                if (linePos != -1) {
                    String productId = url.substring(
                            linePos + "line://shop/detail/".length());
                    url = "https://store.line.me/stickershop/product/" + productId;
                } else {
                    linePos = url.indexOf("line://shop/theme/detail?");
                    if (linePos != -1) {
                        String productId = Uri.parse(url).
                                getQueryParameter("id");
                        url = "https://store.line.me/themeshop/product/" + productId;
                    }
                }
            }
        }
        return url;
    }

    public static String getUrl(HashMap<String, String> urlOpenInfo) {
        String result = urlOpenInfo.get("url");
        return result != null ? result : "";
    }

    /**
     * android-app, market and line URLs qualify only when tryOpen finds a handler without
     * launching, and then get INTENT plus locale labels. http, https and file URLs map to WEBVIEW
     * with empty labels and no handler check. Anything else returns null.
     */
    private static HashMap<String, String> createOpenInfo(Context context, String url) {
        HashMap<String, String> result = new HashMap<String, String>();

        if (!TextUtils.isEmpty(url)) {
            String scheme = Uri.parse(url).getScheme();
            if ("android-app".equals(scheme) && tryOpen(context, url, false)) {
                result.put("type", OpenType.INTENT.name());
                result.put("url", url);
                fillButtonLabels(result);
                return result;
            } else if ("market".equals(scheme) && tryOpen(context, url, false)) {
                result.put("type", OpenType.INTENT.name());
                result.put("url", url);
                fillButtonLabels(result);
                return result;
            } else if ("line".equals(scheme) && tryOpen(context, url, false)) {
                result.put("type", OpenType.INTENT.name());
                result.put("url", url);
                fillButtonLabels(result);
                return result;
            } else if ("http".equals(scheme) || "https".equals(scheme) ||
                    "file".equals(scheme)) {
                result.put("type", OpenType.WEBVIEW.name());
                result.put("url", url);
                result.put("button_wait", "");
                result.put("button_auto", "");
                return result;
            }
        }

        return null;
    }

    private static boolean tryOpen(Context context, String url, boolean needOpen) {
        try {
            Uri uri = Uri.parse(url);
            // intent URIs go through fragment parsing rather than a direct view intent.
            if ("intent".equals(uri.getScheme())) {
                return handleIntentUri(context, uri, true);
            }
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            if (i.resolveActivity(context.getPackageManager()) != null) {
                if (needOpen) {
                    context.startActivity(i);
                }
                return true;
            }
        } catch (Throwable e) {
            AdgLog.warn(e.getMessage());
        }

        return false;
    }

    public static String getButtonWait(HashMap<String, String> urlOpenInfo) {
        String result = urlOpenInfo.get("button_wait");
        return result != null ? result : "";
    }

    public static String getButtonAuto(HashMap<String, String> urlOpenInfo) {
        String result = urlOpenInfo.get("button_auto");
        return result != null ? result : "";
    }

    private static void fillButtonLabels(HashMap<String, String> urlOpenInfo) {
        // Locale.equals needs an exact match, so only ja and ja_JP get the Japanese labels; other
        // regions or variants get GET.
        if (Locale.getDefault().equals(Locale.JAPANESE) ||
                Locale.getDefault().equals(Locale.JAPAN)) {
            urlOpenInfo.put("button_wait", "入手");
            urlOpenInfo.put("button_auto", "広告の後に移動します");
        } else {
            urlOpenInfo.put("button_wait", "GET");
            urlOpenInfo.put("button_auto", "GET");
        }
    }

    /**
     * WEBVIEW marks http, https and file URLs in createOpenInfo; INTENT marks app-scheme URLs and
     * every default.
     */
    public enum OpenType {
        INTENT,
        WEBVIEW,
    }
}
