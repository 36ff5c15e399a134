/*
 * Backs a wallet screen's RecyclerView with one row per File, showing a Glide preview, the name
 * and a size in Kb or Mb. Row menu choices go to a dialog method on the hosting WalletActivity for
 * delete, rename, hide or share, so the adapter changes no files itself. Tapping play routes the
 * file through openFile, which chooses an audio intent, an image chooser or the in-app
 * GiraffePlayer from the extension. The adapter works on the caller's list directly, and the host
 * must be a WalletActivity.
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

public class AdapterWallet extends RecyclerView.Adapter<AdapterWallet.RecyclerViewHolder> {

    /**
     * Must be a WalletActivity, because onBindViewHolder casts it to reach the empty view and the
     * dialogs.
     */
    Context context;
    /**
     * Shared with the caller; positions passed to onBindViewHolder index it directly.
     */
    List<File> list;


    public AdapterWallet(Context context, List<File> list) {
        this.context = context;
        this.list = list;
        // Reverses the passed list in place, so the caller's list changes order too.
        Collections.reverse(list);
    }

    private static int viewtypeinit;

    @Override
    public int getItemViewType(int position) {
        // Super returns 0 for every position, so all rows share one layout.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated unattached; RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_activity_saved_files, null, false);
        return new RecyclerViewHolder(view);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerViewHolder holder, final int position) {
        holder.bindView(position);
        // Loads the preview from the file path, showing a request at one tenth of full size first.
        Glide.with(context)
                .load(list.get(position).getAbsolutePath())
                .thumbnail(0.1f)
                .into(holder.img_thumb);

        // Hides or shows the host's empty view, based on the list size at bind time.
        if (list.size() > 0) {
            ((WalletActivity) context).emptyView.setVisibility(View.GONE);
        } else {
            ((WalletActivity) context).emptyView.setVisibility(View.VISIBLE);
        }

        holder.MenuBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the videow menu; each choice forwards this row's File to the matching
                // WalletActivity dialog, with its path for delete and rename.
                PopupMenu popup = new PopupMenu(context, holder.MenuBTN);
                popup.getMenuInflater().inflate(R.menu.videow, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                ((WalletActivity) context).deletemydialog(list.get(position), list.get(position).getAbsolutePath());
                                return true;
                            case R.id.rename:
                                ((WalletActivity) context).renamedialog(list.get(position), list.get(position).getAbsolutePath());
                                return true;
                            case R.id.hide:
                                ((WalletActivity) context).hidedialog(list.get(position));
                                return true;
                            case R.id.share:
                                ((WalletActivity) context).sharedialog(list.get(position));
                                return true;
                            default:
                                // Returning false leaves unknown ids unhandled.
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });


        holder.tvFileName.setText(list.get(position).getName());

        // Sizes truncate at each division: 3,000,000 bytes gives 2929 Kb and then 2 Mb, 500,000
        // bytes gives 488 Kb, and 1000 bytes shows 0 Kb.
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
                // Rebuilds the File from its absolute path and lets openFile pick a viewer.
                openFile(new File(list.get(position).getAbsolutePath()));
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Default NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's five views so binding needs no further lookups.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        ImageView img_thumb,MenuBTN;
        RelativeLayout playbtn;
        TextView tvFileName, tvFileSize;

        public RecyclerViewHolder(@NonNull final View itemView) {
            super(itemView);

            // A failed lookup is only logged, which leaves the view fields null.
            try {
                init(itemView);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Empty; all binding happens in onBindViewHolder after this call.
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
     * Recursively totals byte lengths, with a directory counting every file below it and a file
     * counting itself.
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
     * False when there is no drawable, or when there is a BitmapDrawable with no bitmap.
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
     * The extension test uses contains: mp3 or wav opens as audio, png, jpg or jpeg as an image,
     * and every other extension in GiraffePlayer.
     */
    public void openFile(File file) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        String ext = getExtension(file.getAbsoluteFile().toString());
        // A Uri parsed from the plain path, with no scheme.
        Uri data = Uri.parse(file.getAbsolutePath());
        myIntent.setDataAndType(data, MimeTypes.getMimeType(file.getName()));

        if (ext.contains("mp3") || ext.contains("wav")) {
            try {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(data, "audio/*");
                // If this throws, the catch tries again with a FileProvider content Uri.
                context.startActivity(intent);
            } catch (Exception e) {
                try {
                    // A content Uri from the app's FileProvider, which audio players can open.
                    Uri contentUri = FileProvider.getUriForFile(context, "com.taldatia.instadownloader.all.videodownloader.provider", file);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, "audio/*");
                    // Grants the viewer read access to the content Uri.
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
            // Lets the user pick an image app from a chooser titled "Open file".
            context.startActivity(Intent.createChooser(intent, "Open file"));
        } else {
            try {
                // In-app playback; an exception here is logged and shown as a toast.
                GiraffePlayer.play(context, new VideoInfo(data));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "No application to open file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the substring from the last dot, so "/w/pic.jpeg" gives ".jpeg"; with no dot it is "",
     * and a null input returns null.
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
