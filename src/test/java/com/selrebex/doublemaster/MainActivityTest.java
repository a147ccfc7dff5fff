/*
 * Each test here starts MainActivity under Robolectric and then feeds console lines through the
 * WebView's chrome client, as the game page's script would. It then asserts the effects of that
 * line: toasts, dialogs, started intents, playing sounds and the WebView's URL. The result of
 * onConsoleMessage tells whether the activity took a line as a command it acts on. Media info must
 * be supplied before the activity is built, because building it creates its sound players.
 */
package com.selrebex.doublemaster;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Toast;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity and its WebView are rebuilt for each test by launch(), so no state carries from
     * one test to the next.
     */
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    // The game page's script logs the line; the WebView hands it to the activity's chrome client
    private boolean page(String line) {
        // A true result means the activity took the line as a command; every assertion on this
        // result depends on that.
        return shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(line, webView.getUrl(), 1, ConsoleMessage.MessageLevel.LOG));
    }

    /**
     * Counts the sound players that are currently playing. For example, after a single successful
     * SNDPLAY the count is 1.
     */
    private int playing() {
        int n = 0;
        for (int i = 0; i < activity.mpSnd.length; i++) {
            if (activity.mpSnd[i].isPlaying()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void launchShowsTheGamePageFullScreenWithSoundsAndDeviceCode() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(MainActivity.strURL, webView.getUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().supportZoom());
        assertTrue(webView.getSettings().getUseWideViewPort());
        assertEquals("utf-8", webView.getSettings().getDefaultTextEncodingName());
        // The device code is "WA" followed by 32 uppercase hex digits, which makes 34 characters
        // in all.
        assertTrue(MainActivity.strHWCode.matches("WA[0-9A-F]{32}"));
        assertEquals(14, activity.mpSnd.length);
        for (int i = 0; i < activity.mpSnd.length; i++) {
            // The sound's name is the failure message, so a missing player is reported by the name
            // of its sound.
            assertTrue(activity.slSnd[i], activity.mpSnd[i] != null);
        }
    }

    @Test
    public void linkLoadsInTheSameWebView() {
        String link = "http://www.game.example/sk/rank.html";
        // A true result means the client handled the link itself and loaded it into this same
        // WebView instead of passing it on.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, webView.getUrl());
    }

    @Test
    public void sndPlayStartsTheNamedSoundOnly() {
        // The line is accepted even though no player starts, so an accepted command does not mean
        // that a sound played.
        assertTrue(page("{SWCMD:SNDPLAY:r9}"));
        assertEquals(0, playing());
        assertTrue(page("{SWCMD:SNDPLAY:r3}"));
        assertEquals(1, playing());
        // The player that is playing is the one at the index of "r3" in slSnd.
        assertTrue(activity.mpSnd[java.util.Arrays.asList(activity.slSnd).indexOf("r3")].isPlaying());
    }

    @Test
    public void updateClientAsksThenOpensTheDownloadAndQuits() {
        assertTrue(page("{SWCMD:UPDATECLIENT:http://dl.game.example/new.apk}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("更新", shadowOf(dialog).getTitle().toString());
        assertEquals("双扣大师当前版本太旧，需要更新，请下载并更新。", shadowOf(dialog).getMessage().toString());
        // This manager turns System.exit into an exception carrying the exit status, so the test
        // JVM keeps running. Its empty checkPermission allows every other check, including the
        // later call that removes the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // Reached only when clicking the positive button did not call System.exit.
            fail("the app did not quit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed even when an assertion fails, so later tests run without it.
            System.setSecurityManager(null);
        }
        // The download intent was started before the exit, so it is still waiting in the queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://dl.game.example/new.apk", intent.getDataString());
    }

    @Test
    public void openUrlStartsTheBrowser() {
        assertTrue(page("{SWCMD:OPENURL:http://www.game.example/help}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://www.game.example/help", intent.getDataString());
    }

    @Test
    public void reloadLoadsTheGameUrlAgain() {
        // Moves away from the game URL first, so the assertion below can only pass if RELOAD loads
        // the game URL again.
        webView.loadUrl("https://www.game.example/sk/room.html");
        assertTrue(page("{SWCMD:RELOAD}"));
        assertEquals(MainActivity.strURL, webView.getUrl());
    }

    @Test
    public void onLoadHandsTheDeviceCodeToThePage() {
        assertTrue(page("{SWCMD:ONLOAD}"));
        // ONLOAD loads a javascript: URL that hands the device code to the page's
        // SetClientHardware, for example javascript:SetClientHardware('WA…').
        assertEquals("javascript:SetClientHardware('" + MainActivity.strHWCode + "')", webView.getUrl());
    }

    @Test
    public void toastsShowShortAndLong() {
        assertTrue(page("{SWCMD:TOAST:short one}"));
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertTrue(page("{SWCMD:TOASTLONG:long one}"));
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void onlyCommandsFromTheGamePageAct() {
        // A line with surrounding text, an unknown command and an unclosed brace is refused as a
        // whole.
        assertFalse(page("hello {SWCMD:NOSUCH} {SWCMD:TOAST:unclosed"));
        webView.loadUrl("http://www.game.example/sk/");
        assertFalse(page("{SWCMD:TOAST:hi}"));
        webView.loadUrl("http://other.example/sk/");
        assertFalse(page("{SWCMD:TOAST:hi}"));
        assertFalse(page("{SWCMD:SNDPLAY:r1}"));
        assertFalse(page("{SWCMD:OPENURL:http://other.example/x}"));
        assertFalse(page("{SWCMD:RELOAD}"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, playing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once a command is refused, nothing else happens either: no toast, no sound, no started
        // intent and no new load.
        assertEquals("http://other.example/sk/", webView.getUrl());
    }
}
