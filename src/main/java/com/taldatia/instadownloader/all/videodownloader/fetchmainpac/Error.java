package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

/**
 * Why a download failed, or why enqueue refused a request.
 */
public enum Error {
    /** A download for the same url and file is already waiting, running or paused. */
    REQUEST_ALREADY_EXIST,
    /** The server answered with a status other than 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection or the file failed while transferring. */
    UNKNOWN_IO_ERROR
}
