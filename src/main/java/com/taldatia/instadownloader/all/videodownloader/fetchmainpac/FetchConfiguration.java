package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

/**
 * How a Fetch instance downloads: how many at once, through which HTTP client, and where it
 * reports progress.
 */
public class FetchConfiguration {
    final int downloadConcurrentLimit;
    final Downloader httpDownloader;
    final DefaultFetchNotificationManager notificationManager;

    private FetchConfiguration(Builder builder) {
        downloadConcurrentLimit = builder.downloadConcurrentLimit;
        httpDownloader = builder.httpDownloader;
        notificationManager = builder.notificationManager;
    }

    public static class Builder {
        private int downloadConcurrentLimit = 1;
        private Downloader httpDownloader;
        private DefaultFetchNotificationManager notificationManager;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            downloadConcurrentLimit = limit;
            return this;
        }

        /** Downloads here never wait for a network (NetworkType.ALL), so there is nothing to retry. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public Builder setHttpDownloader(Downloader downloader) {
            httpDownloader = downloader;
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager manager) {
            notificationManager = manager;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
