/*
 * Holds one task's name and engine id, together with its last polled size, speed, progress,
 * status, paused flag and tag. All of it is read and written through plain accessors.
 */
package com.belnevia.download.model;

/**
 * One file of a torrent being downloaded: its engine task id and the progress last polled.
 */
public class DownloadTask {
    private String name;
    /**
     * This is the id the engine returned from addTorrentTask; the same value is stored in the Task
     * row.
     */
    private long taskId;
    private long downloadSize;
    private long downloadSpeed;
    private int progress;
    private int status;
    private boolean paused;
    private String tag;

    /**
     * status, paused and tag keep their defaults (0, false and null) until set. startDownloads
     * passes 0 for size, speed and progress.
     */
    public DownloadTask(String name, long taskId, long downloadSize, long downloadSpeed, int progress) {
        this.name = name;
        this.taskId = taskId;
        this.downloadSize = downloadSize;
        this.downloadSpeed = downloadSpeed;
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
