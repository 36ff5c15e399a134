/*
 * Finds downloadable video URLs while the user browses and hands each one to the hosting
 * BrowserActivity. Page-level JavaScript is injected when a page starts, when each resource loads
 * and when it finishes. That script rewires inline video elements to call back into processVideo
 * through the "browser" bridge registered in the constructor. In parallel, onLoadResource matches
 * every fetched resource URL against Instagram, Like, TikTok and Facebook CDN patterns. Navigation
 * to non-web schemes, form resubmission and connection errors get their own handling.
 */
package com.taldatia.instadownloader.all.videodownloader.View;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taldatia.instadownloader.all.videodownloader.BrowserActivity;
import com.taldatia.instadownloader.all.videodownloader.Helping.Constants;

import java.util.HashMap;
import java.util.Map;

public class WebViewClient extends android.webkit.WebViewClient {
    WebView view;
    private Map<String, Boolean> loadedUrls = new HashMap<>();
    boolean priv = false;
    String old_down_url = "";
    public String prev_url_fb = "";
    public String prev_url_fb_n = "";
    public String peertube="";

    Activity act;
    VideoEnabledWebView mainView;

    /**
     * Must be built with a BrowserActivity, since every callback casts act to it. The bridge is
     * registered under the name "browser", which the injected script calls as
     * browser.processVideo.
     */
    public WebViewClient(Activity act, VideoEnabledWebView mainView) {

        this.act = act;
        this.mainView = mainView;
        this.mainView.addJavascriptInterface(this, "browser");
    }

    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        String javascript = "";

