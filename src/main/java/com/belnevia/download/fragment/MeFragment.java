/*
 * Builds a profile screen with two grids of tiles, one for general actions and one for membership
 * actions, and sends each tap to an activity, a dialog, a background cleanup or an external link.
 * Several tiles are gated by isUnlocked. It passes for a user whose VIP time is above zero, or
 * once the stored "share" preference reads "true"; otherwise the share dialog appears, and
 * shareListener counts completed shares in preferences until two of them unlock the features. The
 * fragment has to come from newInstance, which registers it on the EventBus and builds the loading
 * dialog that the cache-clearing tile uses. Login results come back through a listener added to
 * the host BaseActivity, and that listener refreshes the user header.
 */
package com.belnevia.download.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.util.FileUtils;
import app.download.util.MessageUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.AppPaths;
import com.belnevia.download.dialog.LoadingDialog;
import com.belnevia.download.event.TaskEvent;
import com.belnevia.download.helper.DatabaseInitializer;
import com.belnevia.download.helper.ShareHelper;
import com.belnevia.download.model.SessionStore;
import com.belnevia.download.network.UpdateChecker;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import dowmload.belnevia.com.ui.AboutActivity;
import dowmload.belnevia.com.ui.BaseActivity;
import dowmload.belnevia.com.ui.LoginActivity;
import dowmload.belnevia.com.ui.Main5Activity;
import dowmload.belnevia.com.ui.Main6Activity;
import dowmload.belnevia.com.ui.Main7Activity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends Fragment {
    private GridView menuGrid;
    private GridView vipGrid;
    private View rootView;
    /**
     * Labels of the general grid. Index i pairs with image[i] and with case i of the general
     * grid's click handler, so adding or reordering an entry means changing all three together.
     */
    private String[] title = new String[]{
            "我的收藏",
            "我的历史",
            "磁力导航",
            "清除缓存",
            "分享大白",
            "加入QQ群",
            "检查更新",
            "关于我们",
    };
    /**
     * Icons for the general grid, in the same order as title. MenuAdapter indexes both arrays by
     * position, so their lengths must match or getView throws an out-of-bounds error for the extra
     * tiles.
     */
    private int[] image = new int[]{
            R.drawable.leu,
            R.drawable.mgy,
            R.drawable.icon_intro,
            R.drawable.com_ali_user_device_manager_unknow,
            R.drawable.game_player_game_share,
            R.drawable.lpn,
            R.drawable.lqa,
            R.drawable.wx,

    };
    /**
     * Labels of the membership grid, matched by index with vipImage and with the cases of the
     * membership click handler.
     */
    private String[] vipTitle = new String[]{"加入会员", "会员解析", "收藏夹", "磁力转种子"};
    private int[] vipImage = new int[]{R.drawable.jion, R.drawable.huiyuanvip, R.drawable.circle4, R.drawable.btzhuanhuan};
    /**
     * Created in registerEventBus rather than in a lifecycle method, so it exists only when the
     * fragment was built through newInstance; the cache-clearing tile shows it and the main-thread
     * handler dismisses it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Factory that registers the new fragment on the default EventBus and builds its loading
     * dialog from the given context, before the fragment is attached to any activity.
     */
    public static MeFragment newInstance(Context context) {
        MeFragment meFragment = new MeFragment();
        meFragment.registerEventBus(context);
        return meFragment;
    }

    /**
     * Returns true for a logged-in user whose VIP time is above zero. Otherwise it falls back to
     * the host activity's "share" string preference, which shareListener sets to "true" after the
     * second completed share. The host must be a BaseActivity and the fragment must be attached,
     * or the cast and getActivity() fail.
     */
    private boolean isUnlocked() {
        if (App.getUserInfo() != null && App.getUserInfo().getVipTime() > 0L) {
            return true;
        }
        return ((BaseActivity) getActivity()).getStringPref(new String[]{"share"}).equals("true");
    }

    /**
     * Holds the last count read from preferences; the stored "shareCount" int is what counts, and
     * it is reloaded on every completed share.
     */
    private int shareCount = 0;
    /**
     * Callback handed to the share call. Each completion reads, increments and saves the share
     * count. At 2 or more it unlocks by writing "share" = "true"; below that it toasts the count
     * and reopens the share dialog. Example: a stored 0 becomes 1, which shows the count toast and
     * the dialog again; the next success makes 2 and unlocks.
     */
    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            shareCount = ((BaseActivity) getActivity()).getIntPref("shareCount");
            shareCount++;
            ((BaseActivity) getActivity()).saveInt("shareCount", shareCount);
            if (shareCount >= 2) {
                ((BaseActivity) getActivity()).saveString("share", "true");
                MessageUtils.showToast(getActivity(), "分享成功！已解锁所有限制功能！！");
            } else {
                MessageUtils.showToast(getActivity(), "分享成功，次数：" + shareCount);
                showShareDialog();
            }
        }

        @Override
        public void onError(UiError error) {
            // Errors and cancellations only toast and leave the stored count unchanged, so they
            // never move the user closer to unlocking.
            MessageUtils.showToast(getActivity(), "分享失败");
        }

        @Override
        public void onCancel() {
            MessageUtils.showToast(getActivity(), "分享取消");
        }
    };

    /**
     * The positive button passes shareListener to ShareHelper.shareToQQ, so its result runs
     * through the counting logic above; the negative button just closes the dialog.
     */
    private void showShareDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示：")
                .setMessage("分享两次即可永久解锁该功能的使用权限,是否分享？")
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareHelper.shareToQQ("https://download.example/app/", "https://images.example/share_icon.png", "大白BT下载器", "不仅支持一键下载任意磁力链的文件、视频,更支持在线解析观看,看你想看！", getActivity(), shareListener);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * Fills the header from App.getUserInfo(). With no user it changes nothing, so the header
     * keeps whatever the layout or an earlier call left there. rootView must already be inflated.
     */
    public void refreshUserInfo() {
        if (App.getUserInfo() != null) {
            rootView.findViewById(R.id.unLogin).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.vipTime)).setText(
                    "(到期时间：" + App.getUserInfo().getVipTimeText() + ")");
            // For non-members, this overwrites the expiry line set just above. The badge image
            // below makes the same isVip() choice.
            if (!App.getUserInfo().isVip()) {
                ((TextView) rootView.findViewById(R.id.vipTime)).setText("您还不是会员");
            }
            ((TextView) rootView.findViewById(R.id.user)).setText(
                    App.getUserInfo().getUserName());
            ImageView imageView = (ImageView) rootView.findViewById(R.id.vip);
            imageView.setImageDrawable(
                    App.getUserInfo().isVip() ? getResources().getDrawable(R.drawable.src_assets_image_movie_vip)
                            : getResources().getDrawable(R.drawable.src_assets_image_movie_unvip));
        }
    }

    /**
     * Registers this fragment as an EventBus subscriber and creates the loading dialog;
     * newInstance calls it once. Registering an already registered subscriber makes EventBus
     * throw, so it should not be called a second time on the same instance.
     */
    public void registerEventBus(Context context) {
        EventBus.getDefault().register(this);
        loadingDialog = new LoadingDialog(context, R.style.Dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and then kept in rootView, so later
        // onCreateView calls reuse the same view and listeners. The code after this block still
        // runs on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            // The register and login buttons both open LoginActivity for a result with request
            // code 14275. The result listener added further down matches that code to refresh the
            // header.
            rootView.findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), 14275);
                }
            });
            rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), 14275);
                }
            });
            menuGrid = (GridView) rootView.findViewById(R.id.grid);
            // Adapter type 0 renders title and image; type 1 renders vipTitle and vipImage.
            menuGrid.setAdapter(new MenuAdapter(0));
            vipGrid = (GridView) rootView.findViewById(R.id.grid2);
            vipGrid.setAdapter(new MenuAdapter(1));
            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Cases that set intent break out to the shared startActivity at the end.
                    // Cases that act on their own, such as dialogs, cleanup, sharing and external
                    // links, return early and leave intent null.
                    Intent intent = null;
                    switch (position) {
                        case 0:
                            // Favorites, history and the search-engine list are gated: a locked
                            // user gets the share dialog instead.
                            if (!isUnlocked()) {
                                showShareDialog();
                                return;
                            }
                            intent = new Intent(getActivity(), Main5Activity.class);
                            // Main5Activity serves several lists, told apart by the "type" extra:
                            // 1 here, 2 for history and 3 from the membership grid.
                            intent.putExtra("type", 1);
                            break;
                        case 1:
                            if (!isUnlocked()) {
                                showShareDialog();
                                return;
                            }
                            intent = new Intent(getActivity(), Main5Activity.class);
                            intent.putExtra("type", 2);
                            break;
                        case 2:
                            if (!isUnlocked()) {
                                showShareDialog();
                                return;
                            }
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("选择搜索引擎")
                                    .setItems(new String[]{
                                                    "BT兔子",
                                                    "magnet搜",
                                                    "遨游搜",
                                                    "银河磁力",
                                                    "磁力猪"},
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String url = "";
                                                    // which is the index of the tapped label in the
                                                    // array above, so these cases must follow the order
                                                    // of those labels.
                                                    switch (which) {
                                                        case 0:
                                                            url = "https://www.btrabbit.la/";
                                                            break;
                                                        case 1:
                                                            url = "https://magnet.so/";
                                                            break;
                                                        case 2:
                                                            url = "http://www.aoyoso.net/";
                                                            break;
                                                        case 3:
                                                            url = "https://www.yinhecili.com/";
                                                            break;
                                                        case 4:
                                                            url = "https://www.clzhu.com/";
                                                            break;
                                                    }
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // The chosen address opens through ACTION_VIEW in a
                                                    // new task, so the system decides which app shows
                                                    // it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.setData(Uri.parse(url));
                                                    getActivity().startActivity(intent);
                                                }
                                            }
                                    ).create().show();
                            // Returns so the shared startActivity below is skipped, since intent
                            // is still null on this path.
                            return;


                        case 3:
                            // Shows the dialog on the UI thread, then a worker thread deletes the
                            // video and torrent directories and reinitializes the database. It
                            // then posts an empty message to a main-looper handler, which
                            // dismisses the dialog and toasts, because those UI calls must run on
                            // the main thread.
                            loadingDialog.show();

                            final Handler handler = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    loadingDialog.dismiss();
                                    MessageUtils.showToast(getActivity(), "清理完毕");
                                }
                            };
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileUtils.delete(AppPaths.videoDir);
                                    FileUtils.delete(AppPaths.torrentDir);
                                    // Runs after both deletions and calls getActivity() from the
                                    // worker thread, so the fragment must still be attached when
                                    // the thread reaches this point.
                                    DatabaseInitializer.initDatabase(getActivity());
                                    handler.sendEmptyMessage(0);
                                }
                            }).start();
                            return;
                        case 4:
                            // Plain-text share through the system chooser. It does not touch the
                            // share counter or the unlock state.
                            Intent textIntent = new Intent(Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(Intent.EXTRA_SUBJECT, "分享到");
                            textIntent.putExtra(Intent.EXTRA_TEXT, "大白下载器,一键下载任意磁力链的文件、视频,更能在线解析观看哦！！下载地址：https://download.example/app/");
                            getActivity().startActivity(Intent.createChooser(textIntent, "分享到"));
                            return;

                        case 5:
                            try {
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Log.e("devlog", SessionStore.getQqGroupKey());
                                // The group key from SessionStore is appended to an already
                                // URL-encoded query inside the deep link. If no app handles the
                                // link, startActivity throws ActivityNotFoundException and the
                                // catch shows the not-installed toast.
                                linkIntent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + SessionStore.getQqGroupKey()));
                                getActivity().startActivity(linkIntent);
                                return;
                            } catch (Exception ignored) {
                                MessageUtils.showToast(getActivity(), "没有安装QQ");
                            }
                            return;
                        case 6:
                            // The update check runs with the host activity cast to BaseActivity
                            // and null as the second argument. It returns right away like the
                            // other self-contained cases.
                            new UpdateChecker().checkUpdate((BaseActivity) getActivity(), null);
                            return;
                        case 7:
                            startActivity(new Intent(getActivity(), AboutActivity.class));
                            return;
                        default:
                            return;
                    }
                    // Reached only by cases that broke out with intent set, so intent is non-null
                    // here.
                    startActivity(intent);
                }
            });
            // Position 0 always opens Main6Activity, position 1 routes by login and VIP state, and
            // positions 2 and 3 are gated by isUnlocked like the general grid.
            vipGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = null;
                    switch (position) {
                        case 0:
                            intent = new Intent(getActivity(), Main6Activity.class);
                            break;
                        case 1:
                            // No user is sent to login, a user whose VIP time is exactly 0 goes to
                            // Main6Activity, and any other value, negatives included, opens
                            // Main7Activity.
                            if (App.getUserInfo() == null) {
                                MessageUtils.showToast(getActivity(), "请先登录或注册！");
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            } else if (App.getUserInfo().getVipTime() == 0L) {
                                MessageUtils.showToast(getActivity(), "请先激活会员！");
                                startActivity(new Intent(getActivity(), Main6Activity.class));
                            } else {
                                startActivity(new Intent(getActivity(), Main7Activity.class));
                            }
                            return;
                        case 2:
                            if (!isUnlocked()) {
                                showShareDialog();
                                return;
                            }
                            intent = new Intent(getActivity(), Main5Activity.class);
                            intent.putExtra("type", 3);
                            break;
                        case 3:
                            if (!isUnlocked()) {
                                showShareDialog();
                                return;
                            }
                            // Opens a fixed website through ACTION_VIEW and returns without using
                            // intent.
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            linkIntent.setData(Uri.parse("http://www.torrent.org.cn/"));
                            getActivity().startActivity(linkIntent);
                            return;
                        default:
                            return;
                    }
                    startActivity(intent);
                }
            });
        }
        // Called both before and after the result listener is added; each call fills the header
        // from the current user, if there is one.
        refreshUserInfo();
        ((BaseActivity) getActivity()).addListener(new BaseActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 14275) {
                    refreshUserInfo();
                }
                ShareHelper.getTencentApi();
                Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(UiError error) {

                    }

                    @Override
                    public void onComplete(Object o) {

                    }
                });
            }
        });
        refreshUserInfo();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaskEvent event) {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Shared adapter for both grids: type 0 reads title and image, and any other value reads
     * vipTitle and vipImage.
     */
    class MenuAdapter extends BaseAdapter {
        private int type;

        public MenuAdapter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            if (type == 0) {
                return title.length;
            }
            return vipTitle.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; both click handlers work from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled item view and inflates grid_item only when none is given. Text and
            // icon are set on every call, so a reused view always shows its new tile.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.grid_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            textView.setText(type == 0 ? title[position] : vipTitle[position]);
            imageView.setImageDrawable(getResources().getDrawable(type == 0 ? image[position] : vipImage[position]));
            return convertView;
        }
    }
}
