package com.belnevia.download;

import android.os.Environment;

/**
 * Where the app keeps its files on external storage. The folders are made when first written.
 */
public class AppPaths {
    /**
     * Read once when the class loads. A later change of external storage is not picked up.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String torrentDir = storageRoot + "/BTDownload/torrent";
    public static String videoDir = storageRoot + "/BTDownload/video";
}
