/*
 * Every line is fed in order through one loop that shares a few trackers across iterations: `page`
 * holds the URL the page is taken to be on, `toasts` holds the toast count already printed, and
 * `dialog` holds the dialog already printed. After each line, the main looper is run so that
 * posted work is done. Each kind of effect is then compared with its tracker, so only what that
 * line caused is printed.
 */
package com.selrebex.doublemaster;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The start command: Robolectric hosts the app as Android's launcher would start it, each line of
// the file named by -Dpage is logged by the game page, and what a person would see or hear is printed.
// mvn -q test -Dtest=Launch -Dpage=FILE (not part of the test run)
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Every data source gets default media info, so the activity can build its players under
        // Robolectric without failing for a source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // setup() drives the activity through create, start and resume, as a launcher start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        String page = webView.getUrl();
        System.out.println("loads " + page);
        System.out.println("device code " + MainActivity.strHWCode);
        int toasts = 0;
        AlertDialog dialog = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            // The last loaded URL is captured before the line is handed over, so a change
            // afterwards shows that this line caused a load.
            String loaded = web.getLastLoadedUrl();
            System.out.println("page logs: " + line);
            web.getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage(line, page, 1, ConsoleMessage.MessageLevel.LOG));
            // Tasks the activity posted while handling the line are run now, so their toasts,
            // dialogs and loads exist before the checks below.
            shadowOf(getMainLooper()).idle();
            if (!web.getLastLoadedUrl().equals(loaded)) {
                if (web.getLastLoadedUrl().startsWith("javascript:")) {
                    // runs inside the page, which stays
                    System.out.println("  page runs " + web.getLastLoadedUrl());
                    // Loading the javascript: URL made it the current history entry; pushing the
                    // game page back keeps the WebView reporting that page as current.
                    web.pushEntryToHistory(page);
                } else {
                    page = web.getLastLoadedUrl();
                    System.out.println("  loads " + page);
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                boolean isLong = ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG;
                System.out.println("  toast" + (isLong ? " (long): " : ": ") + ShadowToast.getTextOfLatestToast());
            }
            // The dialog is compared by identity, so a new dialog is printed even when it has the
            // same title and text as the previous one.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("  dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            // Each call removes one started intent from the queue, so this prints every activity
            // started since the last line, and each one only once.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  starts " + intent.getAction() + " " + intent.getDataString());
            }
            // mpSnd and slSnd are parallel: the player at index i plays the sound named slSnd[i].
            for (int i = 0; i < activity.mpSnd.length; i++) {
                if (activity.mpSnd[i].isPlaying()) {
                    System.out.println("  plays sound " + activity.slSnd[i]);
                }
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the sounds end
        }
    }
}
