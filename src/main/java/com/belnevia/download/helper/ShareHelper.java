package com.belnevia.download.helper;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * Shares a link to QQ through the one Tencent instance of the app.
 */
public class ShareHelper {

    private static final String APP_ID = "0";

    /**
     * Made on the first share from the application context, so it does not keep the activity that
     * asked.
     */
    private static Tencent tencent;

    /**
     * The instance made on the first share, or null before any share.
     */
    public static Tencent getTencentApi() {
        return tencent;
    }

    public static void shareToQQ(String url, String imageUrl, String title, String summary,
                                 Activity activity, IUiListener listener) {
        if (tencent == null) {
            tencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
        }
        // The params are passed to shareToQQ under these key names.
        Bundle params = new Bundle();
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        params.putString("title", title);
        params.putString("summary", summary);
        tencent.shareToQQ(activity, params, listener);
    }
}
