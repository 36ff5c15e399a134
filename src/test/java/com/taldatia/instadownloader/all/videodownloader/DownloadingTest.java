/*
 * Robolectric tests of Fetch, driven through the Downloading screen and backed by a local HTTP
 * server and OkHttpDownloader. They cover pausing a slow download and resuming it with a Range
 * header, retrying after a 404, and refusing a second request with the same URL and file. Every
 * Fetch built here shares the process-wide download list, so one test's download can still be
 * removed through a new instance.
 */
package com.taldatia.instadownloader.all.videodownloader;

import static com.taldatia.instadownloader.all.videodownloader.TestSupport.answer;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.folder;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.hasContent;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.laidOut;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.route;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.url;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.video;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Error;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Fetch;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchConfiguration;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Request;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadingTest {
    /**
     * The server thread adds to this list while the test reads it, so it is a concurrent list; a
     * request without a Range header is stored as the text "null".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();

    /** Serves body in 4 KB pieces, 100 ms apart, from the Range header's offset when one is sent. */
    private void serveSlowly(String path, byte[] body) {
        route(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The pattern keeps the first number: "bytes=8192-" gives 8192.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            // With 8192 bytes already on disk, the server answers 206 with the 90 112 bytes that
            // remain of the 98 304-byte clip, and Fetch appends them.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    // At 4 KB per 100 ms the 96 KB clip takes about 2.4 s, which is slow enough to
                    // pause mid-way.
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException stopped) {
                // the app closed the connection (pause)
            }
        });
    }

    /**
     * Every call builds a new Fetch, but the download list, listeners and worker pool are shared
     * by all instances.
     */
    private static Fetch fetch() {
        return Fetch.Impl.getInstance(new FetchConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setDownloadConcurrentLimit(10)
                .setHttpDownloader(new OkHttpDownloader(Downloader.FileDownloaderType.SEQUENTIAL))
                .build());
    }

    private static File enqueue(String path) {
        // The file is named after the path without its leading slash, inside SVD2020; the enqueue
        // callbacks are ignored.
        File file = new File(folder("SVD2020"), path.substring(1));
        fetch().enqueue(new Request(url(path), file.getPath()), request -> { }, error -> { });
        return file;
    }

    /** The laid-out row of the download saved as name, or null. */
    private static View row(Downloading activity, String name) {
        // Only rows that are laid out are searched; null means no row with that name is visible.
        RecyclerView list = laidOut(activity.findViewById(R.id.downloadsList));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.downloadName)).getText())) return row;
        }
        return null;
    }

    private static String status(Downloading activity, String name) {
        View row = row(activity, name);
        // A missing row gives "", so the waits keep polling instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.downloadStatus)).getText().toString();
    }

    private static void click(Downloading activity, String name, int button, String label) {
        TextView action = row(activity, name).findViewById(button);
        // Asserting the label first confirms the row's state (Pause, Resume, Retry or Remove)
        // before the click.
        assertEquals(label, action.getText().toString());
        action.performClick();
    }

    @Test
    public void slowDownloadPausesResumesAndIsRemoved() throws Exception {
        byte[] clip = video(96 * 1024);
        serveSlowly("/slow.mp4", clip);
        Downloading activity = Robolectric.buildActivity(Downloading.class).setup().get();
        File file = enqueue("/slow.mp4");

        // The percent must be at least 1, so the pause comes after some bytes have been written.
        waitUntil("the download under way", () -> status(activity, "slow.mp4").matches("DOWNLOADING [1-9]\\d*%"));
        click(activity, "slow.mp4", R.id.downloadAction, "Pause");
        waitUntil("the download paused", () -> status(activity, "slow.mp4").startsWith("PAUSED"));
        assertTrue(file.length() < clip.length);

        // Resume starts a new run, which sends a Range header from the end of the partial file.
        click(activity, "slow.mp4", R.id.downloadAction, "Resume");
        waitUntil("the download finished", () -> status(activity, "slow.mp4").equals("COMPLETED 100%"));
        assertTrue(hasContent(file, clip));
        // resumed from where the partial file ended, not from the start
        String resumedFrom = ranges.get(ranges.size() - 1);
        // The last request must ask for a non-zero offset, such as "bytes=40960-".
        assertTrue(resumedFrom, resumedFrom.matches("bytes=[1-9]\\d*-"));

        click(activity, "slow.mp4", R.id.downloadRemove, "Remove");
        waitUntil("the row removed", () -> row(activity, "slow.mp4") == null);
        // Removing takes the row off the list but keeps the file.
        assertTrue(file.exists());
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        byte[] clip = video(10_000);
        AtomicInteger calls = new AtomicInteger();
        // The first request gets 404, which ends that run as FAILED; every later request gets the
        // clip.
        route("/flaky.mp4", exchange -> answer(exchange, calls.getAndIncrement() == 0 ? 404 : 200, clip));
        Downloading activity = Robolectric.buildActivity(Downloading.class).setup().get();
        File file = enqueue("/flaky.mp4");

        waitUntil("the 404 failing the download", () -> status(activity, "flaky.mp4").startsWith("FAILED"));
        // Retry resets the byte count to zero, so the second request downloads the whole clip from
        // the start.
        click(activity, "flaky.mp4", R.id.downloadAction, "Retry");
        waitUntil("the retry finishing", () -> status(activity, "flaky.mp4").equals("COMPLETED 100%"));
        assertTrue(hasContent(file, clip));
    }

    @Test
    public void aRequestStillRunningIsRefused() throws Exception {
        serveSlowly("/twice.mp4", video(64 * 1024));
        File file = new File(folder("SVD2020"), "twice.mp4");
        AtomicInteger accepted = new AtomicInteger();
        Error[] refused = new Error[2];
        // Both requests share one URL and file, so they share one id. The slow server keeps the
        // first one running, which gets the second refused with REQUEST_ALREADY_EXIST.
        for (int i = 0; i < 2; i++) {
            int attempt = i;
            fetch().enqueue(new Request(url("/twice.mp4"), file.getPath()),
                    request -> accepted.incrementAndGet(), error -> refused[attempt] = error);
        }
        waitUntil("both answers", () -> accepted.get() == 1 && refused[1] != null);
        assertNull(refused[0]);
        assertEquals(Error.REQUEST_ALREADY_EXIST, refused[1]);
        // Removing the download takes it off the process-wide list and stops its transfer at the
        // next read.
        fetch().remove(new Request(url("/twice.mp4"), file.getPath()).getId());
    }
}
