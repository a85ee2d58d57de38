/*
 * Shows the video files inside a torrent and streams the one the user taps. On start it loads the
 * torrent for the given magnet hash, either from a cached .torrent file or by running a magnet
 * task that TaskStatusPoller checks once a second. Tapping a row starts a download of that file on
 * a worker thread. The main-thread handler then polls its progress until enough bytes exist to
 * open FullscreenActivity. When the player returns, the task is stopped and the file's directory
 * is deleted. The fields savePath, fileTitle and taskId are written by the worker thread and read
 * by the handler and onActivityResult.
 */
package dowmload.belnevia.com.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.download.util.FileUtils;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.AppPaths;
import com.belnevia.download.TorrentTaskManager;
import com.belnevia.download.dialog.LoadingDialog;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.TorrentFileInfo;
import com.xunlei.downloadlib.parameter.TorrentInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main4Activity extends BaseActivity {
    /**
     * Replaced on each loadTorrent call by the metadata parsed from the torrent file.
     */
    private TorrentInfo torrentInfo = new TorrentInfo();
    /**
     * Backing list for TorrentFileAdapter, holding only the sub-files that isVideoFile accepts.
     */
    private List<TorrentFileInfo> fileInfos = new ArrayList<>();
    private ListView listView;
    /**
     * A new dialog is made at start and on every row tap; the handler and the poller always
     * dismiss whichever one is currently held here.
     */
    private LoadingDialog progressDialog;

    //主线程Handler，用于检查视频下载进度
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Message what 1 means the worker thread could not start a download. Any other message
        // carries the file task id in obj and is one progress check.
        @Override
        public void handleMessage(Message msg) {
            //文件加载失败
            if (msg.what == 1) {
                MessageUtils.showToast(getActivity(), "解析失败");
                progressDialog.dismiss();
                return;
            }

            // obtainMessage(0, taskId) boxed the id as a Long, so this cast unboxes it.
            long taskId = (long) msg.obj;
            //获取文件加载状态
            int taskStatus = TorrentTaskManager.getTaskStatus(taskId);

            //文件加载失败
            if (taskStatus == 3) {
                // A task status of 3 is treated as failure: the dialog closes, the task stops and
                // a toast is shown.
                progressDialog.dismiss();
                XLTaskHelper.instance().stopTask(taskId);
                MessageUtils.showToast(getActivity(), "解析失败！");
            } else if (TorrentTaskManager.getDownloadedSize(taskId) >= 1024 * 3) {//如果下载到一定量时
                //跳转到全屏播放
                progressDialog.dismiss();
                // Once at least 3 * 1024 = 3072 bytes are on disk, the player opens on the local
                // URL of savePath. Request code 1643 is matched in onActivityResult for cleanup.
                Intent intent = new Intent(getActivity(),
                        FullscreenActivity.class);
                intent.putExtra("url",
                        TorrentTaskManager.getLocalUrl(savePath));
                intent.putExtra("title", fileTitle);
                intent.putExtra("hash", StringUtils.extractHash(savePath));
                startActivityForResult(intent, 1643);
            } else {
                // retryCount is reset to 0 on each tap and rises by one per check. Checks run at
                // about 1s through 10s, and the check at about 11s sees 10 and gives up.
                if (retryCount >= 10) {
                    MessageUtils.showToast(getActivity(), "解析失败");
                    XLTaskHelper.instance().stopTask(taskId);
                    progressDialog.dismiss();
                    return;
                }
                retryCount = retryCount + 1;
                // Reposts the same task id so the next check runs one second later.
                handler.sendMessageDelayed(handler.obtainMessage(0, taskId), 1000);
            }
        }
    };
    private int retryCount = 0;//重试次数
    /**
     * First holds the per-file download directory, then the full file path once the worker appends
     * the file name; onActivityResult deletes its parent.
     */
    private String savePath = "";//视频本地保存路径
    private String fileTitle = "";//视频保存名称
    /**
     * Id of the current file download task, which is separate from the magnet task id that is
     * local to onCreate.
     */
    private long taskId = 0;

    //加载种子文件
    private void loadTorrent(String torrent) {
        // Cleared first so that loading again does not duplicate rows.
        fileInfos.clear();
        torrentInfo = XLTaskHelper.instance().getTorrentInfo(torrent);
        // Keeps only sub-files with a video extension, in the torrent's own order.
        for (TorrentFileInfo torrentFileInfo : torrentInfo.mSubFileInfo) {
            if (isVideoFile(torrentFileInfo.mFileName))
                fileInfos.add(torrentFileInfo);
        }
        Log.e("devlog", fileInfos.size() + "");
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    //判断视频文件
    private boolean isVideoFile(String fileName) {
        //计算文件的后缀名
        String ext = StringUtils.getFileExtension(fileName);
        // Uses exact string equality, so only an extension returned in exactly one of these forms
        // counts as video.
        return ext.equals("avi") || ext.equals("wmv") || ext.equals("mp4") || ext.equals("m3u8") || ext.equals("rmvb") || ext.equals("rm")
                || ext.equals("flv") || ext.equals("mkv") || ext.equals("mov") || ext.equals("mpg") || ext.equals("mpeg") || ext.equals("vob") || ext.equals("dat") || ext.equals("3gp");
    }

    //适配器
    class TorrentFileAdapter extends BaseAdapter {

        /**
         * Rows read fileInfos directly by position, so getItem is never needed and ids are just
         * positions.
         */
        @Override
        public int getCount() {
            return fileInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item2, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView size = (TextView) convertView.findViewById(R.id.size);
            title.setText(fileInfos.get(position).mFileName);
            // Shows the size in bytes as formatted text.
            size.setText(StringUtils.formatFileSize(fileInfos.get(position).mFileSize));

            return convertView;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops the file task and deletes the directory that savePath sits in, removing the
        // partial download.
        if (requestCode == 1643) {
            //关闭视频下载任务
            XLTaskHelper.instance().stopTask(taskId);

            //删除视频所在目录
            FileUtils.delete(new File(savePath).getParent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The hash extra is a full magnet link; extractHash pulls out the bare hash, which names
        // the cached torrent and the download folders.
        final String hash = getIntent().getStringExtra("hash");
        final String title = getIntent().getStringExtra("title");

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.live) {
                    // Saves the bare hash and title as a favourite. The listener returns true for
                    // every menu item.
                    App.saveLive(StringUtils.extractHash(hash), title);
                    MessageUtils.showToast(getActivity(), "收藏成功");
                }
                return true;
            }
        });

        listView = (ListView) findViewById(R.id.list);
        listView.setDividerHeight(0);
        // The adapter starts empty and is refreshed by loadTorrent.
        listView.setAdapter(new TorrentFileAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                //显示加载图标
                progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
                progressDialog.show();
                retryCount = 0;
                // The download runs on a new thread; its result goes back through the handler so
                // that UI work stays on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //改变下载地址
                        savePath = AppPaths.videoDir + "/" + StringUtils.extractHash(hash) + "/" + fileInfos.get(position).mFileIndex;
                        //开始下载所选文件
                        taskId = TorrentTaskManager.downloadTorrentFile(AppPaths.torrentDir+"/"+StringUtils.extractHash(hash)+".torrent", fileInfos.get(position).mFileIndex, savePath);
                        //获取文件名称，作为视频标题
                        fileTitle = fileInfos.get(position).mFileName;

                        // Appends the file name after the task has started, so the handler gets
                        // the full path to the file.
                        savePath = savePath+"/"+fileTitle;

                        // An id of -1 means the download did not start, so the handler is sent a
                        // what-1 failure message.
                        if (taskId != -1) handler.sendMessageDelayed(handler.obtainMessage(0, taskId), 1000);
                        else handler.sendEmptyMessage(1);
                    }
                }).start();

            }
        });
        //显示加载图标
        progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        progressDialog.show();
        // The same path the magnet task writes to and downloadTorrentFile reads from, so a cached
        // torrent skips the magnet step.
        String torrentFile = AppPaths.torrentDir+"/" + StringUtils.extractHash(hash) + ".torrent";
        if (new File(torrentFile).exists()) {
            progressDialog.dismiss();
            loadTorrent(torrentFile);
        } else {
            try {
                //获取磁力任务id
                int taskId = (int)XLTaskHelper.instance().addMagentTask(hash, AppPaths.torrentDir+"/", StringUtils.extractHash(hash) + ".torrent");
                // The magnet task id is cast to int here, and the poller stores it as a long.
                handler.postDelayed(new TaskStatusPoller(handler,taskId,hash,torrentFile), 1000);

            } catch (Exception e) {
                // Any exception while adding the magnet task closes the dialog and reports
                // failure.
                e.printStackTrace();
                progressDialog.dismiss();
                MessageUtils.showToast(getActivity(), "解析失败");
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending progress messages and poller runnables so none run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live, menu);
        return true;
    }

    /**
     * Polls the magnet task once a second until the torrent file has been fetched, the task fails,
     * or time runs out.
     */
    public class TaskStatusPoller implements Runnable {
        Handler handler;
        long taskId;
        String hash;
        String path;//保存的路径
        /**
         * Starts at 1000 and gains 1000 on each run, so the first run sees 2000. The 29th run,
         * about 29s after posting, reaches 30000 and gives up.
         */
        public int elapsed=1000;
        public TaskStatusPoller(Handler handler, long taskId,String hash,String path) {
             this.handler=handler;
             this.path=path;
             this.taskId=taskId;
             this.hash=hash;
        }
        @Override
        public void run() {

            elapsed+=1000;
            Log.e("devlog",elapsed+"");
            // Removes any copy of this runnable still queued before deciding whether to post it
            // again.
            handler.removeCallbacks(this);
            //查询磁力链接任务是否完成
            XLTaskInfo task = XLTaskHelper.instance().getTaskInfo(taskId);
            // Statuses 0 and 1 are treated as still running, 2 as finished, and any other value as
            // failure, which shows the task's error code.
            if(task.mTaskStatus ==0 || task.mTaskStatus ==1){
                if(elapsed>=30000){
                    progressDialog.dismiss();
                    MessageUtils.showToast(getActivity(),"解析失败："+task.mErrorCode);
                    XLTaskHelper.instance().stopTask(taskId);
                    return;
                }
                handler.postDelayed(this, 1000);
            }else if(task.mTaskStatus == 2) {
                progressDialog.dismiss();
                // Parses the fetched torrent into the list before stopping the magnet task.
                loadTorrent(path);
                XLTaskHelper.instance().stopTask(taskId);
            }else{
                progressDialog.dismiss();
                MessageUtils.showToast(getActivity(),"解析失败："+task.mErrorCode);
                XLTaskHelper.instance().stopTask(taskId);
            }

        }
    }

}
