/*
 * Contract for the downloaders: start a download, make the save folder, derive an id from a URL.
 */
package com.taldatia.instadownloader.all.videodownloader.DownloadingModels;

public interface VideoDownloader {

        public void DownloadVideo();
         String createDirectory();
         String getVideoId(String url);
}
