/*
 * Binds each ModelBase to a row that shows its format and extension. Tapping Download builds a
 * file name from the title, places it in the folder from PathAddress, makes sure the notification
 * channel exists, and gets a Fetch configured as in Downloading. It then enqueues a Request from
 * the entry's download url to that path. Fetch reports whether the request was accepted or refused
 * through two callbacks, and each outcome is shown as a toast.
 */
package com.taldatia.instadownloader.all.videodownloader.PopupPack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatia.instadownloader.all.videodownloader.DownloadingModels.ModelBase;
import com.taldatia.instadownloader.all.videodownloader.Helping.NotificationHelper;
import com.taldatia.instadownloader.all.videodownloader.Helping.PathAddress;
import com.taldatia.instadownloader.all.videodownloader.R;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.DefaultFetchNotificationManager;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Fetch;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.FetchConfiguration;
import com.taldatia.instadownloader.all.videodownloader.fetchmainpac.Request;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of the browser's download sheet: one per format, each saving its file into the
 * download folder through Fetch.
 */
public class PopUpBottomAdapter extends RecyclerView.Adapter<PopUpBottomAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept as given, not copied. Its owner must notify the adapter for changes to show.
     */
    private final ArrayList<ModelBase> list;

    public PopUpBottomAdapter(Context context, ArrayList<ModelBase> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.popup_bottom_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ModelBase mod = list.get(position);
        // For example, format "720p" with ext "mp4" labels the row "720p (mp4)".
        holder.format.setText(mod.getFormat() + " (" + mod.getExt() + ")");
        // The lambda captures mod at bind time, so the click downloads the entry bound to this
        // row.
        holder.download.setOnClickListener(v -> download(mod));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /** Saves the entry's file as its title (one path segment) with the entry's extension. */
    private void download(ModelBase mod) {
        // Both kinds of slash become underscores so the title can't add folders to the path. With
        // ext "mp4", the title "a/b" becomes "a_b", then "a_b.mp4".
        String name = mod.getTitle().replace('/', '_').replace('\\', '_');
        // A title that already ends in the extension isn't given it twice: "clip.mp4" stays
        // "clip.mp4".
        if (!name.endsWith("." + mod.getExt())) {
            name += "." + mod.getExt();
        }
        File file = new File(PathAddress.pathofdownload(context), name);
        // Built only for its side effect of creating the channel that download notifications need.
        new NotificationHelper(context);
        // Same settings as in Downloading's onCreate.
        Fetch fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(10)
                .setHttpDownloader(new OkHttpDownloader(Downloader.FileDownloaderType.SEQUENTIAL))
                .setNotificationManager(new DefaultFetchNotificationManager(context))
                .build());
        // The second callback covers a refused request, for example REQUEST_ALREADY_EXIST when the
        // same url and file is still waiting, running or paused.
        fetch.enqueue(new Request(mod.getDownurl(), file.getPath()),
                request -> Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show(),
                error -> Toast.makeText(context, "Ar error" + error, Toast.LENGTH_SHORT).show());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView format;
        final Button download;

        ViewHolder(View itemView) {
            super(itemView);
            format = itemView.findViewById(R.id.txt_format);
            download = itemView.findViewById(R.id.btn_download);
        }
    }
}
