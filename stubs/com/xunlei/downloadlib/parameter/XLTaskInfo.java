package com.xunlei.downloadlib.parameter;

/**
 * Stands in for the task state of the Xunlei download engine (not served by any registry).
 * mTaskStatus: 0 waiting, 1 running, 2 done, 3 failed, 4 stopped; speed in bytes per second.
 */
public class XLTaskInfo {
    public volatile int mTaskStatus;
    public volatile long mDownloadSize;
    public volatile long mDownloadSpeed;
    public volatile long mFileSize;
    public volatile int mErrorCode;
}
