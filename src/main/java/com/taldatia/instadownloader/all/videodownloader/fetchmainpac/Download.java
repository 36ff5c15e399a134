package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import android.net.Uri;

import java.io.File;

/**
 * One entry of Fetch's list: a request and how far it has got. Fetch's worker threads update it;
 * listeners read it on the main thread.
 */
public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;
    /** The worker run that owns the transfer while DOWNLOADING. */
    volatile Object run;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getUrl() {
        return request.getUrl();
    }

    public String getFile() {
        return request.getFile();
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(getFile()));
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
