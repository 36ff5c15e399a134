package com.taldatia.instadownloader.all.videodownloader.Helping;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathAddress {

    /** The SVD2020 folder on external storage, where videos are saved; made when missing. */
    public static File pathofdownload(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), "SVD2020");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
