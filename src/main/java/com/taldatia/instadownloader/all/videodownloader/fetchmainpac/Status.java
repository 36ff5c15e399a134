package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

/**
 * Where a download stands. REMOVED is the state of a download taken off the list.
 */
public enum Status {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVED
}
