/*
 * Takes links and torrent files through the download engine until they are running tasks. A magnet
 * link becomes an engine task whose output is the .torrent file. That task is polled until it ends
 * or times out, and the outcome goes to TaskCallback. A thunder link is unwrapped to its inner
 * link and fetched the same way on a new thread. A torrent file is listed in a dialog and copied
 * into AppPaths.torrentDir under its info hash. Each chosen file becomes an engine task, a Task
 * row and a DownloadTask posted on the EventBus. The last methods read one task's status or size
 * straight from the engine.
 */
package com.belnevia.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Base64;

import app.download.util.DbHelper;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.event.TaskEvent;
import com.belnevia.download.model.DownloadTask;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.TorrentInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns links into .torrent files and torrent files into download tasks on the engine.
 */
public class TorrentTaskManager {

    /**
     * This is 30 seconds in milliseconds. With 200 ms between polls, that allows about 150 status
     * checks.
     */
    private static final long MAGNET_TIMEOUT = 30000;

    /**
     * Both methods get the milliseconds since the fetch started. For onSucceeded, detail is the
     * full path of the saved .torrent file.
     */
    public interface TaskCallback {
        void onFailed(int errorCode, long timeCost);

        void onSucceeded(String detail, long timeCost);
    }

    /**
     * Fetches the magnet's .torrent into AppPaths.torrentDir, named by its hash, and blocks until
     * it is there or the engine gives up.
     */
    public static void downloadMagnet(String link, TaskCallback callback) {
        long start = System.currentTimeMillis();
        // A link whose hash is H gives "H.torrent". This line runs before the try, so a failure
        // here reaches the caller rather than onFailed.
        String fileName = StringUtils.extractHash(link) + ".torrent";
        XLTaskHelper helper = XLTaskHelper.instance();
        try {
            long taskId = helper.addMagentTask(link, AppPaths.torrentDir + "/", fileName);
            XLTaskInfo info = helper.getTaskInfo(taskId);
            // The loop ends on status 2, status 3 or the timeout. Only status 2 counts as success
            // below, so a timeout reports whatever error code the engine holds at that moment.
            while (info.mTaskStatus != 2 && info.mTaskStatus != 3
                    && System.currentTimeMillis() - start < MAGNET_TIMEOUT) {
                Thread.sleep(200);
                info = helper.getTaskInfo(taskId);
            }
            // The task is stopped whichever way the loop ended, so a timed-out fetch does not keep
            // running in the engine.
            helper.stopTask(taskId);
            if (info.mTaskStatus == 2) {
                callback.onSucceeded(AppPaths.torrentDir + "/" + fileName, System.currentTimeMillis() - start);
            } else {
                callback.onFailed(info.mErrorCode, System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            // Any exception, an interrupted sleep included, is reported as error code -1. The
            // callback runs on the thread that called this method.
            callback.onFailed(-1, System.currentTimeMillis() - start);
        }
    }

    /**
     * Unwraps thunder://base64("AA" + link + "ZZ") and fetches the wrapped link off the caller's
     * thread; a link that isn't base64 fails at once.
     */
    public static void downloadThunder(String link, final TaskCallback callback) {
        String wrapped;
        try {
            wrapped = new String(Base64.decode(link.substring("thunder://".length()), Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            callback.onFailed(-1, 0);
            return;
        }
        // For example, decoded text "AAmagnet:?xt=...ZZ" becomes "magnet:?xt=...". Text that lacks
        // either marker is passed on unchanged.
        if (wrapped.startsWith("AA") && wrapped.endsWith("ZZ")) {
            wrapped = wrapped.substring(2, wrapped.length() - 2);
        }
        final String inner = wrapped;
        // downloadMagnet blocks for up to the timeout, so it runs on a thread of its own. Both
        // callback methods are invoked on that thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadMagnet(inner, callback);
            }
        }).start();
    }

    /**
     * Starts one file of the torrent into dir; returns the engine's task id, or -1.
     */
    public static long downloadTorrentFile(String torrent, int index, String dir) {
        // The engine's id comes back unchanged; startDownloads skips a file when it gets -1.
        return XLTaskHelper.instance().addTorrentTask(torrent, dir, index);
    }

    /**
     * Lists the torrent's files to choose; the chosen ones are downloaded into a folder of their
     * own, stored as Task rows and handed to the download list.
     */
    public static void showTorrentSelector(final Activity activity, final String torrentPath) {
        final TorrentInfo info = XLTaskHelper.instance().getTorrentInfo(torrentPath);
        // A torrent with no sub-files only shows a toast, and no dialog opens.
        if (info.mSubFileInfo.length == 0) {
            MessageUtils.showToast(activity, "种子文件无效");
            return;
        }
        String[] names = new String[info.mSubFileInfo.length];
        // Every file starts checked. The listener writes each toggle into this same array, and
        // startDownloads reads it when the download button is pressed.
        final boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = info.mSubFileInfo[i].mFileName + " (" + StringUtils.formatFileSize(info.mSubFileInfo[i].mFileSize) + ")";
            checked[i] = true;
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择下载文件")
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownloads(activity, torrentPath, info, checked);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void startDownloads(Activity activity, String torrentPath, TorrentInfo info, boolean[] checked) {
        String torrent = AppPaths.torrentDir + "/" + info.mInfoHash + ".torrent";
        String dir = AppPaths.videoDir + "/" + info.mInfoHash;
        try {
            // Canonical paths are compared so a file already at its target place is never copied
            // onto itself. Any other file is copied in, replacing an older copy, after the folder
            // is made.
            if (!new File(torrent).getCanonicalPath().equals(new File(torrentPath).getCanonicalPath())) {
                new File(AppPaths.torrentDir).mkdirs();
                Files.copy(new File(torrentPath).toPath(), new File(torrent).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            MessageUtils.showToast(activity, "种子文件无效");
            return;
        }
        List<DownloadTask> tasks = new ArrayList<>();
        // Each checked file gets its own engine task, and all of them share the folder dir. A file
        // the engine refuses with -1 gets no Task row and no DownloadTask.
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) {
                continue;
            }
            long taskId = downloadTorrentFile(torrent, info.mSubFileInfo[i].mFileIndex, dir);
            if (taskId == -1) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("taskId", taskId);
            values.put("hash", info.mInfoHash);
            values.put("path", dir);
            // The row keeps the sub-file's engine index, the same one given to addTorrentTask, and
            // starts with status 1.
            values.put("file_index", info.mSubFileInfo[i].mFileIndex);
            values.put("status", 1);
            values.put("name", info.mSubFileInfo[i].mFileName);
            DbHelper.insert("Task", values);
            tasks.add(new DownloadTask(info.mSubFileInfo[i].mFileName, taskId, 0, 0, 0));
        }
        // The list is posted even when no file was started. The second event then switches the app
        // to the dashboard tab.
        EventBus.getDefault().post(new TaskEvent("addDown", tasks));
        EventBus.getDefault().post(new TaskEvent("fragment_to", R.id.navigation_dashboard));
    }

    /**
     * The path is handed back as it came in.
     */
    public static String getLocalUrl(String path) {
        return path;
    }

    /**
     * Each call asks the engine for fresh task info, so two calls in a row may see different
     * values.
     */
    public static int getTaskStatus(long taskId) {
        return XLTaskHelper.instance().getTaskInfo(taskId).mTaskStatus;
    }

    public static long getDownloadedSize(long taskId) {
        return XLTaskHelper.instance().getTaskInfo(taskId).mDownloadSize;
    }
}
