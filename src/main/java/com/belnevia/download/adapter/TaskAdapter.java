/*
 * Shows a list of download tasks as rows and lets the user pause or resume them. getView fills
 * each row from the DownloadTask at that position: an icon chosen by file extension, the name,
 * speed or a status message, and a progress bar scaled from a track width measured once by a
 * layout listener. Clicking a row's control calls toggleTasks, which works on a background thread.
 * For a running task it stops the engine task. For a paused task it restarts the download from its
 * stored torrent file, using the path, file index and hash looked up in the Task table by task id,
 * then writes the new id back. toggleAll does the same over every task, in the one direction
 * chosen by isStop.
 */
package com.belnevia.download.adapter;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.util.DbHelper;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.AppPaths;
import com.belnevia.download.TorrentTaskManager;
import com.belnevia.download.model.DownloadTask;
import com.xunlei.downloadlib.XLTaskHelper;

import java.util.List;

/**
 * Binds download tasks to list rows: task id, speed, percent done and engine status of each
 * DownloadTask. isPaused() true means paused or stopped.
 */
public class TaskAdapter extends BaseAdapter {

    /**
     * The list reference passed in by the caller is kept as is: getView reads it, and the toggle
     * threads change task ids and paused flags on its elements.
     */
    private List<DownloadTask> tasks;
    private Context context;
    /**
     * Pixel width of the full progress track, taken from l_p2 after its first layout; while it is
     * 0, no row sets its bar width.
     */
    private int progressWidth = 0;

    public TaskAdapter(Context context, List<DownloadTask> tasks) {
        super();
        this.tasks = tasks;
        this.context = context;
    }

    /**
     * Picks a row icon from the name's extension: fourteen video extensions give the video icon,
     * jpg, bmp and png give the image icon, and any other value gives the unknown icon.
     */
    private Drawable iconFor(String original_name) {

        int resId;
        String ext = StringUtils.getFileExtension(original_name);
        if (ext.equals("avi")) {
            resId = R.drawable.ic_file_video;
        } else if (ext.equals("wmv")) {
            resId = R.drawable.ic_file_video;
        } else if (ext.equals("mp4")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("m3u8")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("rmvb")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("rm")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("flv")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("mkv")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("mov")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("mpg")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("mpeg")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("vob")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("dat")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("3gp")) {
            resId = R.drawable.ic_file_video;
        }else if (ext.equals("jpg")) {
            resId = R.drawable.ic_file_image;
        }else if (ext.equals("bmp")) {
            resId = R.drawable.ic_file_image;
        }else if (ext.equals("png")) {
            resId = R.drawable.ic_file_image;
        }else {
            resId = R.mipmap.ic_file_unknow;
        }

        return context.getResources().getDrawable(resId);
    }



    //Task: taskId, hash, path, file_index
    public String queryPath(long taskId) {
        // DbHelper returns the columns joined by "-" and the rows by "\n". Only the one column of
        // the first row is read, so a path that itself contains "-" is kept whole.
        String info = DbHelper.query("select path from Task where taskId='" + taskId + "'", "-", "\n");
        // An empty result means there is no row for this task id; callers treat "" as a missing
        // value.
        if (TextUtils.isEmpty(info)) {
            return "";
        } else {
            return info.split("\n")[0];
        }
    }

    public void updateTaskIndex(long taskId, String hash, int index) {
        // Sets the new task id on the row of that hash and file_index. The hash is escaped; the id
        // and index are numbers, so they are quoted as they are.
        DbHelper.update("Task", "taskId='" + taskId + "'", "hash=" + DatabaseUtils.sqlEscapeString(hash) + " and file_index='" + index + "'");
    }


