/*
 * Shows the video files kept under a hidden folder on external storage, behind a PIN overlay that
 * must be passed first. onCreate sets up the PIN screen, a banner ad and a progress dialog, then
 * scans the folder, sorts the videos by modification time and hands the list to AdapterWallet. The
 * public methods each take one File: sharedialog sends it out through a chooser; renamedialog and
 * deletemydialog change it through FileUtils; hidedialog moves it into a visible folder on a
 * worker thread. Every change ends in refresh, which rescans the folder and swaps in a new
 * adapter, so the fields files and adapter always reflect the last scan.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.taldatia.instadownloader.all.videodownloader.Helping.FileUtils;
import com.taldatia.instadownloader.all.videodownloader.Helping.PathAddress;
import com.taldatia.instadownloader.all.videodownloader.Helping.TinyDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WalletActivity extends Activity {
    RecyclerView recyclerView;
    TextView openWallet;
    GridLayoutManager gridLayoutManager;
    public LinearLayout emptyView;
    /**
     * Current sorted scan result given to the adapter; refresh replaces it with a fresh list
     * rather than editing it.
     */
    private List<File> files;
    ImageView BackBtn;
    /**
     * Progress dialog built once in onCreate and reused by hidedialog for each move.
     */
    Dialog dialog;
    EditText PIN, Email;
    RelativeLayout PINLayout;
    TextView PINText, ForgotText;
    LinearLayout EmailLayout;
    File videoFolder;
    AlertDialog.Builder builder;
    ImageView Back, Next;
    RelativeLayout NightMoodLayout;
    private AdapterWallet adapter;
    /**
     * Holds the saved PIN under "myPIN" and the saved name under "FName"; both are written
     * together on first setup.
     */
    TinyDB tinyDB;
    private AdView mAdView;


    String saveFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wallet);

        ForgotText = findViewById(R.id.ForgotText);
        tinyDB = new TinyDB(this);

        ForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotDialog();
            }
        });

        PINLayout = findViewById(R.id.PINLayout);
        // Swallows clicks so they don't reach the views under the PIN overlay
        PINLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner stays hidden until a load succeeds, and each failed load reissues the same
        // request at once.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        EmailLayout = findViewById(R.id.EmailLayout);
        PINText = findViewById(R.id.PINText);
        PIN = findViewById(R.id.PIN);
        Email = findViewById(R.id.Email);

        BackBtn = findViewById(R.id.BackBtn);
        Next = findViewById(R.id.Next);

        // No stored PIN means first use, so the prompt asks the user to choose one instead of
        // entering it.
        if (TextUtils.equals(tinyDB.getString("myPIN"), "")) {
            PINText.setText("Please Select Your PIN");
        }
        // The name field appears only when no name has been saved; it is the answer later checked
        // by the forgot dialog.
        if (TextUtils.equals(tinyDB.getString("FName"), "")) {
            EmailLayout.setVisibility(View.VISIBLE);
        }
        BackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves two modes, chosen by whether a PIN is already stored: setting
                // it up, or unlocking with it.
                String mypin = PIN.getText().toString().trim();
                String myEmail = Email.getText().toString().trim();

                if (TextUtils.equals(tinyDB.getString("myPIN"), "")) {

                    if (TextUtils.equals(mypin, "") || TextUtils.equals(myEmail, "")) {
                        Toast.makeText(WalletActivity.this, "Required all fields", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the length is checked, not that the characters are digits: "1234"
                        // is rejected, while "123456" or "12a45" is accepted and saved.
                        if (mypin.length() < 5) {
                            Toast.makeText(WalletActivity.this, "PIN should be 5 digits", Toast.LENGTH_SHORT).show();
                        } else {
                            tinyDB.putString("myPIN", mypin);
                            tinyDB.putString("FName", myEmail);

                            // Hiding the overlay is what unlocks the list underneath; nothing else
                            // gates it.
                            PINLayout.setVisibility(View.GONE);
                        }
                    }
                } else {

                    if (TextUtils.equals(mypin, "")) {
                        Toast.makeText(WalletActivity.this, "PIN is empty", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(tinyDB.getString("myPIN"), mypin)) {
                        PINLayout.setVisibility(View.GONE);
                    } else {
                        ForgotText.setVisibility(View.VISIBLE);
                        Toast.makeText(WalletActivity.this, "Invalid PIN", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progress_dialog);

        dialog = builder.create();
        // The transparent window background leaves only the progress layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        tinyDB = new TinyDB(this);
        saveFile = PathAddress.pathofdownload(this).getPath();
        // The leading dot makes this a hidden folder; hidedialog moves files out of it into
        // "SVD2020" without the dot.
        videoFolder = new File(Environment.getExternalStorageDirectory() + "/.SVD2020");

        recyclerView = findViewById(R.id.recyclerViewMedia);
        emptyView = findViewById(R.id.emptyView);
        NightMoodLayout = findViewById(R.id.NightMoodLayout);
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        files = getListFilesmp4(videoFolder);
        // Returns only the sign of the time difference, so large long differences never overflow
        // an int, and the order is oldest first: f1 at 2000 ms and f2 at 1000 ms give k = 1000,
        // return 1, and f2 sorts ahead.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                long k = f1.lastModified() - f2.lastModified();
                if (k > 0) {
                    return 1;
                } else if (k == 0) {
                    return 0;
                } else {
                    return -1;
                }

            }
        });

        // The empty view covers the case where the folder is missing, unreadable or holds no
        // matching videos.
        if (files.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter = new AdapterWallet(this, files);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Compares the typed text with the stored name exactly, without trimming and case-sensitively;
     * on a match the stored PIN is written into the dialog, which stays open either way.
     */
    private void showForgotDialog() {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View view = layoutInflater.inflate(R.layout.forgot_dialog, null);
        alertDialog.setView(view);
        EditText text = view.findViewById(R.id.rename_file_text);
        TextView PINText = view.findViewById(R.id.PINText2);

        TextView button = view.findViewById(R.id.rename_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Name = text.getText().toString();
                if (TextUtils.equals(tinyDB.getString("FName"), Name)) {
                    PINText.setText("PIN: " + tinyDB.getString("myPIN"));
                } else {
                    Toast.makeText(WalletActivity.this, "Incorrect Name", Toast.LENGTH_SHORT).show();
                    PINText.setText("Please Type Correct name.");
                }

            }
        });


        alertDialog.show();
    }

    /**
     * The authority string must match the FileProvider declared for the app, otherwise
     * getUriForFile throws; the read-grant flag lets the receiving app open the content URI.
     */
    public void sharedialog(File file) {

        final Uri video = FileProvider.getUriForFile(this, "com.taldatia.instadownloader.all.videodownloader.provider", file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_STREAM, video);
        startActivity(Intent.createChooser(intent, "Share via :"));
    }

    /**
     * Shows the progress dialog on the calling thread, then copies and deletes on a worker thread
     * so the screen stays responsive.
     */
    public void hidedialog(File file) {

        FileProvider.getUriForFile(this, "com.taldatia.instadownloader.all.videodownloader.provider", file);


        dialog.show();
        // mkdir creates only this one level, so the external storage root must already exist; a
        // failure to create it surfaces later when the copy cannot open the target.
        File newfolder = new File(Environment.getExternalStorageDirectory() + "/SVD2020");
        if (!newfolder.exists()) {
            newfolder.mkdir();
        }
        // Keeps the original file name; FileOutputStream replaces any file already at that path in
        // the target folder.
        File target = new File(Environment.getExternalStorageDirectory() + "/SVD2020/" + file.getName());
        // The move runs off the UI thread, so the screen stays live while a large video is copied.
        new Thread(() -> {
            try {
                transferImage(file, target);
                // Dialogs may only be touched on the main thread, so both the success and the
                // failure paths post the dismiss back to it.
                runOnUiThread(dialog::dismiss);
            } catch (IOException e) {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    // Only copy failures arrive here; failures after the copy are reported inside
                    // transferImage with a "Second" prefix instead.
                    Toast.makeText(this, "First" + e, Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Works in two phases: a full copy, then removal of the original. A short or failed copy
     * throws before anything is deleted, so the original stays put. Errors in the second phase are
     * caught and shown as a toast, not thrown, and the copied file remains at the destination.
     */
    public void transferImage(File origin, File destination) throws IOException {

        // Try-with-resources closes both streams before the original is deleted.
        try (FileInputStream inStream = new FileInputStream(origin);
             FileOutputStream outStream = new FileOutputStream(destination)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // transferTo may move fewer bytes than asked, so it goes on until the whole file is copied.
            long size = inChannel.size(), done = 0, moved;
            while (done < size && (moved = inChannel.transferTo(done, size - done, outChannel)) > 0) done += moved;
            // Example: for a 10 MB file, if transferTo moves 8 MB and then returns 0, the loop
            // stops at 8 MB and this throws rather than leaving a truncated copy treated as
            // complete.
            if (done < size) throw new IOException("Copied " + done + " of " + size + " bytes");
        }

        try {

            ContentResolver contentResolver = getContentResolver();

            String filePath = origin.getAbsolutePath();
            // Removes the media index row matched by the absolute path, so galleries stop listing
            // the old location.
            String where = MediaStore.Files.FileColumns.DATA + "=?";
            String[] selectionArgs = new String[]{filePath};
            contentResolver.delete(MediaStore.Files.getContentUri("external"), where, selectionArgs);

            // A failed delete is turned into an exception so that it reaches the toast below
            // instead of passing silently.
            if (!origin.delete()) throw new IOException("Could not delete " + origin);

            // Runs on the worker thread, so the rescan and the adapter swap are posted to the main
            // thread.
            runOnUiThread(this::refresh);

        } catch (Throwable throwable) {
            runOnUiThread(() -> Toast.makeText(this, "Second" + throwable, Toast.LENGTH_SHORT).show());

        }
    }

    /**
     * The File is used only to show its current name; the rename itself goes through filepath.
     */
    public void renamedialog(File file, String filepath) {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.rename_dialog, null);
        alertDialog.setView(view);
        TextView dialog_file_text = view.findViewById(R.id.rename_file_text);
        dialog_file_text.setText(file.getName());
        TextView button = view.findViewById(R.id.rename_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView renameEditext = view.findViewById(R.id.rename_file_text);
                // An empty name sets an error on the field and keeps the dialog open, so nothing
                // is renamed.
                if (renameEditext.getText().length() == 0) {
                    renameEditext.setError("enter valid name");
                    return;
                }
                FileUtils.renameTarget(filepath, renameEditext.getText().toString());
                refresh();
                alertDialog.dismiss();
            }
        });
        view.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Rescans the hidden folder and rebuilds the list with the same oldest-first order as
     * onCreate. The null check always passes because getListFilesmp4 always returns a list, which
     * is empty when nothing is found.
     */
    private void refresh() {
        videoFolder = new File(Environment.getExternalStorageDirectory() + "/.SVD2020");
        if (getListFilesmp4(videoFolder) != null) {

            files = getListFilesmp4(videoFolder);
            Collections.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    long k = f1.lastModified() - f2.lastModified();
                    if (k > 0) {
                        return 1;
                    } else if (k == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            emptyView.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
            // A new adapter is created on each refresh instead of updating the old one, so any
            // state held by the previous adapter is discarded.
            adapter = new AdapterWallet(this, files);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }


    public void deletemydialog(File file, String filepath) {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.delete_dialog, null);
        alertDialog.setView(view);
        // Not cancelable, so Back or a touch outside does nothing; only the delete and cancel
        // buttons close it.
        alertDialog.setCancelable(false);
        TextView dialog_file_text = view.findViewById(R.id.txt_file_text);
        dialog_file_text.setText(file.getName());
        TextView button = view.findViewById(R.id.del_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.deleteTarget(filepath);
                refresh();
                alertDialog.dismiss();
            }
        });
        view.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Walks the folder tree depth-first and keeps files whose lower-cased name ends in one of the
     * listed suffixes. "Clip.MP4" becomes "clip.mp4" and matches; the suffix has no dot, so a name
     * such as "demomp4" matches too. A missing or unreadable folder returns null from listFiles
     * and yields an empty list.
     */
    private List<File> getListFilesmp4(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFilesmp4(file));
                } else {
                    if ((file.getName().toLowerCase().endsWith("mkv")) ||
                            (file.getName().toLowerCase().endsWith("MKV")) ||
                            (file.getName().toLowerCase().endsWith("webm")) ||
                            (file.getName().toLowerCase().endsWith("mp4"))
                            || (file.getName().toLowerCase().endsWith("avi"))
                            || (file.getName().toLowerCase().endsWith("3gp")) || (file.getName().toLowerCase().endsWith("mov"))
                            || (file.getName().toLowerCase().endsWith("flv")) || (file.getName().toLowerCase().endsWith("MP4"))
                    ) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Returns everything from the last dot of the whole string, dot included: "a/b.x.mp4" gives
     * ".mp4", but "/dir.v/file" gives ".v/file"; no dot gives an empty string, and null gives
     * null.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }
        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot);
        } else {
            return "";
        }
    }


    /**
     * screenBrightness ranges from 0 to 1 and applies only to this window; 0.05 dims it close to
     * the minimum while the night overlay is shown.
     */
    public void nightOn() {
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        layoutpars.screenBrightness = 0.05f;
        getWindow().setAttributes(layoutpars);
        NightMoodLayout.setVisibility(View.VISIBLE);
    }

    public void nightOff() {
        NightMoodLayout.setVisibility(View.GONE);
    }

}
