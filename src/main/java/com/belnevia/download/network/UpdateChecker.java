/*
 * Calls the update service with a time and a sign, stores the QQ group key it returns in
 * SessionStore, and compares the offered versionCode with the installed one. A higher version
 * opens a dialog, and its download button opens the given url through the activity. The two
 * checkUpdate overloads differ only in verbose. With verbose, a failure and an up-to-date result
 * both show a toast; without it, only the dialog can appear.
 */
package com.belnevia.download.network;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import app.download.util.HttpUtils;
import app.download.util.Md5Util;
import app.download.util.MessageUtils;

import com.belnevia.download.model.SessionStore;

import dowmload.belnevia.com.ui.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service for the latest version, keeps the QQ group key it sends and offers a newer
 * version for download.
 */
public class UpdateChecker {

    /**
     * At start: only a newer version is shown.
     */
    public void checkUpdate(BaseActivity activity) {
        check(activity, false);
    }

    /**
     * From the Me menu: also says when there is nothing newer or the check failed. The second
     * argument only selects this overload; its value is not read.
     */
    public void checkUpdate(BaseActivity activity, String fromMenu) {
        check(activity, true);
    }

    private void check(final BaseActivity activity, final boolean verbose) {
        Map<String, String> map = new HashMap<>();
        // As with login, the time is the first 10 digits of the millisecond clock, and the sign is
        // the lower-case MD5 of that time between fixed text.
        String currentTime = String.valueOf(new Date().getTime()).substring(0, 10);
        String sign = Md5Util.md5("SIGN_PREFIX_PLACEHOLDER" + currentTime + "SIGN_SUFFIX_PLACEHOLDER").toLowerCase();
        map.put("time", currentTime);
        map.put("sign", sign);
        HttpUtils.getWithParams("http://service-host.example/app/bt/index.php?m=update", map, new HttpUtils.HttpCallback() {
            @Override
            public void onError(int status, String error) {
                if (verbose) {
                    MessageUtils.showToast(activity, "检查更新失败");
                }
            }

            @Override
            public void onSuccess(String s) throws PackageManager.NameNotFoundException {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Any other ret goes through onError with the service's message, and that
                    // shows a toast only when verbose.
                    if (jsonObject.getInt("ret") != 10000) {
                        onError(0, jsonObject.getString("msg"));
                        return;
                    }
                    final JSONObject data = jsonObject.getJSONObject("data");
                    // The key is stored before the version check, so it is kept even when no
                    // update is offered.
                    SessionStore.setQqGroupKey(data.getString("qqKey"));
                    int current = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // If the service sends 12 and 11 is installed, the dialog opens. With 11 and
                    // 11, the up-to-date toast appears, but only when verbose.
                    if (data.getInt("versionCode") > current) {
                        // The url is read once, before the dialog is built, so the click handler
                        // uses this fixed value.
                        final String url = data.getString("url");
                        new AlertDialog.Builder(activity)
                                .setTitle("发现新版本 " + data.getString("versionName"))
                                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.openUrl(url);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create()
                                .show();
                    } else if (verbose) {
                        MessageUtils.showToast(activity, "已是最新版本");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer is handled like any other failure.
                    onError(0, e.toString());
                }
            }
        });
    }
}
