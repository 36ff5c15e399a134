/*
 * Starts whichever activity the manifest names as launcher on a 360x640dp xhdpi screen with native
 * graphics. It prints every visible view with its id, text and bounds. It then clicks the views
 * listed in launch.click, one at a time, letting background posts settle after each. If a dialog
 * is still showing, it prints that dialog's views too. When launch.png is set, it paints the
 * activity window into a bitmap, dims it and draws the dialog on top if one shows, and writes the
 * result as a PNG.
 */
package com.taldatia.instadownloader.all.videodownloader.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: launches the app's launcher activity under Robolectric and prints the visible views' texts.
 * The class name matches none of surefire's default includes, so it only runs when asked for:
 *   mvn -q test -Dtest=LaunchApp [-Dlaunch.click=open_sheet,open_menu] [-Dlaunch.png=target/launch.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The package manager's launch intent gives null when no activity is marked as launcher.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new AssertionError("no launcher activity in the manifest");
        // Class.forName returns Class<?>, so narrowing it to an Activity class is an unchecked
        // cast.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The launch intent itself is passed, so the activity sees the same action and categories
        // as a real launch.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        System.out.println("== " + cls.getName());
        dump(activity.getWindow().getDecorView(), "");

        // The default "" splits to a single empty name that is skipped. For example,
        // "open_sheet,open_menu" clicks two views in that order.
        for (String id : System.getProperty("launch.click", "").split(",")) {
            if (id.isEmpty()) continue;
            View v = activity.findViewById(id(activity, id));
            System.out.println("== click " + id);
            v.performClick();
            settle();
        }
        // The latest dialog may already be dismissed, so it is printed and drawn only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getName());
            dump(dialog.getWindow().getDecorView(), "");
        }

        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. At 360dp wide and xhdpi's density
            // factor of 2, it is 720 pixels wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null && dialog.isShowing()) {  // a dialog is its own window: draw it on top
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                // The dim is drawn only when the dialog asks for it. A dimAmount of 0.5 gives
                // alpha round(127.5) = 128 in black over the activity.
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(255 * lp.dimAmount), 0, 0, 0));
                }
                // The dialog's decor view is drawn from the canvas origin, not from its window's
                // position.
                dialog.getWindow().getDecorView().draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(new File(png))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== wrote " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }
    }

    /** Runs the main looper until background work (e.g. Glide) has had a chance to post back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling with 25 ms sleeps give background threads about half a second to
        // post results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(Activity a, String name) {
        // getIdentifier returns 0 for an unknown name, and the check turns that into a clear
        // error.
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    private static void dump(View v, String indent) {
        // Views that are not shown or have no on-screen area are skipped together with all their
        // children, since the return comes before the recursion.
        if (!v.isShown()) return;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Generated ids have no resource entry, so the lookup throws and the line is
                // printed without a name.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getContentDescription() != null) line.append(" desc=\"").append(v.getContentDescription()).append('"');
        // toShortString prints the bounds as [left,top][right,bottom] in window pixels.
        line.append(' ').append(r.toShortString());
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of children is indented two more spaces than its parent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
