/*
 * Shows two pager tabs, unfinished and finished downloads, each a ListView built in init over its
 * own task list and drawn by TaskAdapter. newInstance calls init, which must run before
 * onCreateView because the pager's pages are the two lists init creates. init loads rows from the
 * Task table, wires the click dialogs (open, pause/resume, rename, delete), registers on the event
 * bus and starts a background poller. The poller reads engine progress for each unfinished task,
 * writes the status back to the table and hands finished tasks to refreshHandler, which moves them
 * to the finished list. New tasks arrive as "addDown" events and are appended to the unfinished
 * list.
 */
package com.belnevia.download.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.download.util.DbHelper;
import app.download.util.FileOpener;
import app.download.util.FileUtils;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.TorrentTaskManager;
import com.belnevia.download.adapter.TaskAdapter;
import com.belnevia.download.event.TaskEvent;
import com.belnevia.download.model.DownloadTask;
import com.widget.dialog.ListDialog;
import com.widget.dialog.listener.OnDialogItemClickListener;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import dowmload.belnevia.com.ui.FullscreenActivity;
import dowmload.belnevia.com.ui.Main6Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 我的下载碎片图，显示正在下载与下载完成
 */
public class DownloadListFragment extends Fragment {

	/**
	 * Built in init rather than inflated, so the same view is handed to the pager as page 0 each
	 * time it is shown.
	 */
	private ListView downloadingList;
	private ListView finishedList;

	/**
	 * Read by the poller thread, which locks on this list; refreshHandler, the delete buttons and
	 * the addDown event take the same lock before changing it.
	 */
	private List<DownloadTask> downloadingTasks = new ArrayList<>();
	/**
	 * Changed by loadFinishedTasks, the finished-list dialogs and refreshHandler; no lock is taken
	 * on it.
	 */
	private List<DownloadTask> finishedTasks = new ArrayList<>();
	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * The context must be an Activity, because the poller casts the lists' context to one to
	 * decide when to stop.
	 */
	public static DownloadListFragment newInstance(Context context) {
		DownloadListFragment fragment = new DownloadListFragment();
		fragment.init(context);
		return fragment;
	}

	private void loadDownloadingTasks() {
		// Status 2 is the finished state, as the poller writes it, so this selects every other
		// row.
		String urls = DbHelper.query("select hash,file_index,path,taskId,name from Task where status <> '2'", "【magnet】", "\n");
		if (TextUtils.isEmpty(urls)) {
			return;
		}
		Log.e("xieqing",urls);
		// The whole result is split again on each pass; j only caches the row count.
		for (int i = 0, j = urls.split("\n").length; i < j; i++) {

			String url = urls.split("\n")[i];
			// Columns follow the select's order, so a row such as
			// "h【magnet】0【magnet】/d【magnet】42【magnet】a.mp4" gives taskId 42 and name a.mp4.
			String hash = url.split("【magnet】")[0];
			Integer mIndex = Integer.parseInt(url.split("【magnet】")[1]);
			String path = url.split("【magnet】")[2];
			long taskId = Long.parseLong(url.split("【magnet】")[3]);
			String name = url.split("【magnet】")[4];

			// Only name and taskId come from the row; size, speed and progress start at zero until
			// the poller fills them in.
			DownloadTask downloadTask = new DownloadTask(name, taskId, 0, 0, 0);
			downloadTask.setPaused(true);
			downloadingTasks.add(downloadTask);
		}
		((TaskAdapter) downloadingList.getAdapter()).notifyDataSetChanged();
		((TaskAdapter) downloadingList.getAdapter()).toggleAll(false);
	}

	/**
	 * Writes the status as a quoted string keyed on taskId, e.g. t=42 and status=2 set status='2'
	 * where taskId='42', the form both loaders compare against.
	 */
	private void updateTaskStatus(long t, int status) {
		DbHelper.update("Task", "status='" + status + "'", "taskId='" + t + "'");
	}

