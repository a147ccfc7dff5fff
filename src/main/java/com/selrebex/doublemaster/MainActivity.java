/*
 * Hosts a card game web page in a full-screen WebView and gives it a few native services: sound
 * playback, an update prompt, opening links in a browser, reloading, toasts and a hashed device
 * code. onCreate builds the device code, sets up the WebView and its two clients, loads the game
 * URL and preloads one MediaPlayer per sound name. The page talks back only through console
 * messages, which webChromeClient parses for {SWCMD:...} markers when the current page is on the
 * game host over HTTPS. The static _gMainActivity reference, set first in onCreate, is how the
 * inner clients reach the activity's players, WebView and helpers.
 */
package com.selrebex.doublemaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends AppCompatActivity {
    /**
     * Static handle to the current activity; the inner clients and the update dialog read the
     * WebView, sound arrays and update URL through it, and isGamePage is called on it.
     */
    public static MainActivity _gMainActivity = null;

    public WebView webviewMain = null;

    public static String strURL = "https://www.game.example/sk/?r=2&clt=android&ver=1";

    /**
     * Comma-separated sound names; the order here fixes the index each name gets in slSnd and
     * mpSnd.
     */
    public static String strSnds =
            "beep,bomb,deal,out,pass,privatechat,r1,r2,r3,r4,r5,ready,select,start";
    /**
     * Parallel to slSnd: mpSnd[i] plays the sound named slSnd[i], and stays null for a name with
     * no matching raw resource.
     */
    public MediaPlayer[] mpSnd;
    public String[] slSnd;

    /**
     * Filled once in onCreate before the page loads, so it is ready when the page sends ONLOAD.
     */
    public static String strHWCode = "";

    public String strClientUpdateURL = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so the clients created below can already reach this
        // instance.
        _gMainActivity = this;

        super.onCreate(savedInstanceState);

        // The framework only accepts window features requested before setContentView, so this must
        // stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        strHWCode = getHWCode();

        webviewMain = findViewById(R.id.webView);

        if (webviewMain != null) {
            // File URLs may read other file URLs, but universal access from file URLs stays off.
            webviewMain.getSettings().setAllowFileAccess(true);
            webviewMain.getSettings().setAllowFileAccessFromFileURLs(true);
            webviewMain.getSettings().setAllowUniversalAccessFromFileURLs(false);

            webviewMain.getSettings().setUseWideViewPort(true);
            webviewMain.getSettings().setLoadWithOverviewMode(true);

            webviewMain.getSettings().setSupportZoom(false);
            webviewMain.getSettings().setDisplayZoomControls(false);
            webviewMain.getSettings().setBuiltInZoomControls(false);

            webviewMain.getSettings().setDefaultTextEncodingName("utf-8");

            webviewMain.getSettings().setJavaScriptEnabled(true);

            // Installed before loadUrl so the first navigation and console messages already go
            // through these clients.
            webviewMain.setWebViewClient(new webViewClient());

            webviewMain.setWebChromeClient(new webChromeClient());

            webviewMain.loadUrl(strURL);
        }

        // Preload one player per sound name; the page triggers them by name
        slSnd = strSnds.split(",");
        // One slot per name; a name not matched below logs an error and leaves its slot null.
        mpSnd = new MediaPlayer[slSnd.length];
        for (int i = 0; i < slSnd.length; i++) {
            if (slSnd[i].equals("beep")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.beep);
            } else if (slSnd[i].equals("bomb")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.bomb);
            } else if (slSnd[i].equals("deal")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.deal);
            } else if (slSnd[i].equals("out")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.out);
            } else if (slSnd[i].equals("pass")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.pass);
            } else if (slSnd[i].equals("privatechat")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.privatechat);
            } else if (slSnd[i].equals("r1")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.r1);
            } else if (slSnd[i].equals("r2")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.r2);
            } else if (slSnd[i].equals("r3")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.r3);
            } else if (slSnd[i].equals("r4")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.r4);
            } else if (slSnd[i].equals("r5")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.r5);
            } else if (slSnd[i].equals("ready")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.ready);
            } else if (slSnd[i].equals("select")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.select);
            } else if (slSnd[i].equals("start")) {
                mpSnd[i] = MediaPlayer.create(this, R.raw.start);
            } else {
                Log.e("mpSndErr", slSnd[i]);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers slots left empty for unrecognized names.
        for (MediaPlayer mp : mpSnd) {
            if (mp != null) {
                mp.release();
            }
        }
        super.onDestroy();
    }

    /**
     * Concatenates Build fields, the secure Android ID, the Wi-Fi MAC and the Bluetooth address,
     * hashes the result with MD5 and prefixes "WA". If any lookup in the try block throws, the
     * parts gathered so far are still hashed. A normal result is "WA" plus 32 hex digits,
     * upper-cased, 34 characters in all.
     */
    public String getHWCode() {
        String strUniqueID =
                Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY
                        + Build.HOST + Build.ID + Build.MANUFACTURER
                        + Build.MODEL + Build.PRODUCT + Build.TAGS
                        + Build.TYPE + Build.USER;

        try {
            strUniqueID =
                    strUniqueID
                            + Settings.Secure
                            .getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

            WifiManager wm = (WifiManager) getSystemService(Service.WIFI_SERVICE);
            strUniqueID = strUniqueID + wm.getConnectionInfo().getMacAddress();

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                strUniqueID = strUniqueID + bluetoothAdapter.getAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        strUniqueID = "WA" + stringToMD5(strUniqueID);

        return strUniqueID.toUpperCase();
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, or null if the digest or encoding is
     * unavailable.
     */
    public static String stringToMD5(String str) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            // Each byte is masked to 0..255 and padded to two digits: a byte of 10 gives "0a", a
            // byte of -1 gives 255 and "ff".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    // Returns the text between the first strBegin and the following strEnd, or "" if not found
    public static String GetStrSec(String strContent, String strBegin,
                                   String strEnd) {
        String ret = "";
        int fp, lp;
        // Example: for "{SWCMD:SNDPLAY:deal}" and the 15-character begin marker, fp becomes 15, lp
        // finds "}" at 19, and "deal" is returned. An empty section between the markers also
        // yields "", the same as not found.
        fp = strContent.indexOf(strBegin);
        if (fp > -1) {
            fp = fp + strBegin.length();
            lp = strContent.indexOf(strEnd, fp);
            if (lp > -1) {
                ret = strContent.substring(fp, lp);
            }
        }

        return ret;
    }

    // Commands are only taken from pages served by the game's own host over HTTPS
    private boolean isGamePage(String url) {
        if (url == null) {
            return false;
        }
        // The allowed host is taken from strURL, so changing the game URL changes which pages may
        // send commands; host match ignores case and the scheme must be https.
        String gameHost = Uri.parse(strURL).getHost();
        return gameHost != null && gameHost.equalsIgnoreCase(Uri.parse(url).getHost())
                && "https".equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /**
     * The parameter shadows the static strURL, so the intent always opens the URL passed in.
     */
    public void OpenBrowser(String strURL) {
        Intent intent = new Intent();

        intent.setAction("android.intent.action.VIEW");

        intent.addCategory("android.intent.category.BROWSABLE");

        intent.setData(Uri.parse(strURL));

        startActivity(intent);
    }

    public void AskUpdateClient(String strURL) {
        // Kept in a field because the click listener reads the URL from there, not from the
        // argument.
        strClientUpdateURL = strURL;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // Message: the current version is too old and must be downloaded and updated; title
        // "Update", button "OK".
        builder.setMessage("双扣大师当前版本太旧，需要更新，请下载并更新。");

        builder.setTitle("更新");

        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                MainActivity.this.OpenBrowser(_gMainActivity.strClientUpdateURL);
                // Ends the process right after handing the download URL to the browser, so the
                // user cannot keep playing the outdated client.
                System.exit(0);
            }
        });

        builder.create().show();
    }

    // The page sends commands to the app as console messages of the form {SWCMD:...}
    class webChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Messages from any other page, or before the WebView exists, skip all commands and go
            // to the default handler.
            if (_gMainActivity != null && _gMainActivity.webviewMain != null
                    && _gMainActivity.isGamePage(_gMainActivity.webviewMain.getUrl())) {
                String msg = consoleMessage.message();

                String strCmd = "";

                // Prefixed commands are tested before the generic {SWCMD: match because that match
                // would return "SNDPLAY:deal" and similar, which only RELOAD and ONLOAD are
                // compared against.
                String strSnd = GetStrSec(msg, "{SWCMD:SNDPLAY:", "}");
                if (!strSnd.equals("")) {
                    for (int i = 0; i < MainActivity._gMainActivity.slSnd.length; i++) {
                        if (strSnd.equals(MainActivity._gMainActivity.slSnd[i])) {
                            MainActivity._gMainActivity.mpSnd[i].start();
                            // Setting i past the end stops the search at the first matching name;
                            // an unknown name plays nothing but the message is still consumed.
                            i = MainActivity._gMainActivity.slSnd.length + 1;
                        }
                    }
                    return true;
                }

                String strUpdateURL = GetStrSec(msg, "{SWCMD:UPDATECLIENT:", "}");
                if (!strUpdateURL.equals("")) {
                    _gMainActivity.AskUpdateClient(strUpdateURL);
                    return true;
                }

                String strOpenURL = GetStrSec(msg, "{SWCMD:OPENURL:", "}");
                if (!strOpenURL.equals("")) {
                    MainActivity._gMainActivity.OpenBrowser(strOpenURL);
                    return true;
                }

                strCmd = GetStrSec(msg, "{SWCMD:", "}");
                if (!strCmd.equals("")) {
                    if (strCmd.equals("RELOAD")) {
                        MainActivity._gMainActivity.webviewMain.clearCache(true);
                        // Reloads strURL itself, not the current page, after clearing the cache.
                        MainActivity._gMainActivity.webviewMain.loadUrl(strURL);
                        return true;
                    } else if (strCmd.equals("ONLOAD")) {
                        // A full 34-character code passes this length check; shorter results are
                        // not sent to the page.
                        if (strHWCode.length() > 20) {
                            String jsc =
                                    "javascript:SetClientHardware('"
                                            + strHWCode + "')";
                            MainActivity._gMainActivity.webviewMain.loadUrl(jsc);
                        }
                        return true;
                    }
                }

                // TOAST messages get past the generic check because it yields "TOAST:text", which
                // is neither RELOAD nor ONLOAD.
                strCmd = GetStrSec(msg, "{SWCMD:TOAST:", "}");
                if (!strCmd.equals("")) {
                    Toast.makeText(getApplicationContext(), strCmd,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

                strCmd = GetStrSec(msg, "{SWCMD:TOASTLONG:", "}");
                if (!strCmd.equals("")) {
                    Toast.makeText(getApplicationContext(), strCmd,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            // Messages with no recognized command fall through to the default handling.
            return super.onConsoleMessage(consoleMessage);
        }
    }

    class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {

            // Every navigation is loaded in this same WebView and reported as handled, so links
            // stay in the app; only OpenBrowser sends a URL outside.
            webview.loadUrl(url);

            return true;
        }
    }
}
