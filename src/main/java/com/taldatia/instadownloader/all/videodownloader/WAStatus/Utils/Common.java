package com.taldatia.instadownloader.all.videodownloader.WAStatus.Utils;

public class Common {
    /** Where saved statuses go: the app's download folder, set by MainActivityWA. */
    public static String APP_DIR;
}
