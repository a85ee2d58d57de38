/*
 * Stand-in for the QQ Connect SDK's entry point (com.tencent.tauth.Tencent), a sign-in/share service that
 * no package registry serves and that is not rebuilt here. A share never completes by itself: it is
 * reported cancelled.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** There is no QQ to share through: posts listener.onCancel() on the main looper. */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    /** No share result ever arrives through activity results here: false, the listener is not called. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
