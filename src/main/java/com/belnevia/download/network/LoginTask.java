/*
 * Reads the saved user and password from the activity. It calls the login service with a time, a
 * sign and a hashed device id. When the answer's ret is 10000, it stores a new UserInfo in App.
 */
package com.belnevia.download.network;

import app.download.util.HttpUtils;
import app.download.util.Md5Util;
import app.download.util.SystemUtils;

import com.belnevia.download.App;
import com.belnevia.download.model.UserInfo;

import dowmload.belnevia.com.ui.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the saved user in behind the splash screen; a failure is silent.
 */
public class LoginTask {

    public void login(BaseActivity activity) {
        final String user = activity.getLoginUser();
        final String pass = activity.getLoginPass();
        Map<String, String> params = new HashMap<>();
        // The millisecond time is cut to its first 10 digits. For a 13-digit value, that is the
        // whole seconds.
        String apiTime = String.valueOf(new Date().getTime()).substring(0, 10);
        // sign is the lower-case MD5 of the time set between a fixed prefix and suffix, so it
        // changes with every second.
        String sign = Md5Util.md5("SIGN_SALT_PREFIX" + apiTime + "SIGN_SALT_SUFFIX").toLowerCase();
        params.put("time", apiTime);
        params.put("sign", sign);
        // Only the MD5 of the device id is sent, never the raw id.
        String device = Md5Util.md5(SystemUtils.getDeviceId(activity));
        HttpUtils.getWithParams("https://api.example/service/index.php?m=login&user=" + user +
                "&pass=" + pass + "&device=" + device, params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject object = new JSONObject(content);
                    // Any other ret leaves App's user as it was.
                    if (object.getInt("ret") == 10000) {
                        JSONObject userInfo = object.getJSONObject("data");
                        // A null vipTime gives 0 and a null vipTime2 gives empty text. The
                        // constructor also forces 0 when vipTime is null.
                        long vip = !userInfo.isNull("vipTime") ? userInfo.getLong("vipTime") : 0;
                        String vipTime = !userInfo.isNull("vipTime2") ? userInfo.getString("vipTime2") : "";
                        App.setUserInfo(new UserInfo(user, pass, userInfo.getString("token"),
                                userInfo.isNull("vipTime"), vip, vipTime));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
