/*
 * Robolectric test of the PIN-locked screen for hidden videos, over two visits. The first visit
 * sets a five-digit PIN together with a name. The second finds the PIN kept, rejects a wrong one,
 * and opens a forgot dialog that shows the PIN only for the name given. After unlocking, it lists
 * the file in .SVD2020, and Unhide moves that file to SVD2020. Row and menu helpers come from
 * DownloadedTest.
 */
package com.taldatia.instadownloader.all.videodownloader;

import static com.taldatia.instadownloader.all.videodownloader.DownloadedTest.menu;
import static com.taldatia.instadownloader.all.videodownloader.DownloadedTest.name;
import static com.taldatia.instadownloader.all.videodownloader.DownloadedTest.rows;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.file;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.folder;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.video;
import static com.taldatia.instadownloader.all.videodownloader.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    /**
     * Runs before each test, so every test gets a media provider that accepts deletes and an empty
     * FileProvider root cache.
     */
    @Before
    public void freshStorage() throws ReflectiveOperationException {
        TestSupport.freshStorage();
    }

    /**
     * Each call builds a new activity. Only state kept outside the activity carries from the first
     * visit to the second.
     */
    private static WalletActivity start() {
        return Robolectric.buildActivity(WalletActivity.class).setup().get();
    }

    /**
     * The Email field takes the name that the forgot dialog later checks.
     */
    private static void enter(WalletActivity activity, String pin, String name) {
        ((EditText) activity.findViewById(R.id.PIN)).setText(pin);
        ((EditText) activity.findViewById(R.id.Email)).setText(name);
        activity.findViewById(R.id.Next).performClick();
    }

    private static String text(WalletActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstVisitSetsThePinThenItUnlocksAndForgotTellsIt() throws Exception {
        WalletActivity first = start();
        assertEquals("Please Select Your PIN", text(first, R.id.PINText));
        assertEquals(View.VISIBLE, first.findViewById(R.id.EmailLayout).getVisibility());
        // A four-digit PIN is refused with a toast, and the PIN form stays up.
        enter(first, "1234", "Ann");
        assertEquals("PIN should be 5 digits", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, first.findViewById(R.id.PINLayout).getVisibility());
        enter(first, "12345", "Ann");
        assertEquals(View.GONE, first.findViewById(R.id.PINLayout).getVisibility());

        // The file is made before the second start so the unlocked list includes it.
        File hidden = file(".SVD2020", "secret.mp4", video(100), 1_000_000L);
        WalletActivity later = start();
        // The name field is hidden on the second visit because a PIN now exists.
        assertEquals(View.GONE, later.findViewById(R.id.EmailLayout).getVisibility());
        enter(later, "99999", "");
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, later.findViewById(R.id.PINLayout).getVisibility());

        // In the dialog, a wrong name gives a retry message, while "Ann", the name set at the
        // first visit, reveals "PIN: 12345".
        later.findViewById(R.id.ForgotText).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        TextView answer = forgot.findViewById(R.id.PINText2);
        ((EditText) forgot.findViewById(R.id.rename_file_text)).setText("Bob");
        forgot.findViewById(R.id.rename_button).performClick();
        assertEquals("Please Type Correct name.", answer.getText().toString());
        ((EditText) forgot.findViewById(R.id.rename_file_text)).setText("Ann");
        forgot.findViewById(R.id.rename_button).performClick();
        assertEquals("PIN: 12345", answer.getText().toString());
        forgot.dismiss();

        // The right PIN hides the form and shows the hidden file as the first row.
        enter(later, "12345", "");
        assertEquals(View.GONE, later.findViewById(R.id.PINLayout).getVisibility());
        assertEquals("secret.mp4", name(rows(later), 0));

        menu(later, "Unhide");
        // Unhide finishes off the main thread, so the test polls until the list is empty.
        waitUntil("the list emptied", () -> rows(later).getAdapter().getItemCount() == 0);
        assertTrue(new File(folder("SVD2020"), "secret.mp4").exists());
        assertFalse(hidden.exists());
        // The media store's delete must have run on a thread other than the test thread, which is
        // the one running the main looper.
        assertNotSame(Thread.currentThread(), TestSupport.LegacyMediaStore.deletedOn);

        // Night mode shows its overlay layout.
        later.nightOn();
        assertEquals(View.VISIBLE, later.findViewById(R.id.NightMoodLayout).getVisibility());
    }
}