	/**
	 * Decides whether a file opens in the in-app player or goes to FileOpener.
	 */
	private boolean isVideoFile(String name) {
		String extension = StringUtils.getFileExtension(name);
		if (extension.equals("avi") || extension.equals("wmv") || extension.equals("mp4") || extension.equals("m3u8") || extension.equals("rmvb") || extension.equals("rm") || extension.equals("flv") || extension.equals("mkv") || extension.equals("mov") || extension.equals("mpg") || extension.equals("mpeg") || extension.equals("vob") || extension.equals("dat") || extension.equals("3gp")) {
			return true;
		}
		return false;
	}

	private void loadFinishedTasks() {
		// Same row format as loadDownloadingTasks; each task gets status 2 and its full file path
		// as tag, e.g. path /d and name a.mp4 give /d/a.mp4.
		String urls = DbHelper.query("select hash,file_index,path,taskId,name from Task where status = '2'", "【magnet】", "\n");
		if (TextUtils.isEmpty(urls)) return;

		for (int i = 0, j = urls.split("\n").length; i < j; i++) {

			String url = urls.split("\n")[i];
			String hash = url.split("【magnet】")[0];
			Integer mIndex = Integer.parseInt(url.split("【magnet】")[1]);
			String path = url.split("【magnet】")[2];
			long taskId = Long.parseLong(url.split("【magnet】")[3]);
			String name = url.split("【magnet】")[4];

			DownloadTask downloadTask = new DownloadTask(name, taskId, 0, 0, 0);
			downloadTask.setStatus(2);
			downloadTask.setTag(path + "/" + name);
			finishedTasks.add(downloadTask);
		}

		((TaskAdapter) finishedList.getAdapter()).notifyDataSetChanged();
	}


	/**
	 * Returns the first row's path, or "" when the task has no row.
	 */
	public String getTaskPath(long taskId) {
		// The finished-list dialogs call this too, so lookups for both lists go through the
		// unfinished list's adapter.
		return ((TaskAdapter) downloadingList.getAdapter()).queryPath(taskId);
	}

