package com.taldatia.instadownloader.all.videodownloader.Helping;

import android.webkit.MimeTypeMap;

public class MimeTypes {

    /** The MIME type for the file name's extension, or null when it has none or it is unknown. */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
    }
}
