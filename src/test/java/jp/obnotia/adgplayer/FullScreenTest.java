/*
 * Robolectric tests of the full-screen ad. Each test loads a VAST ad from the Host rule's local
 * server, lets show() start ADGPlayerActivity and builds that activity from the started intent. It
 * then calls Host.play with a number of milliseconds and checks three things: the listener events
 * Host records, the tracking requests the server received, and the overlay's controls. Those
 * controls are the countdown, sound toggle, back handling, link text, end-card area and web or app
 * target. Views are found by tag, or by type through Host.views.
 */
package jp.obnotia.adgplayer;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obnotia.adgplayer.cache.AdBroadcastReceiver;
import jp.obnotia.adgplayer.cache.DiskCache;
import jp.obnotia.adgplayer.view.InstallEndCardOverlay;
import jp.obnotia.adgplayer.view.TitleBar;
import jp.obnotia.adgplayer.view.VideoView;
import jp.obnotia.adgplayer.view.WebViewPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    @Rule
    public final Host host = new Host();

    /**
     * Kept so a test can recreate the activity, as the install test does to check a configuration
     * change.
     */
    private ActivityController<ADGPlayerActivity> controller;
    private ADGPlayerActivity ad;

    @Test
    public void showPlaysTheAdToItsEndCardAndCloses() throws Exception {
        final List<Boolean> shown = new ArrayList<Boolean>();
        // show() is called twice inside onReceive; the test expects true then false, so one loaded
        // ad starts only one activity.
        host.onReceived = () -> {
            shown.add(host.player.show());
            shown.add(host.player.show());
        };
        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        Host.waitFor(() -> shown.size() == 2);
        assertEquals(Arrays.asList(true, false), shown);
        // Idling records the activity start that show() asked for, so it can be read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ADGPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The media file's DiskCache path, derived from its URL; the captured still is expected at
        // this path plus ".jpg".
        String video = DiskCache.getPath(host.server.url("/media/small.mp4"), "");
        Host.decodeFrames(video);
        ad = Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup().get();

        Host.play(1500);
        assertEquals(Arrays.asList("onReceive", "onPlay"), host.events);
        assertEquals("13", countdown().getText().toString());
        // The wrapper's impression and start requests must arrive alongside the inline ad's own,
        // so both levels of the VAST chain are tracked.
        Host.waitForPings(host.server, "wrapper/impression", "wrapper/start", "impression", "creativeView", "start");

        // A further full video length reaches the end, after which every quartile and complete
        // must have been requested.
        Host.play(Host.VIDEO_MILLIS);
        Host.waitForPings(host.server, "wrapper/impression", "wrapper/start", "impression", "creativeView", "start", "firstQuartile",
                "midpoint", "thirdQuartile", "complete");
        assertEquals(Arrays.asList("onReceive", "onPlay", "onComplete"), host.events);
        ImageView still = (ImageView) Host.views(ad.getWindow().getDecorView(), VideoView.class).get(0).getChildAt(1);
        assertEquals(View.VISIBLE, still.getVisibility());
        // One sampled pixel of the still must be mostly blue with little red, which shows a real
        // decoded frame was captured; the hex colour is the failure message.
        int pixel = ((BitmapDrawable) still.getDrawable()).getBitmap().getPixel(8, 4);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 0xB0 && Color.red(pixel) < 0x30);
        assertTrue(DiskCache.contains(video + ".jpg", ""));
        assertEquals(View.VISIBLE, linkText().getVisibility());
        assertEquals("Learn more", linkText().getText().toString());

        View close = ad.getWindow().getDecorView().findViewWithTag("close_button");
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        host.waitForEvent("onClose(true)");
        assertTrue(ad.isFinishing());
        // After closing, the player is no longer ready, and a second loadURL must yield a fresh
        // onReceive as the fifth event, after onReceive, onPlay, onComplete and onClose(true).
        assertFalse(host.player.isReady());
        // Cleared so the reload records onReceive without calling show() again.
        host.onReceived = null;
        host.player.loadURL(host.server.url("/vast/wrapper.xml"));
        Host.waitFor(() -> host.events.size() == 5);
        assertEquals("onReceive", host.events.get(4));
    }

    @Test
    public void theSoundToggleSendsMuteAndUnmute() throws Exception {
        open("");
        Host.play(2000);
        // At first the second button shows; clicking it mutes and swaps in the first, whose click
        // unmutes, hence the mute then unmute requests.
        List<ImageView> toggle = soundButtons();
        assertEquals(View.VISIBLE, toggle.get(1).getVisibility());
        toggle.get(1).performClick();
        assertEquals(View.VISIBLE, toggle.get(0).getVisibility());
        assertEquals(View.INVISIBLE, toggle.get(1).getVisibility());
        toggle.get(0).performClick();
        assertEquals(View.VISIBLE, toggle.get(1).getVisibility());
        Host.waitForPings(host.server, "impression", "creativeView", "start", "mute", "unmute");
    }

    @Test
    public void backAsksWhenCancelIsEnabled() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("adgplayer_cancel_enable", true);
        // Robolectric's package manager shadow lets the test set the application meta-data a
        // manifest would otherwise carry.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).applicationInfo.metaData = metaData;
        open("");
        Host.play(3000);

        ad.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop the video? The reward is lost.", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The dialog pauses the video and Cancel resumes it, giving the pause and resume requests;
        // the second dialog pauses again, and OK closes with onClose(false).
        assertFalse(playing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing());

        ad.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitForEvent("onClose(false)");
        assertTrue(ad.isFinishing());
        Host.waitForPings(host.server, "impression", "creativeView", "start", "pause", "resume", "pause");
    }

    @Test
    public void backWithoutCancelWaitsForTheEnd() throws Exception {
        open("");
        Host.play(3000);
        // Without the flag, back during playback changes nothing; after the end the same press
        // closes with a completed result.
        ad.onBackPressed();
        assertTrue(playing());
        assertFalse(ad.isFinishing());

        Host.play(Host.VIDEO_MILLIS);
        ad.onBackPressed();
        host.waitForEvent("onClose(true)");
        assertTrue(ad.isFinishing());
    }

    @Test
    public void theLinkTextOpensTheClickThroughAndCloses() throws Exception {
        Host.handle(host.activity, "http", "browser");
        open("");
        Host.play(Host.VIDEO_MILLIS);
        linkText().performClick();
        host.waitForEvent("onClose(true)");
        // The click-through opens the ad's landing URL and adds a click request after complete.
        assertEquals(host.server.url("/landing"), shadowOf(ad).getNextStartedActivity().getDataString());
        Host.waitForPings(host.server, "impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "click");
    }

    @Test
    public void theEndCardAreaOpensTheClickThroughAndCloses() throws Exception {
        Host.handle(host.activity, "http", "browser");
        open("");
        Host.play(2000);
        View area = ad.getWindow().getDecorView().findViewWithTag("clickable_area");
        area.performClick();
        // Before the end a click on the area does nothing; after the end the same click opens the
        // landing page and closes.
        assertFalse(ad.isFinishing());

        Host.play(Host.VIDEO_MILLIS);
        area.performClick();
        host.waitForEvent("onClose(true)");
        assertEquals(host.server.url("/landing"), shadowOf(ad).getNextStartedActivity().getDataString());
    }

    @Test
    public void aWebTargetShowsItsPageWithAMenuAtTheEnd() throws Exception {
        Host.handle(host.activity, "http", "browser");
        String target = host.server.url("/target");
        open(target);
        WebViewPanel panel = Host.views(ad.getWindow().getDecorView(), WebViewPanel.class).get(0);
        // The web panel stays hidden during playback and is shown after the end, when the landing
        // URL is also requested and a click request sent.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        Host.play(Host.VIDEO_MILLIS + 1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        TitleBar bar = Host.views(panel, TitleBar.class).get(0);
        assertEquals(target, Host.views(bar, TextView.class).get(1).getText().toString());
        Host.waitForPings(host.server, "impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "click");
        assertTrue(host.server.requests().contains("/landing"));

        // Title bar children by index: 2 opens the menu and 0 closes. The menu items are, by
        // index, reload, copy link and open the target in another app.
        bar.getChildAt(2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("リンクをコピー", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(1, shadowOf(Host.views(panel, android.webkit.WebView.class).get(0)).getReloadInvocations());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ClipboardManager clipboard = (ClipboardManager) ad.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(target, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("リンクをコピーしました。", ShadowToast.getTextOfLatestToast());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertEquals(target, shadowOf(ad).getNextStartedActivity().getDataString());

        bar.getChildAt(0).performClick();
        host.waitForEvent("onClose(true)");
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void anAppTargetShowsTheInstallButton() throws Exception {
        Host.handle(host.activity, "market", "store");
        open("market://details?id=com.example.game");
        TextView install = ad.getWindow().getDecorView().findViewWithTag("install_button");
        assertEquals("入手", install.getText().toString());
        assertEquals(View.INVISIBLE, linkText().getVisibility());

        // Tapping install during playback defers the store visit. The recreate checks that this
        // choice outlives a configuration change, and the market URL opens only after the ad
        // closes.
        install.performClick();
        ad = controller.recreate().get();
        install = ad.getWindow().getDecorView().findViewWithTag("install_button");
        assertEquals("広告の後に移動します", install.getText().toString());
        Host.play(Host.VIDEO_MILLIS + 1000);
        host.waitForEvent("onClose(true)");
        assertEquals("market://details?id=com.example.game", shadowOf(ad).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMediaErrorFailsTheShow() throws Exception {
        // Every media source reports the video length and schedules an error 2000 ms in, so the
        // 3000 ms play reaches it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.VIDEO_MILLIS, 0);
            info.scheduleErrorAtOffset(2000, 1, 0);
            return info;
        });
        open("");
        Host.play(3000);
        // VideoView turns any playback error into UNSPECIFIED, and the activity finishes.
        host.waitForEvent("onFail(UNSPECIFIED)");
        assertTrue(ad.isFinishing());
    }

    @Test
    public void anActivityWithoutAnAdFailsAndFinishes() {
        final List<Intent> broadcasts = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(host.activity.getApplicationContext()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, AdBroadcastReceiver.createIntentFilter());
        // Built with an empty intent: the test expects a failed action on the local broadcast,
        // with UNSPECIFIED as a serializable extra, and a finishing activity.
        ad = Robolectric.buildActivity(ADGPlayerActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
        assertEquals("jp.obnotia.adgplayer.action.failed", broadcasts.get(0).getAction());
        assertEquals(ADGPlayerError.UNSPECIFIED, broadcasts.get(0).getSerializableExtra("jp.obnotia.adgplayer.err"));
    }

    /**
     * Loads the stand-in's ad with the end card target, shows it and starts the player host.activity.
     */
    private void open(String target) throws Exception {
        // loadVAST takes the inline document and the target directly without the wrapper, so only
        // the inline ad's requests appear in these tests.
        host.player.loadVAST(host.server.document("inline.xml"), target);
        host.waitForEvent("onReceive");
        assertTrue(host.player.show());
        // Idled so the activity start that show() asked for is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        controller = Robolectric.buildActivity(ADGPlayerActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        ad = controller.get();
    }


    private boolean playing() {
        return Host.views(ad.getWindow().getDecorView(), VideoView.class).get(0).isPlaying();
    }

    private InstallEndCardOverlay overlay() {
        return Host.views(ad.getWindow().getDecorView(), InstallEndCardOverlay.class).get(0);
    }

    private TextView countdown() {
        return Host.views(overlay(), TextView.class).get(0);
    }

    private TextView linkText() {
        return overlay().findViewWithTag("clickable_text");
    }

    /**
     * The sound-off and sound-on buttons: the overlay's image views that have no click tag.
     */
    private List<ImageView> soundButtons() {
        return Host.untaggedImages(overlay());
    }
}
