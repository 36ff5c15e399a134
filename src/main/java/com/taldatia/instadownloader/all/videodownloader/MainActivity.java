/*
 * onCreate asks for storage permission when writing isn't granted, then wires the buttons.
 * Download passes the trimmed link to downloadLink, which picks a downloader from the text the
 * link contains. The five site buttons start BrowserActivity with their tag as the "link" extra,
 * and three more buttons each open one screen through open. The permission request isn't waited
 * on, so the buttons are wired before the user answers.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldatia.instadownloader.all.videodownloader.DownloadingModels.InstagramVideoDownloader;
import com.taldatia.instadownloader.all.videodownloader.DownloadingModels.TikTokVideoDownloader;
import com.taldatia.instadownloader.all.videodownloader.DownloadingModels.VideoDownloader;
import com.taldatia.instadownloader.all.videodownloader.WAStatus.MainActivityWA;

/**
 * Home screen: download a pasted Instagram or TikTok link, open a site in the browser, or go to
 * the saved videos, the wallet and the WhatsApp statuses.
 */
public class MainActivity extends AppCompatActivity {
    EditText linkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only write permission is checked, but read is requested along with it; 1213 is the
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 1213);
        }

        linkText = findViewById(R.id.linkText);
        findViewById(R.id.downloadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim removes the spaces and newlines a paste can bring, so an all-blank paste
                // counts as empty.
                downloadLink(linkText.getText().toString().trim());
            }
        });

        // Each site button carries its address as its tag.
        View.OnClickListener openSite = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag comes from the layout and must be a String. A view with no tag passes a
                // null link.
                startActivity(new Intent(MainActivity.this, BrowserActivity.class).putExtra("link", (String) v.getTag()));
            }
        };
        for (int id : new int[]{R.id.facebookBtn, R.id.instagramBtn, R.id.tiktokBtn, R.id.likeeBtn, R.id.twitterBtn}) {
            findViewById(id).setOnClickListener(openSite);
        }

        open(R.id.downloadedBtn, Downloaded.class);
        open(R.id.walletBtn, WalletActivity.class);
        open(R.id.whatsappBtn, MainActivityWA.class);
    }

    /**
     * The click listener captures screen, so each call wires one button to one activity.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    /**
     * The checks run in order: empty first, then "tiktok" before "instagram". A link holding both
     * words goes to the TikTok downloader. Matching is a case-sensitive substring test, so a link
     * written "TikTok.com" falls through to the error toast.
     */
    private void downloadLink(String link) {
        VideoDownloader downloader;
        if (link.isEmpty()) {
            Toast.makeText(this, "Please Paste URL First", Toast.LENGTH_SHORT).show();
            return;
        } else if (link.contains("tiktok")) {
            downloader = new TikTokVideoDownloader(this, link);
        } else if (link.contains("instagram")) {
            downloader = new InstagramVideoDownloader(this, link);
        } else {
            Toast.makeText(this, "Paste an Instagram or TikTok video link", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both kinds of downloader get createDirectory before DownloadVideo.
        downloader.createDirectory();
        downloader.DownloadVideo();
    }
}
