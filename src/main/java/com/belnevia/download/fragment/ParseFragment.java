/*
 * Takes a link that is typed in, pushed by an EventBus event or found on the clipboard, and turns
 * it into a torrent download request. parseLink first rewrites a bare 32- or 40-character hash as
 * a magnet URI, then dispatches on the prefix. Magnet links start
 * TorrentTaskManager.downloadMagnet on a new thread, thunder links go to downloadThunder, and ed2k
 * links are reduced to a hash and sent as a magnet. Each callback posts to a main-looper handler,
 * which dismisses the progress dialog and then either opens the torrent selector or toasts the
 * error code.
 */
package com.belnevia.download.fragment;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.AppPaths;
import com.belnevia.download.TorrentTaskManager;
import com.belnevia.download.dialog.FileBrowserDialog;
import com.belnevia.download.dialog.LoadingDialog;
import com.belnevia.download.event.TaskEvent;

import dowmload.belnevia.com.ui.AboutActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParseFragment extends Fragment {
    /**
     * The last link given to parseLink, after any hash-to-magnet rewrite; the magnet worker thread
     * reads it through ParseFragment.this.
     */
    private String link = "";
    private View rootView;
    private Button parseButton;
    private EditText linkInput;
    private CheckBox agreeCheckBox;
    /**
     * Created anew for each accepted link and dismissed by the result handler; unrecognized input
     * never creates one.
     */
    private LoadingDialog progressDialog;

    public static ParseFragment newInstance(Context context) {
        ParseFragment parseFragment = new ParseFragment();
        parseFragment.registerEventBus(context);
        return parseFragment;
    }

    public void parseLink(final String link) {
        // Message what 0 carries the detail string from onSucceeded, passed to the torrent
        // selector. Message what 1 carries the Integer error code, appended to the failure toast.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                // 处理解析结果
                if (msg.what == 0) {
                    TorrentTaskManager.showTorrentSelector(getActivity(), msg.obj.toString());
                } else {
                    MessageUtils.showToast(getActivity(), "解析失败" + msg.obj);
                }
            }
        };
        this.link = link;
        /**
         * 以下代码用于Hash解析为磁力
         */
        if ((link.length() == 40 || link.length() == 32) && StringUtils.extractHash(link).length() > 0) {
            this.link = "magnet:?xt=urn:btih:" + link;
        }
        /**
         * 以下代码用于磁力解析
         */
        if (this.link.startsWith("magnet:?xt=urn:btih:")) {
            progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
            progressDialog.show();
            // The magnet request runs on its own thread, and the handler brings each result back
            // to the main looper before the dialog or any view is touched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TorrentTaskManager.downloadMagnet(ParseFragment.this.link, new TorrentTaskManager.TaskCallback() {
                        @Override
                        public void onFailed(int errorCode, long timeCost) {
                            handler.sendMessage(handler.obtainMessage(1, errorCode));
                        }

                        @Override
                        public void onSucceeded(String detail, long timeCost) {
                            handler.sendMessage(handler.obtainMessage(0, detail));
                        }
                    });
                }
            }).start();
            return;
        }
        /**
         * 以下代码用于迅雷地址解析
         */
        if (this.link.startsWith("thunder://")) {
            progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
            progressDialog.show();
            // Unlike the magnet branch, this call is made on the current thread; its results still
            // go through the same handler.
            TorrentTaskManager.downloadThunder(this.link, new TorrentTaskManager.TaskCallback() {
                @Override
                public void onFailed(int errorCode, long timeCost) {
                    handler.sendMessage(handler.obtainMessage(1, errorCode));
                }

                @Override
                public void onSucceeded(String detail, long timeCost) {
                    handler.sendMessage(handler.obtainMessage(0, detail));
                }
            });
            return;
        }

        if (this.link.startsWith("ed2k://")) {
            progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
            progressDialog.show();
            // The ed2k link is reduced to whatever extractHash returns, and that value is used as
            // a magnet hash.
            String magnet = "magnet:?xt=urn:btih:"+StringUtils.extractHash(this.link);
            TorrentTaskManager.downloadMagnet(magnet, new TorrentTaskManager.TaskCallback() {
                @Override
                public void onFailed(int errorCode, long timeCost) {
                    handler.sendMessage(handler.obtainMessage(1, errorCode));
                }

                @Override
                public void onSucceeded(String detail, long timeCost) {
                    handler.sendMessage(handler.obtainMessage(0, detail));
                }
            });
            return;
        }
        // Reached only when no prefix matched, for example with an http link or a hash of the
        // wrong length; no dialog was shown on this path.
        linkInput.setError("请输入正确的链接");

    }

    /**
     * Subscribes this fragment to TaskEvent delivery. newInstance calls it, so a fragment built
     * any other way never receives push_hash events.
     */
    public void registerEventBus(Context context) {
        EventBus.getDefault().register(this);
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
        // Inflated and wired once; later calls return the kept view unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            parseButton = (Button) rootView.findViewById(R.id.parse);
            linkInput = (EditText) rootView.findViewById(R.id.link);
            agreeCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
            rootView.findViewById(R.id.select_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lets the user pick a file under AppPaths.storageRoot and passes its path
                    // straight to the torrent selector, bypassing parseLink.
                    new FileBrowserDialog(getActivity()).show(AppPaths.storageRoot, "选择BT种子", new FileBrowserDialog.FileSelectListener() {
                        @Override
                        public void onFileSelected(String path) {
                            TorrentTaskManager.showTorrentSelector(getActivity(), path);
                        }
                    });
                }
            });

            rootView.findViewById(R.id.oXxxOOxoooOOXXX).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), AboutActivity.class));
                }
            });

            parseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 替换掉欲解析的链接中的空格
                    linkInput.setText(linkInput.getText().toString().replace(" ", ""));
                    // Spaces are stripped and written back first, so the user sees exactly the
                    // text that gets parsed.
                    final String link = linkInput.getText().toString();
                    // The agreement check comes before the emptiness check, so an empty field with
                    // the box unchecked shows the agreement toast rather than a field error.
                    if (!agreeCheckBox.isChecked()) {
                        MessageUtils.showToast(getActivity(), "请阅读并勾选协议");
                        return;
                    }
                    if (TextUtils.isEmpty(linkInput.getText().toString())) {
                        linkInput.setError("请输入链接");
                        return;
                    }

                    parseLink(link);
                }
            });


        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * POSTING delivers on the poster's thread. push_hash fills the field and parses the pushed
     * data, which requires onCreateView to have run because linkInput is set there. Other event
     * names fall through and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(TaskEvent event) {
        switch (event.getName()) {
            case "push_hash":
                Log.e("exce", "action=>" + event.getName() + " data=>" + event.getData());
                Log.e("exce", (linkInput == null) + "");
                linkInput.setText(event.getData().toString());
                parseLink(event.getData().toString());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 读取剪切板内容，查找磁力hash，填入解析框
         */
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Runs on every resume. If the hash extracted from the clipboard text has a trimmed length
        // of 32 or 40, the field gets its magnet form but is not parsed. The clipboard is then
        // cleared so the same hash is not picked up again on the next resume.
        if (clipboardManager.getText() != null) {
            String clip = StringUtils.extractHash(clipboardManager.getText().toString());
            if (clip.trim().length() == 32 || clip.trim().length() == 40) {
                linkInput.setText("magnet:?xt=urn:btih:" + clip);
                clipboardManager.setText("");
            }
        }
    }

}
