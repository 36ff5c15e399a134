/*
 * Robolectric tests that drive BrowserActivity the way a user would. They check the title and
 * buttons for a site, catching video links through the activity's WebViewClient hooks, saving a
 * caught video from the download sheet, and the Twitter paste-and-lookup flow. The Twitter flow
 * runs against a media-info server started by the test. Saved files are checked by polling,
 * because saving finishes only after the test's click returns.
 */
package com.taldatia.instadownloader.all.videodownloader;

import static com.taldatia.instadownloader.all.videodownloader.TestSupport.answer;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.laidOut;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.route;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.savedIn;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.serve;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.url;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.video;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatia.instadownloader.all.videodownloader.View.WebViewClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Runs once before any test, so that every activity built here sends its media-info lookups to
     * the local route instead of a real service.
     */
    @BeforeClass
    public static void mediaInfoServer() {
        // The test's own media-info server: a known tweet answers like the stubs/ server, others fail.
        System.setProperty("mediainfo.url", url("/"));
        route("/json", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Given the operator precedence, the answer is 500 when there is no query or when the
            // query names neither tweet; for example, status/1 gets 500 and the activity shows the
            // failure toast.
            if (query == null || !query.contains("status/42") && !query.contains("status/7")) {
                answer(exchange, 500, new byte[0]);
                return;
            }
            // Tweet 7 has only an HLS playlist.
            String mp4 = query.contains("status/7") ? ""
                    : ",{\"url\":\"" + url("/tw.mp4") + "\",\"format_id\":\"http-832\",\"ext\":\"mp4\"}";
            // Both tweets answer with id 42 and the same title; only their formats differ.
            String json = "{\"id\":\"42\",\"title\":\"A tweet\",\"thumbnail\":\"\",\"url\":\"" + url("/tw.mp4") + "\","
                    + "\"formats\":[{\"url\":\"" + url("/tw.m3u8") + "\",\"format_id\":\"hls\",\"ext\":\"m3u8\"}" + mp4 + "]}";
            answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * setup() takes the activity through create, start and resume; the link extra is the page it
     * loads first.
     */
    private BrowserActivity start(String link) {
        return Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("link", link)).setup().get();
    }

    /**
     * The cast exposes the app's own client type, so the tests can call its page and resource
     * hooks directly without real page loads.
     */
    private static WebViewClient client(BrowserActivity activity) {
        return (WebViewClient) shadowOf(activity.webview).getWebViewClient();
    }

    /** The rows of the download sheet that is showing, laid out. */
    private static RecyclerView sheetRows() {
        // Picks the most recent dialog, which must be the download sheet and must be showing.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return laidOut(sheet.findViewById(R.id.rec_bottomsheet));
    }

    /**
     * A TikTok link sets the title to TikTok. Refresh must load the same address again,
     * Downloading must open the Downloading screen, and Home must finish the activity.
     */
    @Test
    public void titleFollowsTheSiteAndButtonsWork() {
        BrowserActivity activity = start("https://www.tiktok.com/foryou");
        assertEquals("TikTok", ((TextView) activity.findViewById(R.id.TextTitle)).getText().toString());
        assertEquals("https://www.tiktok.com/foryou", shadowOf(activity.webview).getLastLoadedUrl());

        activity.findViewById(R.id.Refresh).performClick();
        assertEquals("https://www.tiktok.com/foryou", shadowOf(activity.webview).getLastLoadedUrl());
        activity.findViewById(R.id.Downloading).performClick();
        assertEquals(Downloading.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.Home).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void caughtVideoIsSavedFromTheSheet() throws Exception {
        BrowserActivity activity = start("https://m.facebook.com");
        assertEquals("Facebook", ((TextView) activity.findViewById(R.id.TextTitle)).getText().toString());
        View downloadBtn = activity.findViewById(R.id.DownloadBtn);
        WebView webView = activity.webview;

        // A new page start leaves the download button hidden, and clicking it with no caught URL
        // shows the Invalid URL toast.
        client(activity).onPageStarted(webView, "https://m.facebook.com/watch", null);
        assertEquals(View.GONE, downloadBtn.getVisibility());
        downloadBtn.performClick();
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());

        // Any video resource the client recognises makes the download button visible.
        client(activity).onLoadResource(webView, "https://v16m.tiktokcdn.com/obj/video_mp4/1");
        assertEquals(View.VISIBLE, downloadBtn.getVisibility());
        // The embedded player's encoded href is turned into an m.facebook.com address without the
        // trailing slash.
        client(activity).onLoadResource(webView, "https://www.facebook.com/plugins/video.php?href=https%3A%2F%2Fwww.facebook.com%2Fann%2Fvideos%2F123%2F");
        assertEquals("https://m.facebook.com/ann/videos/123", activity.DownloadURL);
        // The CDN host changes from video. to scontent., and the byte-range parameters are
        // dropped, leaving a bare "?" at the end.
        client(activity).onLoadResource(webView, "https://video.flhe9-1.fna.fbcdn.net/v/clip.mp4?bytestart=0&byteend=99");
        assertEquals("https://scontent.flhe9-1.fna.fbcdn.net/v/clip.mp4?", activity.DownloadURL);

        // A 30 000-byte clip is served locally and handed to processVideo. The sheet should then
        // list exactly one row, whose download must write these exact bytes into SVD2020.
        byte[] clip = video(30_000);
        serve("/caught.mp4", clip);
        client(activity).processVideo(url("/caught.mp4"), "7");
        downloadBtn.performClick();
        RecyclerView rows = sheetRows();
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.btn_download).performClick();
        waitUntil("the caught video saved", () -> savedIn("SVD2020", clip));
    }

    /**
     * After a finished Twitter page, the download button opens a paste dialog. Blank text, a
     * lookup answered with 500, and a tweet with only HLS each give a toast; tweet 42 opens a
     * sheet that lists only its mp4 format.
     */
    @Test
    public void twitterLookupListsTheMp4FormatsAndSavesOne() throws Exception {
        byte[] clip = video(20_000);
        serve("/tw.mp4", clip);
        BrowserActivity activity = start("https://mobile.twitter.com");
        client(activity).onPageFinished(activity.webview, "https://mobile.twitter.com/home");

        AlertDialog paste = pasteDialog(activity, "   ");
        assertEquals("Please Paste URL First", ShadowToast.getTextOfLatestToast());
        paste.dismiss();

        pasteDialog(activity, "https://twitter.com/someone/status/1");
        waitUntil("the failure toast", () -> "Failed! Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing toasts keeps the next wait from passing on the toast left by the status/1
        // attempt.
        ShadowToast.reset();
        pasteDialog(activity, "https://twitter.com/someone/status/7");
        waitUntil("the failure toast for HLS only", () -> "Failed! Please Try Again".equals(ShadowToast.getTextOfLatestToast()));

        pasteDialog(activity, "https://twitter.com/someone/status/42");
        // The sheet shows only after the lookup answers, so the test waits for a showing dialog
        // that contains the sheet's list.
        waitUntil("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rec_bottomsheet) != null);
        RecyclerView rows = sheetRows();
        // Tweet 42 offers an m3u8 and an mp4 format, yet only one row is listed.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("A tweet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_pop_up_title)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.btn_download).performClick();
        waitUntil("the tweet's video saved", () -> savedIn("SVD2020", clip));
    }

    /**
     * Opens the paste dialog, types the text and presses its download button. It returns the
     * dialog so that a caller can dismiss it.
     */
    private static AlertDialog pasteDialog(BrowserActivity activity, String text) {
        activity.findViewById(R.id.DownloadBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.TwitterURL)).setText(text);
        dialog.findViewById(R.id.TwitterDownload).performClick();
        return dialog;
    }
}
