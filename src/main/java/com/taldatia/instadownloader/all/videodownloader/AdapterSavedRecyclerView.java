/*
 * Lists saved files in a RecyclerView, one row per File, with a Glide preview, the file name and a
 * size in Kb or Mb. Each row's menu passes that file to a dialog method on the hosting Downloaded
 * activity, which does the delete, rename, hide or share work. The play control sends the file to
 * openFile, which picks a viewer from the path's extension: an audio intent, an image chooser, or
 * the in-app GiraffePlayer. The adapter indexes the caller's own list, so the host must be a
 * Downloaded activity.
 */
package com.taldatia.instadownloader.all.videodownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.taldatia.instadownloader.all.videodownloader.Helping.MimeTypes;

import java.io.File;
import java.util.Collections;
import java.util.List;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

public class AdapterSavedRecyclerView extends RecyclerView.Adapter<AdapterSavedRecyclerView.RecyclerViewHolder> {

    /**
     * Host context; the casts in onBindViewHolder require it to be a Downloaded activity.
     */
    Context context;
    /**
     * The caller's list itself, not a copy; row positions index straight into it.
     */
    List<File> list;


    public AdapterSavedRecyclerView(Context context, List<File> list) {
        this.context = context;
        this.list = list;
        // Reverses the caller's list in place, so the caller also sees the rows in the opposite
        // order to how they were passed in.
        Collections.reverse(list);
    }

    private static int viewtypeinit;

    @Override
    public int getItemViewType(int position) {
        // The default gives every row view type 0, so one layout serves all rows.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent; RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_activity_saved_files, null, false);
        return new RecyclerViewHolder(view);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerViewHolder holder, final int position) {
        holder.bindView(position);
        // Glide loads a preview from the file path, first showing a request at 10% of full size
        // until the full one arrives.
        Glide.with(context)
                .load(list.get(position).getAbsolutePath())
                .thumbnail(0.1f)
                .into(holder.img_thumb);

        // Sets the host's empty-state view from the list size read at bind time.
        if (list.size() > 0) {
            ((Downloaded) context).emptyView.setVisibility(View.GONE);
        } else {
            ((Downloaded) context).emptyView.setVisibility(View.VISIBLE);
        }

        holder.MenuBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the row's button, and each item passes this row's File,
                // plus its path for delete and rename, to the host activity.
                PopupMenu popup = new PopupMenu(context, holder.MenuBTN);
                popup.getMenuInflater().inflate(R.menu.video, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                ((Downloaded) context).deletemydialog(list.get(position), list.get(position).getAbsolutePath());
                                return true;
                            case R.id.rename:
                                ((Downloaded) context).renamedialog(list.get(position), list.get(position).getAbsolutePath());
                                return true;
                            case R.id.hide:
                                ((Downloaded) context).hidedialog(list.get(position));
                                return true;
                            case R.id.share:
                                ((Downloaded) context).sharedialog(list.get(position));
                                return true;
                            default:
                                // Unknown item ids are left unhandled so other listeners can take
                                // them.
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });


        holder.tvFileName.setText(list.get(position).getName());

        // Integer division truncates at each step: 5,000,000 bytes gives 4882 Kb and then 4 Mb,
        // 800,000 bytes gives 781 Kb, and fewer than 1024 bytes shows 0 Kb.
        long sizeKb = getFolderSize(list.get(position)) / 1024;
        String sizeText;
        if (sizeKb >= 1024) {
            sizeText = sizeKb / 1024 + " Mb";
        } else {
            sizeText = sizeKb + " Kb";
        }
        holder.tvFileSize.setText(sizeText);

        holder.playbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a File from the row's absolute path and lets openFile choose a viewer for
                // it.
                openFile(new File(list.get(position).getAbsolutePath()));
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The default returns RecyclerView.NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the five row views, looked up once when a row is inflated.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        ImageView img_thumb,MenuBTN;
        RelativeLayout playbtn;
        TextView tvFileName, tvFileSize;

        public RecyclerViewHolder(@NonNull final View itemView) {
            super(itemView);

            // If the lookup throws, the error is only logged and the view fields stay null.
            try {
                init(itemView);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Has no body; onBindViewHolder calls it and then fills the views itself.
         */
        public void bindView(int position) {

        }

        private void init(View itemView) {
            playbtn = itemView.findViewById(R.id.playbtn);
            img_thumb = itemView.findViewById(R.id.img_thumb);
            MenuBTN = itemView.findViewById(R.id.MenuBTN);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
        }
    }

    /**
     * A plain file returns its own length; a directory returns the sum of its children's sizes,
     * found by recursing.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size += dir.length();
        }
        return size;
    }

    /**
     * True when the view has a drawable, except that a BitmapDrawable counts only when its bitmap
     * is non-null.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Matches the extension with contains: ".mp3" and ".wav" go to an audio viewer, ".png", ".jpg"
     * and ".jpeg" to an image chooser, and anything else to GiraffePlayer.
     */
    public void openFile(File file) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        String ext = getExtension(file.getAbsoluteFile().toString());
        // The Uri is parsed from the bare path, so it carries no scheme.
        Uri data = Uri.parse(file.getAbsolutePath());
        myIntent.setDataAndType(data, MimeTypes.getMimeType(file.getName()));

        if (ext.contains("mp3") || ext.contains("wav")) {
            try {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(data, "audio/*");
                // If starting the plain-path audio intent throws, the catch retries with a content
                // Uri.
                context.startActivity(intent);
            } catch (Exception e) {
                try {
                    // A content Uri from the app's FileProvider, which audio players can open.
                    Uri contentUri = FileProvider.getUriForFile(context, "com.taldatia.instadownloader.all.videodownloader.provider", file);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, "audio/*");
                    // The read grant lets the receiving app open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(context, "No application to open file", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (ext.contains("png") || ext.contains("jpg") || ext.contains("jpeg")) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(data, "image/*");
            // The intent is wrapped in a chooser titled "Open file".
            context.startActivity(Intent.createChooser(intent, "Open file"));
        } else {
            try {
                // Plays the file inside the app; any exception shows a toast instead.
                GiraffePlayer.play(context, new VideoInfo(data));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "No application to open file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the path from its last dot onward, dot included, so "/x/clip.mp4" gives ".mp4"; a
     * path with no dot gives "", and null gives null.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot);
        } else {
            return "";
        }
    }


}
