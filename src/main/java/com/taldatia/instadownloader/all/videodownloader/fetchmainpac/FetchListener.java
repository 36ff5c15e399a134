/*
 * Callbacks through which Fetch reports a download's stages. Fetch's dispatch first updates the
 * instance's notification, then runs one callback on every registered listener.
 */
package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/**
 * Callbacks for every download on Fetch's list, delivered on the main thread. Each does nothing
 * unless overridden.
 */
public interface FetchListener {
    default void onAdded(Download download) {
    }

    /**
     * Fetch passes false for waitingOnNetwork, both on enqueue and on retry.
     */
    default void onQueued(Download download, boolean waitingOnNetwork) {
    }

    default void onWaitingNetwork(Download download) {
    }

    /**
     * Fetch calls this once per run, with an empty block list and a block count of 1.
     */
    default void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
    }

    default void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {
    }

    /**
     * The eta is -1 while the total size is unknown or the measured speed is still zero.
     */
    default void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
    }

    default void onCompleted(Download download) {
    }

    default void onError(Download download, Error error, Throwable throwable) {
    }

    default void onPaused(Download download) {
    }

    default void onResumed(Download download) {
    }

    default void onCancelled(Download download) {
    }

    default void onRemoved(Download download) {
    }

    default void onDeleted(Download download) {
    }
}