	/**
	 * Adapters are set before loading because both loaders notify through them, and the poller
	 * starts last so its first pass sees the loaded tasks.
	 */
	public void init(Context context) {
		downloadingList = new ListView(context);
		finishedList = new ListView(context);
		downloadingList.setAdapter(new TaskAdapter(context, downloadingTasks));
		finishedList.setAdapter(new TaskAdapter(context, finishedTasks));
		loadDownloadingTasks();
		loadFinishedTasks();


		downloadingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// The task is captured at click time, as a finished task may leave the list and move
				// the others up while the dialogs are open.
				final DownloadTask task = downloadingTasks.get(position);
				final long taskId = task.getTaskId();
				final String name=task.getName();
				// The file path is the task's directory plus its name, e.g. /d and a.mp4 give
				// /d/a.mp4.
				final String path = getTaskPath(taskId) + "/" + name;

				new ListDialog.Builder(getActivity()).setItems(
						new String[]{"打开/预览播放(VIP)", "继续/暂停", "删除记录"},
						new OnDialogItemClickListener() {
							@Override public void onItemClick(int which) {
								if (which == 0) {
									if (isVideoFile(name)) {

										// Playing an unfinished video needs a logged-in VIP user;
										// anyone else is sent to Main6Activity with a notice.
										if(App.getUserInfo()!=null&&App.getUserInfo().isVip()) {
											Intent intent = new Intent(
													getActivity(),
													FullscreenActivity.class);

											// The player gets the local URL for the file; the same
											// URL is put on the clipboard after the player starts.
											intent.putExtra("url", TorrentTaskManager.getLocalUrl(path));
											intent.putExtra("title", name);
											startActivity(intent);

											// 得到剪贴板管理器
											ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
											cmb.setText(TorrentTaskManager.getLocalUrl(path));
										}else{
											getActivity().startActivity(new Intent(
													getActivity(),
													Main6Activity.class
											));
											MessageUtils.showSnackbar(getActivity(),"仅限VIP用户使用此功能");

										}
									}else{
										FileOpener.openFile(getActivity(),path);
									}
								} else if (which == 1) {
									// The task is looked up again rather than by position, since
									// refreshHandler may have moved it to the finished list
									// meanwhile.
									int at = downloadingTasks.indexOf(task);
									if (at >= 0) {
										((TaskAdapter) downloadingList.getAdapter()).toggleTasks(new int[]{at});
									}
								} else {
									// Both buttons stop the engine task, delete the table row if
									// one still exists and drop the task from the list; only the
									// negative button also deletes files.
									new android.support.v7.app.AlertDialog.Builder(getActivity())
											.setTitle("删除")
											.setMessage("是否删除任务并删除已下载文件？")
											.setNegativeButton("删除全部", new DialogInterface.OnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {
													XLTaskHelper.instance().stopTask(taskId);
													// The task's directory from getTaskPath is passed to
													// FileUtils.delete, not the single file path.
													FileUtils.delete(getTaskPath(taskId));
													// The row is looked up first so the success toast
													// shows only when there was a row to delete.
													String path = DbHelper.query("select path from Task where taskId='" + taskId + "'", "-", "\n");
													if (!TextUtils.isEmpty(path)) {
														DbHelper.delete("Task", "taskId='" + taskId + "'");
														MessageUtils.showToast(getActivity(), "删除成功!");
													}
													// Locked because the poller may be iterating the
													// list at this moment.
													synchronized (downloadingTasks) {
														downloadingTasks.remove(task);
													}
													((TaskAdapter) downloadingList.getAdapter()).notifyDataSetChanged();
												}
											})
											.setNeutralButton("取消", null)
											.setPositiveButton("保留文件", new DialogInterface.OnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {
													XLTaskHelper.instance().stopTask(taskId);
													String path = DbHelper.query("select path from Task where taskId='" + taskId + "'", "-", "\n");
													if (!TextUtils.isEmpty(path)) {
														DbHelper.delete("Task", "taskId='" + taskId + "'");
														MessageUtils.showToast(getActivity(), "删除成功!");
													}
													synchronized (downloadingTasks) {
														downloadingTasks.remove(task);
													}
													((TaskAdapter) downloadingList.getAdapter()).notifyDataSetChanged();
												}
											})
											.create().show();
								}
							}
						}
				).show();

			}
		});



		finishedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				final long taskId = finishedTasks.get(position).getTaskId();
				final String name=finishedTasks.get(position).getName();
				final String path = getTaskPath(taskId) + "/" + name;

				new ListDialog.Builder(getActivity()).setItems(
						new String[]{"打开/播放", "重命名文件", "删除"},
						new OnDialogItemClickListener() {
							@Override public void onItemClick(int which) {
								if (which == 0) {

									if (isVideoFile(finishedTasks.get(position).getName())) {

										// Finished videos open in the player with no VIP check.
										Intent intent = new Intent(
												getActivity(),
												FullscreenActivity.class);

										intent.putExtra("url", TorrentTaskManager.getLocalUrl(path));
										intent.putExtra("title", name);
										startActivity(intent);
									}else{
										FileOpener.openFile(getActivity(),path);
									}
								} else if (which == 1) {
									// The edit field starts with the current name.
									final EditText text = new EditText(getActivity());
									text.setText(name);
									ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams
											(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
									layoutParams.setMargins(30,30,30,30);
									text.setLayoutParams(layoutParams);

									new android.support.v7.app.AlertDialog.Builder(getActivity())
											.setTitle("重命名")
											.setView(text)
											.setPositiveButton("修改", new DialogInterface.OnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {
													// A blank or whitespace-only name is refused and
													// nothing is renamed.
													if(TextUtils.isEmpty(text.getText().toString().trim())){
														MessageUtils.showToast(getActivity(),"名称不能为空！");
														return;
													}
													File file = new File(path);
													String newName = text.getText().toString().trim();
													// The file is renamed inside the same task
													// directory. Once it is, the task's row is updated, with
													// single quotes doubled, so "a'b" is stored as 'a''b'.
													if (!file.renameTo(new File(getTaskPath(taskId) + "/" + newName))) {
														MessageUtils.showToast(getActivity(), "重命名失败！");
														return;
													}
													finishedTasks.get(position).setName(newName);
													((BaseAdapter)finishedList.getAdapter()).notifyDataSetChanged();
													// 转义单引号，避免破坏SQL语句
													DbHelper.update("Task","name='"+newName.replace("'", "''")+"'","taskId='"+taskId+"'");
												}
											})
											.setNegativeButton("取消", null)
											.create().show();

								} else {
									new android.support.v7.app.AlertDialog.Builder(getActivity())
											.setTitle("删除")
											.setMessage("是否删除任务并删除已下载文件？")
											.setNegativeButton("删除全部", new DialogInterface.OnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {

													XLTaskHelper.instance().stopTask(taskId);
													FileUtils.delete(getTaskPath(taskId));
													String path = DbHelper.query("select path from Task where taskId='" + taskId + "'", "-", "\n");
													if (!TextUtils.isEmpty(path)) {
														DbHelper.delete("Task", "taskId='" + taskId + "'");
														MessageUtils.showToast(getActivity(), "删除成功!");
													}
													// The list is refreshed after removal so the row
													// disappears at once.
													finishedTasks.remove(position);
													((TaskAdapter) finishedList.getAdapter()).notifyDataSetChanged();
												}
											})
											.setNeutralButton("取消", null)
											.setPositiveButton("保留文件", new DialogInterface.OnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {
													XLTaskHelper.instance().stopTask(taskId);
													String path = DbHelper.query("select path from Task where taskId='" + taskId + "'", "-", "\n");
													if (!TextUtils.isEmpty(path)) {
														DbHelper.delete("Task", "taskId='" + taskId + "'");
														MessageUtils.showToast(getActivity(), "删除成功!");
													}
													finishedTasks.remove(position);
													((TaskAdapter) finishedList.getAdapter()).notifyDataSetChanged();
												}
											})
											.create().show();
								}
							}
						}
				).show();

			}
		});


		// The bus keeps this fragment registered until the poller's loop ends and unregisters it.
		EventBus.getDefault().register(this);

		new Thread(refreshTask).start();

	}

	/**
	 * Polls the engine once a second for every unfinished task until the activity that made this
	 * fragment is destroyed, then leaves the bus. It leaves moving finished tasks and all adapter
	 * refreshes to refreshHandler. The list is locked while it is read here and while the main
	 * thread changes it.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// The lists' context is the one passed to init; the loop ends once that activity is
			// destroyed.
			while (!((Activity) downloadingList.getContext()).isDestroyed()) {

				//检查下载完成的任务
				List<DownloadTask> downNow= new ArrayList<>();

				synchronized (downloadingTasks) {
				for (int i = 0; i < downloadingTasks.size(); i++) {
					DownloadTask downloadTask = downloadingTasks.get(i);


					// Each pass refreshes size, speed, status and percent from the engine's info
					// for the task.
					XLTaskInfo downInfo = XLTaskHelper.instance().getTaskInfo(downloadTask.getTaskId());
					downloadTask.setDownloadSize(downInfo.mDownloadSize);
					downloadTask.setDownloadSpeed(downInfo.mDownloadSpeed);
					downloadTask.setStatus(downInfo.mTaskStatus);
					// Percent is downloaded size over file size times 100, truncated, e.g. 512 of
					// 2048 bytes gives 25.
					downloadTask.setProgress((int) (downInfo.mDownloadSize * 1.0f / downInfo.mFileSize * 100));
					 // The engine status is written to the table on every pass for each task, not
					 // only when it changes.
					 updateTaskStatus(downloadTask.getTaskId(),downloadTask.getStatus());

					// A task counts as finished when the engine reports status 2 or progress
					// reaches 100; both are then forced to those values and written again.
					if ( downloadTask.getStatus() == 2||downloadTask.getProgress() == 100 ) {
						downloadTask.setProgress( 100);
						downloadTask.setStatus( 2);
						updateTaskStatus(downloadTask.getTaskId(),downloadTask.getStatus());

						// The task stays in downloadingTasks until refreshHandler runs, so a later
						// pass may collect it again.
						downNow.add(downloadTask);
					}


				}
				}

				// Finished tasks are moved by refreshHandler on the main thread, where the adapters
				// read the lists.
				refreshHandler.obtainMessage(0, downNow).sendToTarget();

				try {
					// Polls once a second; an interrupt only prints its trace and the loop
					// continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			EventBus.getDefault().unregister(DownloadListFragment.this);
		}
	};

	/**
	 * Bound to the thread that constructs the fragment. On the loop's message it moves the finished
	 * tasks and redraws both lists.
	 */
	private Handler refreshHandler = new Handler() {
		// The no-argument Handler constructor binds it to the looper of the thread that creates
		// the fragment.
		@Override public void handleMessage(Message msg) {
			synchronized (downloadingTasks) {
				for (DownloadTask downloadTask : (List<DownloadTask>) msg.obj) {
					// remove returns true only while the task is still listed, so a task sent by
					// two passes is added to finishedTasks once.
					if (downloadingTasks.remove(downloadTask)) {
						finishedTasks.add(downloadTask);
					}
				}
			}
			((TaskAdapter) downloadingList.getAdapter()).notifyDataSetChanged();
			((TaskAdapter) finishedList.getAdapter()).notifyDataSetChanged();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the pager's pages are the two ListViews from init, not inflated
		// views.
		View root = inflater.inflate(R.layout.fragment_down, null);


		viewPager = (ViewPager) root.findViewById(R.id.viewpager);
		tabLayout = (TabLayout) root.findViewById(R.id.tab);

		// Two fixed pages, 0 for downloadingList and 1 for finishedList; each page object is the
		// view itself, so isViewFromObject compares identity.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(position == 0 ? downloadingList : finishedList);
				return position == 0 ? downloadingList : finishedList;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(position == 0 ? downloadingList : finishedList);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		tabLayout.setupWithViewPager(viewPager);
		viewPager.getAdapter().notifyDataSetChanged();
		// Tab texts are set after setupWithViewPager, which creates one tab per pager page.
		tabLayout.getTabAt(0).setText("正在下载");
		tabLayout.getTabAt(1).setText("下载完成");

		// The start and stop buttons swap visibility so only one shows: start calls
		// toggleAll(false), stop calls toggleAll(true).
		root.findViewById(R.id.startall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TaskAdapter) downloadingList.getAdapter()).toggleAll(false);
				root.findViewById(R.id.stopall).setVisibility(View.VISIBLE);
				root.findViewById(R.id.startall).setVisibility(View.GONE);
			}
		});
		root.findViewById(R.id.stopall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TaskAdapter) downloadingList.getAdapter()).toggleAll(true);
				root.findViewById(R.id.stopall).setVisibility(View.GONE);
				root.findViewById(R.id.startall).setVisibility(View.VISIBLE);
			}
		});

		return root;
	}

	//当碎片销毁时
	@Override public void onDestroy() {
		super.onDestroy();

	}


	/*
	 * 接收所有的通知
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onEvent(TaskEvent event) {

		// Only "addDown" is handled; any other name is ignored.
		switch (event.getName()) {

			case "addDown":

				// The payload must be a List of DownloadTask; with ThreadMode.POSTING this runs on
				// the poster's thread, so the append is locked against the poller.
				List<DownloadTask> downloadTasks = (List<DownloadTask>) event.getData();
				Log.e("xieqing", "==>" + downloadTasks.size());
				synchronized (downloadingTasks) {
					for (DownloadTask downloadTask : downloadTasks) {
						downloadingTasks.add(downloadTask);
					}
				}

				((TaskAdapter) downloadingList.getAdapter()).notifyDataSetChanged();

				break;
		}
	}

}
