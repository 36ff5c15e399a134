package com.taldatia.instadownloader.all.videodownloader.Helping;

import java.io.File;

public class FileUtils {

    /** Renames the file at path to newName within the same folder. */
    public static boolean renameTarget(String path, String newName) {
        File file = new File(path);
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    public static boolean deleteTarget(String path) {
        return new File(path).delete();
    }
}