    /**
     * With isStop true, every running task is stopped and marked paused; with false, every paused
     * task is restarted. The work runs on a new thread, so this returns before any task changes,
     * and the list is not redrawn here.
     */
    public void toggleAll(final boolean isStop) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tasks.size(); i++) {
                    // Four cases: paused while stopping is skipped; paused while resuming is
                    // restarted; running while resuming is skipped; running while stopping is
                    // stopped and then marked paused below.
                    if (tasks.get(i).isPaused()) {
                        if (isStop) {
                            continue;
                        }

                        long taskId = tasks.get(i).getTaskId();
                        String path = queryPath(taskId);
                        String index = queryFileIndex(taskId);
                        String hash = queryHash(taskId);
                        // A task with no stored index has nothing to restart from and stays paused.
                        if (TextUtils.isEmpty(index)) {
                            continue;
                        }
                        // The torrent is read from torrentDir + "/" + hash + ".torrent", so a hash
                        // "abc" gives torrentDir/abc.torrent. Integer.parseInt throws if the
                        // stored index is not a whole number.
                        long newTaskId = TorrentTaskManager.downloadTorrentFile(AppPaths.torrentDir + "/" + hash + ".torrent", Integer.parseInt(index), path);
                        // When this is -1, the restart did not start: the loop falls through to
                        // setPaused(true) and the task stays paused.
                        if (newTaskId != -1) {
                            // Moves the Task row to the new id, so later lookups by the task's
                            // current id still find its path, index and hash.
                            updateTaskIndex(newTaskId, hash, Integer.parseInt(index));
                            tasks.get(i).setTaskId(newTaskId);
                            tasks.get(i).setPaused(false);
                            continue;
                        }
                    } else {
                        if (!isStop) {
                            continue;
                        }
                        XLTaskHelper.instance().stopTask(tasks.get(i).getTaskId());
                    }
                    // Reached only after a running task was stopped or a restart returned -1.
                    tasks.get(i).setPaused(true);
                }
            }
        }).start();
    }

    /**
     * Flips each listed task by the same rules as toggleAll, but without a direction: paused tasks
     * are restarted and running tasks are stopped. Positions are handled in the given order, and
     * each one must lie within tasks.
     */
    public void toggleTasks(final int positions[]) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int p : positions) {
                    if (tasks.get(p).isPaused()) {
                        long taskId = tasks.get(p).getTaskId();
                        String path = queryPath(taskId);
                        String index = queryFileIndex(taskId);
                        String hash = queryHash(taskId);
                        if (TextUtils.isEmpty(index)) {
                            continue;
                        }
                        long newTaskId = TorrentTaskManager.downloadTorrentFile(AppPaths.torrentDir + "/" + hash + ".torrent", Integer.parseInt(index), path);
                        if (newTaskId != -1) {
                            updateTaskIndex(newTaskId, hash, Integer.parseInt(index));
                            tasks.get(p).setTaskId(newTaskId);
                            tasks.get(p).setPaused(false);
                            continue;
                        }
                    } else {
                        XLTaskHelper.instance().stopTask(tasks.get(p).getTaskId());
                    }
                    tasks.get(p).setPaused(true);
                }
            }
        }).start();
    }

    /**
     * Takes the first row, then its text before the first "-", which is the file_index column.
     */
    public String queryFileIndex(long taskId) {
        String info = DbHelper.query("select file_index from Task where taskId='" + taskId + "'", "-", "\n");
        if (TextUtils.isEmpty(info)) {
            return "";
        } else {
            return info.split("\n")[0].split("-")[0];
        }
    }

    /**
     * Returns the hash of the first matching row, or "" when no row matches.
     */
    public String queryHash(long taskId) {
        String info = DbHelper.query("select hash from Task where taskId='" + taskId + "'", "-", "\n");
        if (TextUtils.isEmpty(info)) {
            return "";
        }
        return info.split("\n")[0].split("-")[0];

    }


    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, so they move whenever tasks are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Rows are reused, so every field that some path hides or changes is reset below before
        // the status checks run.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item, null);
        }

        ((ImageView) convertView.findViewById(R.id.l_image)).setImageDrawable(iconFor(tasks.get(position).getName()));
        ((TextView) convertView.findViewById(R.id.l_title)).setText(tasks.get(position).getName());
        // A recycled view may come from a finished row, which hides these two.
        convertView.findViewById(R.id.l_controller).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.l_progress).setVisibility(View.VISIBLE);
        ((ImageView) convertView.findViewById(R.id.l_controller)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured position is the one this view was last bound to, so a click always
                // acts on that task.
                toggleTasks(new int[]{position});
            }
        });

        // A paused row shows the resume icon and the word for paused, then returns early, so its
        // progress is not set here.
        if (tasks.get(position).isPaused()) {
            ((ImageView) convertView.findViewById(R.id.l_controller)).setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            ((TextView) convertView.findViewById(R.id.l_message)).setText("暂停");
            return convertView;
        }

        ((TextView) convertView.findViewById(R.id.l_message)).setText(StringUtils.formatFileSize(tasks.get(position).getDownloadSpeed()) + "/S");

        // Status 3 replaces the speed text with the failure message, shows the resume icon and
        // marks the task paused, so the next click goes down the restart path of toggleTasks.
        if (tasks.get(position).getStatus() == 3) {
            ((ImageView) convertView.findViewById(R.id.l_controller)).setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            ((TextView) convertView.findViewById(R.id.l_message)).setText("下载失败");
            tasks.get(position).setPaused(true);
        } else {
            ((ImageView) convertView.findViewById(R.id.l_controller)).setImageDrawable(context.getResources().getDrawable(R.drawable.stop));

        }


        // Only rows bound before the first layout register a listener, and those rows get no bar
        // width on this pass. Later rows scale the bar: a track of 400 px at progress 25 gives 400
        // * 25 / 100 = 100 px. Multiplying first keeps small percentages from truncating to 0.
        if (progressWidth == 0) {
            ViewTreeObserver vto2 = convertView.findViewById(R.id.l_p2).getViewTreeObserver();
            final View progress = convertView.findViewById(R.id.l_p2);
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener at once makes each registration run a single time;
                    // several early rows may each register one, and all of them write the same
                    // field.
                    progress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    progressWidth = progress.getMeasuredWidth();
                }
            });
        } else {
            ViewGroup.LayoutParams params = convertView.findViewById(R.id.l_p).getLayoutParams();
            params.width = progressWidth * tasks.get(position).getProgress() / 100;
            convertView.findViewById(R.id.l_p).setLayoutParams(params);
        }

        // Status 2 hides the control and the bar and shows the completion text; the VISIBLE resets
        // above bring them back when the view is reused for another task.
        if (tasks.get(position).getStatus() == 2) {
            ((ImageView) convertView.findViewById(R.id.l_controller)).setVisibility(View.GONE);
            convertView.findViewById(R.id.l_progress).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.l_message)).setText("下载完成");

        }

        return convertView;
    }

}
