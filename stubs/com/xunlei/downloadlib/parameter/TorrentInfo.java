package com.xunlei.downloadlib.parameter;

/**
 * Stands in for the torrent description of the Xunlei download engine (not served by any
 * registry): the files of a .torrent, its info-hash (40 lowercase hex) and, for a multi-file
 * torrent, the folder name it names.
 */
public class TorrentInfo {
    public TorrentFileInfo[] mSubFileInfo = new TorrentFileInfo[0];
    public String mInfoHash;
    public String mMultiFileBaseFolder;
}
