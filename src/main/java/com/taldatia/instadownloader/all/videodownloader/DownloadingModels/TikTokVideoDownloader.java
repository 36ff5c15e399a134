/*
 * Downloads the video named in a page's videoData block, with the caption as the file name.
 * DownloadVideo passes the page URL to the background task Data, which finds the first line
 * holding videoData, takes the first quoted address after "urls" and the caption after "text", and
 * hands the address to onPostExecute on the main thread. A found address goes to StartDownloading,
 * which shows a progress dialog, builds the Fetch client and, through downloadmyvideos and
 * downloadwithfetch, enqueues a request and attaches a listener that confirms the save. The fields
 * fetch, request and dialog are shared by those steps and the listener, so StartDownloading must
 * run first.
 */
package com.taldatia.instadownloader.all.videodownloader.DownloadingModels;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.taldatia.instadownloader.all.videodownloader.Helping.NotificationHelper;
import com.taldatia.instadownloader.all.videodownloader.Helping.PathAddress;
import com.taldatia.instadownloader.all.videodownloader.MainActivity;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.DefaultFetchNotificationManager;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Download;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Error;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Fetch;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchConfiguration;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchListener;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.NetworkType;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Priority;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Request;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class TikTokVideoDownloader implements VideoDownloader{
    /**
     * Page URL given to the constructor; passed to Data unchanged by getVideoId.
     */
    private String VideoURL;
    /**
     * Written by Data on its background thread before the address is parsed, and read in
     * onPostExecute only on success.
     */
    private String VideoTitle;
    /**
     * Used for the failure toast and, cast to MainActivity, as the activity that owns the dialog
     * and the download.
     */
    private Context context;
    NotificationHelper notificationHelper;
    /**
     * Latest request built by downloadwithfetch; the listener compares its id with each completed
     * download.
     */
    Request request;
    Fetch fetch;
    String filename;
    /**
     * Shown by StartDownloading and dismissed by the listener when the download starts or fails.
     */
    ProgressDialog dialog;

    public TikTokVideoDownloader(Context context, String videoURL){
        this.context = context;
        VideoURL    = videoURL;
    }


    @Override
    public String createDirectory() {
        File file = new File(Environment.getExternalStorageDirectory() + "/SVD2020");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }


    @Override
    public void DownloadVideo() {
        new Data().execute(getVideoId(VideoURL));
    }

    @Override
    public String getVideoId(String url) {
        return url;
    }
    /**
     * Returns the first URL after "urls" on the first line holding videoData, or "No URL" when the
     * page can't be read or holds no such line.
     */
    private class Data extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String temp;
                // Receives at most one address, because the loop breaks after the first videoData
                // line.
                StringBuilder stringBuilder = new StringBuilder();

                // Tags are matched one line at a time, so "urls" and "text" must follow videoData
                // on the same line. Otherwise indexOf returns -1, substring throws, and the page
                // counts as holding no video.
                while ((temp = br.readLine()) != null) {
                    if (temp.contains("videoData")) {
                        String subs = temp.substring(temp.indexOf("videoData"));
                        subs = subs.substring(subs.indexOf("urls"));
                        // The search for "text" starts from the urls part, so the caption must
                        // come after the addresses; VideoTitle first holds everything from "text"
                        // to the end of the line.
                        VideoTitle = subs.substring(subs.indexOf("text"));
                        // Only a '#' before the third quote, which closes the caption, counts; a
                        // '#' later on the line leaves the full caption as the title.
                        if(VideoTitle.contains("#") && VideoTitle.indexOf("#") < ordinalIndexOf(VideoTitle,"\"",2)){
                            // With a '#' inside the caption, it runs from the opening quote to the
                            // first '#'. For example, text":"Nice clip #fun" gives "Nice clip " with
                            // its trailing space.
                            VideoTitle =  VideoTitle.substring(ordinalIndexOf(VideoTitle,"\"",1)+1,ordinalIndexOf(VideoTitle,"#",0));
                        } else  VideoTitle =  VideoTitle.substring(ordinalIndexOf(VideoTitle,"\"",1)+1,ordinalIndexOf(VideoTitle,"\"",2));
                        subs = subs.substring(ordinalIndexOf(subs, "\"", 1)+1, ordinalIndexOf(subs, "\"", 2));
                        if(!subs.contains("https")){
                            // replace rewrites every "http" in an address that lacks "https".
                            subs = subs.replace("http","https");
                        }
                        stringBuilder.append(subs);
                        break;
                    }
                }

                // An empty quoted value, as in urls":[""], leaves the builder empty and so also
                // yields "No URL".
                return stringBuilder.length() > 0 ? stringBuilder.toString() : "No URL";
            } catch (IOException | StringIndexOutOfBoundsException e) {
                // A missing tag or quote ends in the same marker as a failed connection;
                // VideoTitle may already be set then, but onPostExecute does not use it on that
                // path.
                return "No URL";
            }
        }
        @Override
        protected void onPostExecute(String finalURL) {
            super.onPostExecute(finalURL);
            if (!finalURL.contains("No URL")) {
                if(VideoTitle == null || VideoTitle.equals("")) {
                    // The fallback is "TikTok" followed by Date.toString(), which holds spaces and
                    // colons; toFileName keeps both.
                    VideoTitle = "TikTok" + new Date().toString();
                }
                // downloadmyvideos adds the ".mp4" extension to the title.
                // The constructor's context must be a MainActivity, or this cast throws
                // ClassCastException.
                StartDownloading((MainActivity) context, finalURL, VideoTitle);
            }
            else {
                // Toast needs a Looper on the current thread, so one is prepared only if absent.
                // The main thread's Looper already runs, so it is not looped here.
                if (Looper.myLooper() == null)
                    Looper.prepare();
                Toast.makeText(context, "Wrong Video URL or Private Video Can't be downloaded", Toast.LENGTH_SHORT).show();
            }
        }
    }
    // Index of the (n + 1)-th occurrence of substr in str, or -1 if there is none.
    private static int ordinalIndexOf(String str, String substr, int n) {
        int pos = -1;
        // Trace for n = 2 on a"b"c": passes find 1, 3 and 5, and the loop stops when n reaches 0,
        // returning 5. If any search misses, -1 is returned at once.
        do {
            pos = str.indexOf(substr, pos + 1);
        } while (n-- > 0 && pos != -1);
        return pos;
    }

    private void StartDownloading(Activity activity, String videoURL, String videoTitle) {
        // The dialog stays up until the listener added in downloadwithfetch sees the download
        // start or fail.
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Fetching Video Please Wait...");
        dialog.show();
        // Allows up to 10 downloads at once, retries when the network comes back, uses the OkHttp
        // downloader in sequential mode and reports through DefaultFetchNotificationManager.
        FetchConfiguration config = new FetchConfiguration.Builder(activity)
                .setDownloadConcurrentLimit(10)
                .enableRetryOnNetworkGain(true)
                .setHttpDownloader(new OkHttpDownloader(Downloader.FileDownloaderType.SEQUENTIAL)) // or PARALLEL
                .setNotificationManager(new DefaultFetchNotificationManager(activity))
                .build();
        // fetch must be assigned before downloadmyvideos, because downloadwithfetch enqueues on it
        // and registers its listener with it.
        fetch = Fetch.Impl.getInstance(config);
        downloadmyvideos(activity,videoURL,videoTitle,"mp4",activity);
        fetch.getDownloadsWithStatus(Status.DOWNLOADING, new Func<List<? extends Download>>() {
            @Override
            public void call(List<? extends Download> result) {
            }

        });

    }

    /**
     * Builds the target path from the folder given by PathAddress, the cleaned caption and the
     * extension; for example, caption Nice clip with format mp4 gives <folder>/Nice clip.mp4.
     */
    public void downloadmyvideos(Activity act, String videoURL,String filename,String format,ContextThemeWrapper themeWrapper) {
        downloadwithfetch(act,videoURL,filename, PathAddress.pathofdownload(themeWrapper).getPath() + File.separator + toFileName(filename)  + "." + format );
    }

    /**
     * Turns slash, backslash and NUL into underscores so a caption cannot name a subfolder; every
     * other character, such as a trailing space, is kept.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    public void downloadwithfetch(Activity act,String videoURL,String filename,String path) {
        // Stored in the field so the listener below can match completions by id.
        request = new Request(videoURL, path);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.addHeader("clientKey", "YOUR_CLIENT_KEY");
        notificationHelper = new NotificationHelper(act);

        this.filename = filename;
        // An enqueue failure only shows a toast holding the error text.
        fetch.enqueue(request, updatedRequest -> {
            //Request was successfully enqueued for download.
        }, error -> {
            //An error occurred enqueuing the request.
            Toast.makeText(act, "Ar error" + error, Toast.LENGTH_SHORT).show();
        });
        // Each call adds a listener, which removes itself once its own download completes.
        fetch.addListener(new FetchListener() {
            @Override
            public void onWaitingNetwork(Download download) {

            }

            @Override
            public void onResumed(Download download) {

            }

            @Override
            public void onRemoved(Download download) {

            }

            @Override
            public void onQueued(Download download, boolean waitingOnNetwork) {

            }

            @Override
            public void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {

            }

            @Override
            public void onPaused(Download download) {

            }

            @Override
            public void onError(Download download, Error error, Throwable throwable) {
                // Closes the dialog on failure; the listener stays registered, since only
                // onCompleted removes it.
                dialog.dismiss();
            }

            @Override
            public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

            }

            @Override
            public void onDeleted(Download download) {

            }

            @Override
            public void onCompleted(Download download) {

                // Every download on this Fetch client reaches this listener, so only the one whose
                // id matches this instance's request is handled.
                if (request.getId() == download.getId()) {
                    // Confirms the save before the scan broadcasts, so the toast appears even if
                    // scanning throws.
                    Toast.makeText(act, "Successfully Saved", Toast.LENGTH_SHORT).show();
                    try {
                        // Asks the media scanner to index the file by the download's file URI and
                        // again by a file URI built from its path; exceptions are printed and
                        // skipped so cleanup still runs.
                        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(download.getFileUri());
                        act.sendBroadcast(intent);

                        File file = new File(download.getFile());
                        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    fetch.getDownloadsWithStatus(Status.DOWNLOADING, new Func<List<? extends Download>>() {
                        @Override
                        public void call(List<? extends Download> result) {
                        }

                    });

                    // Drops the download from fetch, then unregisters this listener so it handles
                    // no further events.
                    fetch.remove(download.getId());
                    fetch.removeListener(this);
                }
            }

            @Override
            public void onCancelled(Download download) {

            }

            @Override
            public void onAdded(Download download) {

            }

            @Override
            public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                // Closes the dialog as soon as the transfer begins.
                dialog.dismiss();

            }
        });
    }
}
