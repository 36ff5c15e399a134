/*
 * Robolectric tests of the main screen. The first test checks which screen or browser page each
 * button opens. The others serve a page and a video from the local test server, type the page's
 * link and press download, then poll until the saved file or a toast appears. Saved videos are
 * expected in the SVD2020 folder of external storage, named after the title found in the page. The
 * page's title becomes the file name and the linked bytes become its content.
 */
package com.taldatia.instadownloader.all.videodownloader;

import static com.taldatia.instadownloader.all.videodownloader.TestSupport.folder;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.hasContent;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.serve;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.url;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.video;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.taldatia.instadownloader.all.videodownloader.WAStatus.MainActivityWA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are inflated and
     * respond to clicks.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * This only starts a download and does not wait for it, so callers check results through
     * waitUntil rather than right after the click.
     */
    private void download(MainActivity activity, String link) {
        ((EditText) activity.findViewById(R.id.linkText)).setText(link);
        activity.findViewById(R.id.downloadBtn).performClick();
    }

    @Test
    public void homeOpensEverySiteAndScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.likeeBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // started screen in order.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("link").contains("likee"));

        // The two arrays are parallel: clicking buttons[i] must start screens[i]. The order
        // matters because each check consumes one started intent.
        int[] buttons = {R.id.downloadedBtn, R.id.walletBtn, R.id.whatsappBtn};
        Class<?>[] screens = {Downloaded.class, WalletActivity.class, MainActivityWA.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // A link of only spaces is refused straight away: the toast is read with no wait.
        download(activity, "  ");
        assertEquals("Please Paste URL First", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void instagramLinkSavesThePagesOgVideo() throws Exception {
        // The 50,000 patterned bytes let the saved file be compared byte for byte with what was
        // served.
        byte[] clip = video(50_000);
        // "https" in the path keeps the downloader from rewriting the link to https.
        serve("/https-insta.mp4", clip);
        // The page carries og:title and og:video tags. The test expects the file "My clip.mp4",
        // the title plus ".mp4", holding the bytes at the og:video link.
        serve("/instagram/p/1", "<html><head>\n"
                + "<meta property=\"og:type\" content=\"video\" /><meta property=\"og:title\" content=\"My clip\" />\n"
                + "<meta property=\"og:video\" content=\"" + url("/https-insta.mp4") + "\" />\n"
                + "</head></html>\n");
        download(start(), url("/instagram/p/1"));

        // waitUntil idles the main looper between checks and gives up after 20 seconds.
        waitUntil("the Instagram video saved", () -> hasContent(new File(folder("SVD2020"), "My clip.mp4"), clip));
    }

    @Test
    public void instagramPageWithoutVideoSaysWrongUrl() throws Exception {
        // The page has a title but no og:video tag, and the title's attribute is split across a
        // line break.
        serve("/instagram/p/private", "<html><head><meta property=\"og:title\"\n content=\"Private\" /></head></html>\n");
        download(start(), url("/instagram/p/private"));
        waitUntil("the wrong-URL toast", () ->
                "Wrong Video URL or Private Video Can't be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // The folder must exist for list() to give an array, and it must hold no file: the failed
        // page saved nothing.
        assertEquals(0, folder("SVD2020").list().length);
    }

    @Test
    public void tiktokLinkSavesTheVideoDataUrl() throws Exception {
        byte[] clip = video(40_000);
        serve("/https-tiktok.mp4", clip);
        // The link sits in videoData.itemInfos.urls, and its text "Nice clip" becomes the file
        // name "Nice clip.mp4".
        serve("/tiktok/v/1", "<script>window.__INIT_PROPS__ = {\"videoData\":{\"itemInfos\":{\"urls\":[\""
                + url("/https-tiktok.mp4") + "\"],\"text\":\"Nice clip\"},\"authorName\":\"#1 fan\"}}</script>\n");
        download(start(), url("/tiktok/v/1"));

        // The test is done only when the file is complete and the success toast is the latest one.
        waitUntil("the TikTok video saved", () -> hasContent(new File(folder("SVD2020"), "Nice clip.mp4"), clip)
                && "Successfully Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tiktokPageWithoutVideoUrlSaysWrongUrl() throws Exception {
        // There are two failure shapes: a page with no videoData at all, and one whose itemInfos
        // has no urls.
        serve("/tiktok/v/none", "<html><body>Video unavailable</body></html>\n");
        serve("/tiktok/v/nourls", "<script>{\"videoData\":{\"itemInfos\":{}}}</script>\n");
        for (String page : new String[] {"/tiktok/v/none", "/tiktok/v/nourls"}) {
            // The reset keeps the first page's toast from satisfying the wait for the second page.
            ShadowToast.reset();
            download(start(), url(page));
            waitUntil("the wrong-URL toast", () ->
                    "Wrong Video URL or Private Video Can't be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
