/*
 * newInstance stores a folder path, relative to external storage, in the fragment's arguments.
 * onCreateView reads it back, lists the matching files with listStatuses, and shows them in a
 * two-column grid, or shows the empty message when there are none. Each row loads its file into
 * the image through Glide. Save copies that file with save into Common.APP_DIR under the same
 * name.
 */
package com.taldatia.instadownloader.all.videodownloader.WAStatus.Fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.taldatia.instadownloader.all.videodownloader.R;
import com.taldatia.instadownloader.all.videodownloader.WAStatus.Utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The image and video statuses of one WhatsApp status folder, newest first; a row's Save copies
 * its file into Common.APP_DIR.
 */
public class StatusFragment extends Fragment {
    private static final String FOLDER = "folder";

    /**
     * Passing the folder through arguments rather than a constructor lets it survive when the
     * system recreates the fragment.
     */
    public static StatusFragment newInstance(String folder) {
        Bundle args = new Bundle();
        args.putString(FOLDER, folder);
        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // requireArguments throws if the fragment was made without newInstance.
        File folder = new File(Environment.getExternalStorageDirectory(), requireArguments().getString(FOLDER));
        // The folder is read once per view creation, so new statuses appear only when the view is
        // created again.
        List<File> statuses = listStatuses(folder);
        RecyclerView list = view.findViewById(R.id.statusList);
        list.setLayoutManager(new GridLayoutManager(getContext(), 2));
        list.setAdapter(new StatusAdapter(statuses));
        view.findViewById(R.id.statusEmpty).setVisibility(statuses.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    private static List<File> listStatuses(File folder) {
        List<File> statuses = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Lowercased so names such as "A.JPG" match too.
                String name = file.getName().toLowerCase();
                // Folders and files with any other ending are skipped.
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".gif") || name.endsWith(".mp4"))) {
                    statuses.add(file);
                }
            }
        }
        // Newest modification time first: comparing b before a reverses the order, so files
        // modified at 200 and 100 sort as 200, 100.
        Collections.sort(statuses, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return statuses;
    }

    private void save(File status) {
        // APP_DIR must be set before any save, because new File(null) throws.
        File folder = new File(Common.APP_DIR);
        // The result isn't checked. If the folder can't be made, opening the output throws an
        // IOException and the failure toast shows.
        folder.mkdirs();
        try (FileChannel in = new FileInputStream(status).getChannel();
             FileChannel out = new FileOutputStream(new File(folder, status.getName())).getChannel()) {
            in.transferTo(0, in.size(), out);
            Toast.makeText(getContext(), "Status Saved", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getContext(), "Failed! Please Try Again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner class so rows can call the fragment's save and pass the fragment to Glide.
     */
    private class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {
        private final List<File> statuses;

        StatusAdapter(List<File> statuses) {
            this.statuses = statuses;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.status_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            File status = statuses.get(position);
            // Loading through the fragment ties the image load to the fragment's lifecycle.
            Glide.with(StatusFragment.this).load(status).into(holder.image);
            holder.name.setText(status.getName());
            holder.save.setOnClickListener(v -> save(status));
        }

        @Override
        public int getItemCount() {
            return statuses.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView name;
            final Button save;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.statusImage);
                name = itemView.findViewById(R.id.statusName);
                save = itemView.findViewById(R.id.statusSave);
            }
        }
    }
}
