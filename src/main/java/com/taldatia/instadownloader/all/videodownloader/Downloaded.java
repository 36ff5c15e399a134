/*
 * Lists saved videos found under the SVD2020 folder at the root of external storage and offers
 * share, hide, rename and delete actions on them. onCreate scans that folder recursively with
 * getListFilesmp4, sorts the files oldest first and gives the list to AdapterSavedRecyclerView.
 * Rename and delete call refresh afterwards, and hide calls it once the original file has been
 * removed; refresh rescans the folder and swaps in a new adapter. Hiding copies the file into the
 * dot-prefixed .SVD2020 folder on a background thread, then deletes the original and its
 * MediaStore row. A banner ad is loaded at startup.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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

public class Downloaded extends AppCompatActivity {
    ImageView Back;
    AlertDialog.Builder builder;
    Dialog dialog;
    String saveFile = "";
    TinyDB tinyDB;
    GridLayoutManager gridLayoutManager;
    File videoFolder;
    public LinearLayout emptyView;
    TextView openWallet;
    private AdView mAdView;
    /**
     * Sorted list handed to the adapter; refresh replaces it with a new list.
     */
    private List<File> files;
    private AdapterSavedRecyclerView adapter;
    private RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        // The completion listener does nothing, and the ad request below is sent without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner becomes visible only once an ad has loaded; each failed load sends
                // the same request again.
                mAdView.setVisibility(View.VISIBLE);
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
        builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progress_dialog);
        dialog = builder.create();

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A transparent window background leaves only the progress layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        tinyDB = new TinyDB(this);
        saveFile = PathAddress.pathofdownload(this).getPath();
        videoFolder = new File(Environment.getExternalStorageDirectory() + "/SVD2020");
        recyclerView = findViewById(R.id.recyclerViewMedia);
        emptyView = findViewById(R.id.emptyView);
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // getListFilesmp4 returns an empty list for a missing folder, so the sort and the size
        // check below also work before anything has been saved.
        files = getListFilesmp4(videoFolder);
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // The comparator returns the sign of the time difference, so files sort oldest
                // first. For example, f1 at 5000 and f2 at 3000 gives 2000, so it returns 1 and f1
                // comes after f2. Comparing the sign instead of casting the long to int keeps the
                // order right for large gaps.
                long a = f1.lastModified() - f2.lastModified();
                if (a > 0) {
                    return 1;
                } else if (a == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        // refresh sets the empty view again after each change.
        if (files.size() > 0) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
        adapter = new AdapterSavedRecyclerView(this, files);
        recyclerView.setAdapter(adapter);
    }


    public void sharedialog(File file) {
        // The authority must match a FileProvider declared in the manifest, otherwise
        // getUriForFile throws IllegalArgumentException. The read grant lets the app the user
        // picks open the content URI.
        Uri path = FileProvider.getUriForFile(this, "com.taldatia.instadownloader.all.videodownloader.provider", file);
        Intent objIntent = new Intent();
        objIntent.setAction(Intent.ACTION_SEND);
        objIntent.setType("video/*");
        objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        objIntent.putExtra(Intent.EXTRA_STREAM, path);
        startActivity(Intent.createChooser(objIntent, "Share via :"));
    }

    // Moves the video into the hidden folder
    public void hidedialog(File file) {
        FileProvider.getUriForFile(this, "com.taldatia.instadownloader.all.videodownloader.provider", file);
        // The progress dialog is dismissed from the worker thread through runOnUiThread, both when
        // the copy succeeds and when it throws IOException.
        dialog.show();

        // mkdir creates only this last folder, under the external storage root.
        File hiddenFolder = new File(Environment.getExternalStorageDirectory() + "/.SVD2020");

        if (!hiddenFolder.exists()) {
            hiddenFolder.mkdir();
        }

        // The target keeps the source's file name. A file of the same name already in the hidden
        // folder is overwritten, because FileOutputStream truncates it.
        File target = new File(Environment.getExternalStorageDirectory() + "/.SVD2020/" + file.getName());
        // The move runs off the UI thread, so the screen stays live while a large video is copied.
        new Thread(() -> {
            try {
                transferImage(file, target);
                runOnUiThread(dialog::dismiss);
            } catch (IOException e) {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    Toast.makeText(this, "First" + e, Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }
        }).start();

    }

    //Code For Hide Function

    public void transferImage(File src, File dest) throws IOException {
        // Try-with-resources closes both streams, and with them their channels, before the source
        // is deleted below.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dest)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // transferTo may move fewer bytes than asked, so it goes on until the whole file is copied.
            long size = inChannel.size(), done = 0, moved;
            while (done < size && (moved = inChannel.transferTo(done, size - done, outChannel)) > 0) done += moved;
            // For example, with a 100-byte file, a first call that moves 60 bytes leaves done at
            // 60, and the next call asks for 40 bytes from offset 60. If a call moves 0 bytes
            // before done reaches 100, the loop stops and this throws, leaving the source in
            // place.
            if (done < size) throw new IOException("Copied " + done + " of " + size + " bytes");
        }
        // This step runs only after a full copy. Its failures are shown as a toast rather than
        // thrown, so hidedialog's success path still dismisses the dialog.
        try {
            String path = src.getAbsolutePath();
            // Removes the MediaStore row whose DATA column equals the source path, so media
            // listings stop showing the moved file.
            String where = MediaStore.Files.FileColumns.DATA + "=?";
            String[] whereArry = {path};
            getContentResolver().delete(MediaStore.Files.getContentUri("external"), where, whereArry);
            if (!src.delete()) throw new IOException("Could not delete " + src);
            // refresh touches views, so it is posted to the UI thread from this worker thread.
            runOnUiThread(this::refresh);
        } catch (Throwable throwable) {
            runOnUiThread(() -> Toast.makeText(this, "Second" + throwable, Toast.LENGTH_SHORT).show());
        }


    }

    /**
     * The dialog starts with the current name filled in. Empty text sets an error and keeps the
     * dialog open; otherwise the rename goes to FileUtils.renameTarget with filepath and the new
     * text, and the list is rescanned.
     */
    public void renamedialog(File file, String filepath) {
        AlertDialog Alertdialog = new AlertDialog.Builder(this).create();
        final View view = LayoutInflater.from(this).inflate(R.layout.rename_dialog, null);
        Alertdialog.setView(view);
        TextView rname = view.findViewById(R.id.rename_file_text);
        rname.setText(file.getName());
        TextView renameb = view.findViewById(R.id.rename_button);
        renameb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView rname = view.findViewById(R.id.rename_file_text);
                if (rname.getText().length() == 0) {
                    rname.setError("enter valid name");
                    return;
                }
                FileUtils.renameTarget(filepath, rname.getText().toString());
                refresh();
                Alertdialog.dismiss();
            }
        });
        TextView cancel = view.findViewById(R.id.cancel_dialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alertdialog.dismiss();
            }
        });
        Alertdialog.show();
    }

    /**
     * Rescans the same folder with the same oldest-first sort and replaces the adapter, so changes
     * made on disk show up in the list.
     */
    private void refresh() {
        videoFolder = new File(Environment.getExternalStorageDirectory() + "/SVD2020");
        if (getListFilesmp4(videoFolder) != null) {
            files = getListFilesmp4(videoFolder);
            Collections.sort(files, new Comparator<File>() {

                public int compare(File f1, File f2) {
                    long a = f1.lastModified() - f2.lastModified();
                    if (a > 0) {
                        return 1;
                    } else if (a == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // The empty view is toggled again here because the rescanned list may now be empty.
            emptyView.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
            adapter = new AdapterSavedRecyclerView(this, files);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void deletemydialog(File file, String filepath) {
        // The dialog cannot be cancelled, so back and outside taps do nothing; only its two
        // buttons close it.
        AlertDialog Alertdialog = new AlertDialog.Builder(this).create();
        final View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
        Alertdialog.setView(view);
        Alertdialog.setCancelable(false);
        TextView fileText = view.findViewById(R.id.txt_file_text);
        fileText.setText(file.getName());
        TextView deleteButton = view.findViewById(R.id.del_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The deletion goes to FileUtils.deleteTarget, then the list is rescanned from
                // disk.
                FileUtils.deleteTarget(filepath);
                refresh();
                Alertdialog.dismiss();
            }
        });
        TextView cancel = view.findViewById(R.id.cancel_dialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alertdialog.dismiss();
            }
        });
        Alertdialog.show();
    }

    /**
     * Walks parentDir and every subfolder. A file is kept when its lowercased name ends with one of
     * the listed video extensions.
     */
    private List<File> getListFilesmp4(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        // listFiles returns null for something that is not a directory or on an I/O error, and
        // that case yields an empty list. For example, SVD2020/a.mp4 and SVD2020/sub/b.webm are
        // both returned, in listFiles order, which is unspecified, so callers sort afterwards.
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFilesmp4(file));
                } else {
                    // The name is lowercased first, so "clip.MP4" matches on "mp4".
                    if (file.getName().toLowerCase().endsWith("mkv")
                            || file.getName().toLowerCase().endsWith("MKV")
                            || file.getName().toLowerCase().endsWith("webm")
                            || file.getName().toLowerCase().endsWith("mp4")
                            || file.getName().toLowerCase().endsWith("avi")
                            || file.getName().toLowerCase().endsWith("3gp")
                            || file.getName().toLowerCase().endsWith("mov")
                            || file.getName().toLowerCase().endsWith("flv")
                            || file.getName().toLowerCase().endsWith("MP4")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Returns the text from the last dot, dot included: "clip.final.mp4" gives ".mp4", a name
     * without a dot gives "", and null gives null.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot);
        } else {
            // No extension.
            return "";
        }
    }


}
