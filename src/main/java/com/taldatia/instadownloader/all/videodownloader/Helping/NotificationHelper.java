/*
 * Constructing an instance registers the "downloads" channel at low importance. Below Android O
 * channels don't exist and nothing happens.
 */
package com.taldatia.instadownloader.all.videodownloader.Helping;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Makes the notification channel that download notifications are posted on.
 */
public class NotificationHelper {
    /**
     * DefaultFetchNotificationManager posts with this id, so on Android O and later the channel
     * must exist first.
     */
    public static final String CHANNEL_ID = "downloads";

    public NotificationHelper(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
