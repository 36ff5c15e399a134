/*
 * Shows every download that Fetch knows of and turns row taps into Fetch calls. onCreate builds
 * the adapter, gets a Fetch with ten concurrent downloads, sequential OkHttp transfers and the
 * app's notification manager, then registers fetchListener and loads the list once. Each listener
 * callback reloads the whole list through refresh, which asks Fetch for its downloads and hands
 * them to the adapter. The adapter reports taps back to this activity through ActionListener with
 * a download id, and the activity passes that id on to Fetch. The listener is removed in onDestroy
 * so later changes stop refreshing a finished screen.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.DefaultFetchNotificationManager;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Download;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Error;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Fetch;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchConfiguration;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists Fetch's downloads with their status and progress; each row pauses, resumes, retries or
 * removes its download.
 */
public class Downloading extends AppCompatActivity implements ActionListener {
    /**
     * Set in onCreate. Every refresh and row action goes through it, so none of them may run
     * before onCreate.
     */
    private Fetch fetch;
    /**
     * Holds whatever list the latest refresh delivered.
     */
    private DownloadsAdapter adapter;

    // Every change to any download reloads the list.
    private final FetchListener fetchListener = new FetchListener() {
        @Override
        public void onAdded(Download download) {
            refresh();
        }

        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {
            refresh();
        }

        @Override
        public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
            refresh();
        }

        // Progress also reloads the whole list, because each row reads its percent from the
        // Download's getProgress.
        @Override
        public void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
            refresh();
        }

        @Override
        public void onCompleted(Download download) {
            refresh();
        }

        // After the reload, a download whose status is FAILED gets the Retry button.
        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            refresh();
        }

        @Override
        public void onPaused(Download download) {
            refresh();
        }

        @Override
        public void onResumed(Download download) {
            refresh();
        }

        @Override
        public void onRemoved(Download download) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        RecyclerView list = findViewById(R.id.downloadsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadsAdapter(this);
        list.setAdapter(adapter);

        // The same settings are built in PopUpBottomAdapter, so a change here should be matched
        // there.
        fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(10)
                .setHttpDownloader(new OkHttpDownloader(Downloader.FileDownloaderType.SEQUENTIAL))
                .setNotificationManager(new DefaultFetchNotificationManager(this))
                .build());
        // Registered before the first refresh, so a change made while that first list loads still
        // triggers a reload.
        fetch.addListener(fetchListener);
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Removed before super so no callback reaches this activity once it is being destroyed.
        fetch.removeListener(fetchListener);
        super.onDestroy();
    }

    /**
     * Fetch answers through a callback, and the adapter's whole list is replaced rather than
     * patched, so the rows mirror Fetch's current state.
     */
    private void refresh() {
        fetch.getDownloads(adapter::setDownloads);
    }

    /**
     * These four run when a row button is tapped, and each only forwards the id. The row changes
     * later, when Fetch reports the change to fetchListener and the list reloads.
     */
    @Override
    public void onPauseDownload(int id) {
        fetch.pause(id);
    }

    @Override
    public void onResumeDownload(int id) {
        fetch.resume(id);
    }

    @Override
    public void onRemoveDownload(int id) {
        fetch.remove(id);
    }

    @Override
    public void onRetryDownload(int id) {
        fetch.retry(id);
    }

    /**
     * Never changes Fetch itself. It only reports taps to its ActionListener.
     */
    static class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {
        private final ActionListener actionListener;
        private final List<Download> downloads = new ArrayList<>();

        DownloadsAdapter(ActionListener actionListener) {
            this.actionListener = actionListener;
        }

        /**
         * Copies the entries into its own list, so later changes to the caller's list don't touch
         * the rows. An empty list leaves no rows, and notifyDataSetChanged rebinds every row
         * because no per-item difference is tracked.
         */
        void setDownloads(List<? extends Download> list) {
            downloads.clear();
            downloads.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Download download = downloads.get(position);
            // The click lambdas capture this id, so a tap acts on the download that was bound,
            // whatever later happens at this position.
            int id = download.getId();
            int progress = download.getProgress();
            holder.name.setText(new File(download.getFile()).getName());
            // progress is -1 while the size is unknown, and then only the status shows. With 1 of
            // 4 MB done it shows the status followed by "25%".
            holder.status.setText(progress < 0 ? download.getStatus().toString() : download.getStatus() + " " + progress + "%");
            // Clamps -1 to 0 so the bar shows empty instead of taking a negative value.
            holder.progress.setProgress(Math.max(progress, 0));
            holder.remove.setOnClickListener(v -> actionListener.onRemoveDownload(id));

            // Reset on every bind because a recycled view may come from a row where the default
            // branch hid the button.
            holder.action.setVisibility(View.VISIBLE);
            // QUEUED and DOWNLOADING both offer Pause, PAUSED offers Resume and FAILED offers
            // Retry. Any other status, such as COMPLETED, hides the action and leaves only Remove.
            switch (download.getStatus()) {
                case QUEUED:
                case DOWNLOADING:
                    holder.action.setText("Pause");
                    holder.action.setOnClickListener(v -> actionListener.onPauseDownload(id));
                    break;
                case PAUSED:
                    holder.action.setText("Resume");
                    holder.action.setOnClickListener(v -> actionListener.onResumeDownload(id));
                    break;
                case FAILED:
                    holder.action.setText("Retry");
                    holder.action.setOnClickListener(v -> actionListener.onRetryDownload(id));
                    break;
                default:
                    holder.action.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView status;
            final ProgressBar progress;
            final Button action;
            final Button remove;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.downloadName);
                status = itemView.findViewById(R.id.downloadStatus);
                progress = itemView.findViewById(R.id.downloadProgress);
                action = itemView.findViewById(R.id.downloadAction);
                remove = itemView.findViewById(R.id.downloadRemove);
            }
        }
    }
}
