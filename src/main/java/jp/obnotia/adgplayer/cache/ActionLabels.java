/*
 * Holds three fixed action label strings in Japanese in one public static array.
 */
package jp.obnotia.adgplayer.cache;

public class ActionLabels
{
    /**
     * The action label strings.
     */
    public static final String[] labels = new String[]
    {
        "リロード",
        "リンクをコピー",
        "他のアプリで開く"
    };
}
