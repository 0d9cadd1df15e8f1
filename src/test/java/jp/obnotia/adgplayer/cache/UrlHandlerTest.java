package jp.obnotia.adgplayer.cache;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import jp.obnotia.adgplayer.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlHandlerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Host.startActivity();
    }

    @Test
    public void storeLinksOpenInTheirApps() throws Exception {
        Host.handle(activity, "market", "store");
        Host.handle(activity, "line", "line");
        String[][] cases = {
                {"https://play.google.com/store/apps/details?id=com.example.game&hl=ja", "market://details?id=com.example.game&hl=ja"},
                {"https://store.line.me/stickershop/product/1234/ja", "line://shop/detail/1234"},
                {"https://store.line.me/themeshop/product/abcd/ja", "line://shop/theme/detail?id=abcd"},
                {"intent://shop/detail/99#Intent;scheme=line;package=jp.naver.line.android;end", "line://shop/detail/99"},
        };
        for (String[] c : cases) {
            // The URL is the assertion message, so a failure names the case.
            assertTrue(c[0], UrlHandler.openUrl(activity, c[0], false));
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void withoutItsAppAnIntentUriGoesToTheStoreAndOtherLinksFail() throws Exception {
        // No scheme has an app yet, so both the direct line link and the intent URI fail.
        assertFalse(UrlHandler.openUrl(activity, "line://shop/detail/1", false));
        assertFalse(UrlHandler.openUrl(activity, "intent://shop/detail/99#Intent;scheme=line;package=jp.naver.line.android;end", false));

        Host.handle(activity, "market", "store");
        // The line app is still missing, but the store now has an app, so the intent URI falls
        // back to the store page for its package= value.
        assertTrue(UrlHandler.openUrl(activity, "intent://shop/detail/99#Intent;scheme=line;package=jp.naver.line.android;end", false));
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());

        // An automatic click never leaves for a page the web panel can show.
        Host.handle(activity, "https", "browser");
        // The result is false even though a browser now handles https.
        assertFalse(UrlHandler.openUrl(activity, "https://127.0.0.1/page", true));
        // A store page still opens in the store app.
        assertTrue(UrlHandler.openUrl(activity, "https://play.google.com/store/apps/details?id=com.example.game", true));
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void endCardTargetsResolveToAnAppOrAPage() throws Exception {
        HashMap<String, String> page = UrlHandler.resolveUrl(activity, "market://details?id=com.example.game");
        assertEquals(UrlHandler.OpenType.WEBVIEW, UrlHandler.getOpenType(page));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", UrlHandler.getUrl(page));
        assertEquals("", UrlHandler.getButtonWait(page));

        Host.handle(activity, "market", "store");
        HashMap<String, String> app = UrlHandler.resolveUrl(activity, "https://play.google.com/store/apps/details?id=com.example.game");
        assertEquals(UrlHandler.OpenType.INTENT, UrlHandler.getOpenType(app));
        assertEquals("market://details?id=com.example.game", UrlHandler.getUrl(app));
        assertEquals("GET", UrlHandler.getButtonWait(app));

        // An empty target still resolves to INTENT, with empty auto-button text.
        HashMap<String, String> none = UrlHandler.resolveUrl(activity, "");
        assertEquals(UrlHandler.OpenType.INTENT, UrlHandler.getOpenType(none));
        assertEquals("", UrlHandler.getButtonAuto(none));
    }
}
