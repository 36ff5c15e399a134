/*
 * notify maps a Download's state to a notification keyed by the download id, so each update
 * replaces the last one for that download. A REMOVED download has its notification cancelled
 * instead.
 */
package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.taldatia.instadownloader.all.videodownloader.Helping.NotificationHelper;

import java.io.File;

/**
 * Shows one notification per download, on NotificationHelper's channel, with its progress.
 */
public class DefaultFetchNotificationManager {
    private final Context context;

    public DefaultFetchNotificationManager(Context context) {
        // Keeps the application context so holding this manager doesn't keep an activity alive.
        this.context = context.getApplicationContext();
    }

    void notify(Download download) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Status status = download.getStatus();
        if (status == Status.REMOVED) {
            manager.cancel(download.getId());
            return;
        }
        // Queued and downloading notifications are ongoing and carry a progress bar. Every other
        // state can be dismissed and has no bar.
        boolean running = status == Status.QUEUED || status == Status.DOWNLOADING;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(status == Status.COMPLETED ? android.R.drawable.stat_sys_download_done
                        : android.R.drawable.stat_sys_download)
                .setContentTitle(new File(download.getFile()).getName())
                .setContentText(status.toString())
                .setOnlyAlertOnce(true)
                .setOngoing(running);
        if (running) {
            int progress = download.getProgress();
            // Progress -1, meaning the size is unknown, gives an indeterminate bar at 0. Progress
            // 37 gives a bar at 37 of 100.
            builder.setProgress(100, Math.max(progress, 0), progress < 0);
        }
        manager.notify(download.getId(), builder.build());
    }
}