        // The script finds each div whose data-sigil contains "inlineVideo", deletes that sigil so
        // a later injection skips it, parses its data-store JSON and sets an onClick that passes
        // its src and videoID to processVideo.
        javascript += "javascript:(function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo')" +
                " > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse" +
                "(el[i].dataset.store);el[i].setAttribute('onClick', 'browser.processVideo(" + '\"' + "'+jsonData['src']+'" + '\"' + "," + '\"' + "'+jsonData['videoID']+'" + '\"' + ");');}}})()";
        view.loadUrl(javascript);
        // Also binds prepareVideo to window.onload, so elements created by the time the page
        // finishes loading are rewired too.
        view.loadUrl("javascript:( window.onload=prepareVideo;)()");
        // Records the page being loaded in shared static state before the activity's floating
        // control is reset with an empty URL.
        Constants.isURL = 1;
        Constants.url = url;
        ((BrowserActivity) act).changeColorFloatBasic(act, "");
        if (!url.contains("facebook")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        }

    }

    /**
     * Called from page JavaScript when a rewired video element is clicked, with the src and
     * videoID from its data-store JSON. An empty or null src shows a toast instead of being
     * forwarded, and any exception is only logged.
     */
    @JavascriptInterface
    public void processVideo(String url, String videoID) {
        Log.i("url", "processVideo " + url);
        try {
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(act, "Invalid/Empty URL", Toast.LENGTH_SHORT).show();
            } else if (!url.isEmpty()) {
                Log.i("urlfb", "processVideo " + url);
                ((BrowserActivity) act).changeColorFloat(act, url, "normal");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPageFinished(WebView inView, String url) {
        // Reinjects the same prepareVideo script, because inline videos can be added after
        // onPageStarted ran.
        inView.loadUrl("javascript:(function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo')" +
                " > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse" +
                "(el[i].dataset.store);el[i].setAttribute('onClick', 'browser.processVideo(" + '\"' + "'+jsonData['src']+'" + '\"' + "," + '\"' + "'+jsonData['videoID']+'" + '\"' + ");');}}})()");
        inView.loadUrl("javascript:( window.onload=prepareVideo;)()");
        // Twitter pages are reported from here, by page URL, rather than from a media resource
        // URL.
        if (url.contains("twitter")) {
            ((BrowserActivity) act).changeColorFloatTw(act, url, "normal");
        }
        // Passing true also clears cached files on disk, so every page finish empties the
        // WebView's cache.
        inView.clearCache(true);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        Log.i("allurl", url);
        // Injection is repeated for every loaded resource, which catches video elements added
        // dynamically after the page has finished.
        view.loadUrl("javascript:(function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo')" +
                " > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse" +
                "(el[i].dataset.store);el[i].setAttribute('onClick', 'browser.processVideo(" + '\"' + "'+jsonData['src']+'" + '\"' + "," + '\"' + "'+jsonData['videoID']+'" + '\"' + ");');}}})()");
        view.loadUrl("javascript:( window.onload=prepareVideo;)()");
        if (url.contains("https://instagram.flhe9-1.fna.fbcdn.net") || url.contains("https://instagram.flhe9-2.fna.fbcdn.net")
                || url.contains("https://instagram.flhe8-1.fna.fbcdn.net") || url.contains("https://instagram.flhe8-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe7-1.fna.fbcdn.net") || url.contains("https://instagram.flhe7-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe6-1.fna.fbcdn.net") || url.contains("https://instagram.flhe6-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe5-1.fna.fbcdn.net") || url.contains("https://instagram.flhe5-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe4-1.fna.fbcdn.net") || url.contains("https://instagram.flhe4-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe3-1.fna.fbcdn.net") || url.contains("https://instagram.flhe3-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe2-1.fna.fbcdn.net") || url.contains("https://instagram.flhe2-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe1-1.fna.fbcdn.net") || url.contains("https://instagram.flhe1-2.fna.fbcdn.net") ||
                url.contains("https://instagram.flhe0-1.fna.fbcdn.net") || url.contains("https://instagram.flhe0-2.fna.fbcdn.net")) {

            // Only .mp4 resources from these Instagram CDN hosts are forwarded; images from the
            // same hosts are ignored.
            if (url.contains(".mp4")) {
                ((BrowserActivity) act).changeColorFloat(act, url, "normal");
            }
        }

        //like
        if (url.contains("https://video.like.video/eu_live")) {

            if (url.contains(".mp4")) {
                ((BrowserActivity) act).changeColorFloat(act, url, "normal");
            }
        }
        if (url.contains("https://v16m.tiktokcdn.com/") || url.contains("https://p16-tiktokcdn-com.akamaized.net") || url.contains("https://v16m.tiktokcdn.com")
                || url.contains("https://v19.tiktokcdn.com/") || url.contains("https://p16-tiktok-va.ibyteimg.com/")
                || url.contains("https://p16-tiktokcdn-com.akamaized.net/")
                || url.contains("https://p16-tiktok-sg.ibyteimg.com/")
        ) {

            // TikTok resources qualify by the "video_mp4" marker, not by a file extension.
            if (url.contains("video_mp4")) {
                ((BrowserActivity) act).changeColorFloat(act, url, "normal");
            }
        }
        // The length check guarantees that list[3] through list[6] exist.
        if (url.contains("/video.php?href=https%3A%2F%2Fwww.facebook.com%2F") && url.split("%").length > 6) {
            // rebuild the mobile facebook URL from the encoded path segments: 2Fwww.facebook.com,
            // then three 2F-prefixed parts
            String[] list = url.split("%");

            // Example: for href=https%3A%2F%2Fwww.facebook.com%2Fpage%2Fvideos%2F123%26x, list[3]
            // is "2Fwww.facebook.com" and list[4..6] are "2Fpage", "2Fvideos" and "2F123".
            String a = list[3];
            String b = list[4];
            String c = list[5];
            String d = list[6];
            StringBuilder x = new StringBuilder(a);
            // Deleting five characters strips "2Fwww", leaving ".facebook.com".
            x.deleteCharAt(0);
            x.deleteCharAt(0);
            x.deleteCharAt(0);
            x.deleteCharAt(0);
            x.deleteCharAt(0);
            String new_a = x.toString();

            StringBuilder y = new StringBuilder(b);
            // Each later segment loses only its leading "2F", so "2Fpage" becomes "page".
            y.deleteCharAt(0);
            y.deleteCharAt(0);
            String new_b = y.toString();

            StringBuilder z = new StringBuilder(c);
            z.deleteCharAt(0);
            z.deleteCharAt(0);
            String new_c = z.toString();

            StringBuilder r = new StringBuilder(d);
            r.deleteCharAt(0);
            r.deleteCharAt(0);
            String new_d = r.toString();

            String facebookUrl = "https://m" + new_a + "/" + new_b + "/" + new_c + "/" + new_d;
            ((BrowserActivity) act).changeColorFloat(act, facebookUrl, "normal");
        }
        //new FB url
        if ((url.contains("https://video.flhe9-1.fna.fbcdn.net") || url.contains("https://video.flhe9-2.fna.fbcdn.net")
                || url.contains("https://video.flhe8-1.fna.fbcdn.net") || url.contains("https://video.flhe8-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe7-1.fna.fbcdn.net") || url.contains("https://video.flhe7-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe6-1.fna.fbcdn.net") || url.contains("https://video.flhe6-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe5-1.fna.fbcdn.net") || url.contains("https://video.flhe5-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe4-1.fna.fbcdn.net") || url.contains("https://video.flhe4-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe3-1.fna.fbcdn.net") || url.contains("https://video.flhe3-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe2-1.fna.fbcdn.net") || url.contains("https://video.flhe2-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe1-1.fna.fbcdn.net") || url.contains("https://video.flhe1-2.fna.fbcdn.net") ||
                url.contains("https://video.flhe0-1.fna.fbcdn.net") || url.contains("https://video.flhe0-2.fna.fbcdn.net"))) {
            if (url.contains(".mp4")) {
                if (url.contains("bytestart") || url.contains("byteend")) {
                    int a = url.lastIndexOf("bytestart");
                    String x = url.substring(0, a);
                    x = x.replace("video", "scontent");
                    Log.i("url newfb if", " " + x);
                    ((BrowserActivity) act).changeColorFloat(act, x, "normal");
                } else {
                    Log.i("url newfb else", " " + url);
                    ((BrowserActivity) act).changeColorFloat(act, url, "normal");
                }
            }


        }
    }


    @Override
    public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
        // The user decides whether the POST is resent: OK sends resend and Cancel sends
        // dontResend.
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setTitle("Form resubmission?");
        builder.setMessage("Do you want to resubmit?").setCancelable(true)
                .setPositiveButton(act.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        resend.sendToTarget();
                    }
                })
                .setNegativeButton(act.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dontResend.sendToTarget();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("urlover", url);
        // Any URL that does not start with "http" or "file" (the "https" test is already covered
        // by "http") goes to an ACTION_VIEW chooser. Returning true stops the WebView from loading
        // it; false lets the WebView load web and file URLs itself.
        if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            act.startActivity(Intent.createChooser(intent, "Share"));
            return true;
        } else {
            Log.i("urloverride", "" + url);
            return false;
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);

        // On API 23 and later, only ERROR_CONNECT produces a toast; every other error code just
        // falls through to break.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (errorCode) {
                case ERROR_CONNECT:
                    Toast.makeText(act, "This site is blocked in your country", Toast.LENGTH_SHORT).show();
                default:
                    break;
            }

        }
    }

}
