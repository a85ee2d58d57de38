package com.xunlei.downloadlib.parameter;

/**
 * Stands in for one file of a torrent as the Xunlei download engine (not served by any registry)
 * lists it: its path inside the torrent ("/"-joined), size and position in the file list.
 */
public class TorrentFileInfo {
    public String mFileName;
    public long mFileSize;
    public int mFileIndex;
}
