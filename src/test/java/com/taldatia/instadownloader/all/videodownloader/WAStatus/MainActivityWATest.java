/*
 * Robolectric test of the status screen. It writes status files under two apps' Media/.Statuses
 * folders, opens the screen and walks through it. Back first hides the tutorial image instead of
 * leaving. Each tab lists its own folder without the .nomedia file, and the save button copies a
 * status into SVD2020. Once the tutorial is gone, back finishes the activity.
 */
package com.taldatia.instadownloader.all.videodownloader.WAStatus;

import static com.taldatia.instadownloader.all.videodownloader.TestSupport.laidOut;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.taldatia.instadownloader.all.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWATest {

    /**
     * For example, status("WhatsApp", "clip.mp4", 300) writes 300 zero bytes to
     * WhatsApp/Media/.Statuses/clip.mp4 under external storage, creating the folders first.
     */
    private static File status(String app, String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), app + "/Media/.Statuses/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** The laid-out status list of the tab that shows. */
    private static RecyclerView list(MainActivityWA activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // instantiateItem gives the fragment of the page on show. Laying out the list is needed
        // because a RecyclerView that has not been laid out has no row views for getChildAt.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return laidOut(page.requireView().findViewById(R.id.statusList));
    }

    /**
     * The row is a child index of the laid-out list, so only rows that fit the 720-pixel layout
     * can be read.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.statusName)).getText().toString();
    }

    @Test
    public void tabsListEachAppsStatusesAndSaveCopiesIntoTheDownloadFolder() throws Exception {
        File video = status("WhatsApp", "clip.mp4", 300);
        status("WhatsApp", "photo.jpg", 200);
        // .nomedia is written so that the count of 2 below proves it is left out of the list.
        status("WhatsApp", ".nomedia", 0);
        status("WhatsApp Business", "shop.jpg", 100);
        MainActivityWA activity = Robolectric.buildActivity(MainActivityWA.class).setup().get();

        View tutorial = activity.findViewById(R.id.TuImage);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // With the tutorial showing, back only hides it, and the activity keeps running.
        activity.onBackPressed();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertFalse(activity.isFinishing());

        RecyclerView whatsapp = list(activity);
        assertEquals(2, whatsapp.getAdapter().getItemCount());
        // The test does not fix the listing order, so it finds the row holding clip.mp4 before
        // pressing save.
        int row = name(whatsapp, 0).equals("clip.mp4") ? 0 : 1;
        whatsapp.getChildAt(row).findViewById(R.id.statusSave).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "SVD2020/clip.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Selecting the second tab and idling the looper lets the pager show the business folder's
        // page.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView business = list(activity);
        assertEquals(1, business.getAdapter().getItemCount());
        assertEquals("shop.jpg", name(business, 0));

        // With the tutorial already hidden, back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
