/*
 * Robolectric tests of the Downloaded screen, which lists the video files in SVD2020. Storage is
 * reset before each test, and files are created with chosen sizes and times. The tests cover the
 * empty view, video-only listing and its order, play and share intents, and renaming, hiding and
 * deleting through each row's menu.
 */
package com.taldatia.instadownloader.all.videodownloader;

import static com.taldatia.instadownloader.all.videodownloader.TestSupport.clickMenuItem;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.file;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.folder;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.laidOut;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.video;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadedTest {

    @Before
    public void freshStorage() throws ReflectiveOperationException {
        TestSupport.freshStorage();
    }

    private static Downloaded start() {
        return Robolectric.buildActivity(Downloaded.class).setup().get();
    }

    /** The laid-out list of saved videos. */
    static RecyclerView rows(android.app.Activity activity) {
        // The list is laid out before use, so its child views exist for the lookups that follow.
        return laidOut(activity.findViewById(R.id.recyclerViewMedia));
    }

    static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvFileName)).getText().toString();
    }

    /** Opens the first row's menu and clicks the item titled title. */
    static void menu(android.app.Activity activity, String title) {
        rows(activity).getChildAt(0).findViewById(R.id.MenuBTN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickMenuItem(title);
    }

    @Test
    public void listsOnlyVideosNewestFirstAndPlaysAndShares() throws Exception {
        Downloaded empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyView).getVisibility());

        // The last argument sets the file's time; newer.webm gets the larger one and must come
        // first. notes.txt is not a video, so the list has two rows.
        File older = file("SVD2020", "older.mp4", video(2048), 1_000_000L);
        file("SVD2020", "newer.webm", video(1024), 2_000_000L);
        file("SVD2020", "notes.txt", video(10), 3_000_000L);
        Downloaded activity = start();
        RecyclerView list = rows(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer.webm", name(list, 0));
        assertEquals("older.mp4", name(list, 1));
        // The 2048-byte file must be shown as "2 Kb".
        assertEquals("2 Kb", ((TextView) list.getChildAt(1).findViewById(R.id.tvFileSize)).getText().toString());

        list.getChildAt(1).findViewById(R.id.playbtn).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(older.getAbsolutePath(), play.getData().getPath());

        // Share must open a chooser that wraps an ACTION_SEND intent, whose stream is a content
        // URI from the app's provider authority.
        menu(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", stream.getScheme());
        assertEquals("com.taldatia.instadownloader.all.videodownloader.provider", stream.getAuthority());
    }

    @Test
    public void renamesHidesAndDeletes() throws Exception {
        file("SVD2020", "first.mp4", video(100), 1_000_000L);
        Downloaded activity = start();

        menu(activity, "Rename");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = rename.findViewById(R.id.rename_file_text);
        assertEquals("first.mp4", field.getText().toString());
        // An empty name must set an error on the field and leave the dialog open; only a non-empty
        // name renames the file.
        field.setText("");
        rename.findViewById(R.id.rename_button).performClick();
        assertNotNull(field.getError());
        assertTrue(rename.isShowing());
        field.setText("renamed.mp4");
        rename.findViewById(R.id.rename_button).performClick();
        assertTrue(new File(folder("SVD2020"), "renamed.mp4").exists());
        assertEquals("renamed.mp4", name(rows(activity), 0));

        menu(activity, "Hide");
        // This copy is needed because activity is reassigned below, and the lambda can only
        // capture an effectively final variable.
        Downloaded hiding = activity;
        // Hiding finishes after the click returns, so the test polls until the list is empty.
        waitUntil("the list emptied", () -> rows(hiding).getAdapter().getItemCount() == 0);
        assertTrue(new File(folder(".SVD2020"), "renamed.mp4").exists());
        assertFalse(new File(folder("SVD2020"), "renamed.mp4").exists());
        // The media-store delete recorded by the test double must not have run on the test's
        // thread.
        assertNotSame(Thread.currentThread(), TestSupport.LegacyMediaStore.deletedOn);

        File doomed = file("SVD2020", "doomed.mp4", video(100), 2_000_000L);
        // A new activity is started because the previous list was emptied by the hide step.
        activity = start();
        menu(activity, "Delete");
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("doomed.mp4", ((TextView) delete.findViewById(R.id.txt_file_text)).getText().toString());
        delete.findViewById(R.id.del_button).performClick();
        assertFalse(doomed.exists());
        assertFalse(delete.isShowing());
    }
}
