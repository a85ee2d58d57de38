/*
 * Sends asynchronous GET requests through one shared OkHttp client and delivers each result on the
 * main thread. A 200 body goes to onSuccess, while other statuses and I/O failures go to onError;
 * both are called from handlers bound to the main looper.
 */
package app.download.util;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public final class HttpUtils {

    private static OkHttpClient client = new OkHttpClient();

    public static void get(String url, HttpCallback callback) {

        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    public static void getWithParams(String url, Map<String, String> params, HttpCallback callback) {

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        for (String key : params.keySet()) {
            // Each map entry is sent as a request header, and the URL is left unchanged.
            builder.addHeader(key, params.get(key));
        }

        Request request = builder.build();
        client.newCall(request).enqueue(callback);
    }


    public static class HttpCallback implements Callback {

        /**
         * Bound to the main looper, so onSuccess runs on the UI thread whichever thread OkHttp
         * calls back on.
         */
        Handler successHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    onSuccess(msg.obj.toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // A NameNotFoundException thrown by onSuccess is turned into onError with
                    // status 0.
                    onError(0, e.toString());
                }
            }
        };

        Handler errorHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onError(msg.what, msg.obj.toString());
            }
        };

        public void onSuccess(String content) throws PackageManager.NameNotFoundException {
        }

        public void onError(int statusCode, String error) {
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // I/O failures are reported with status 0 and the exception text as the message.
            errorHandler.sendMessage(errorHandler.obtainMessage(0, e.toString()));
        }

        @Override
        public void onResponse(Response response) throws IOException {
            if (response.code() == 200) {
                // string() reads and closes the body on the OkHttp thread, so only the text is
                // posted to the main thread.
                successHandler.sendMessage(successHandler.obtainMessage(0, response.body().string()));
            } else {
                errorHandler.sendMessage(errorHandler.obtainMessage(response.code(), response.message()));
                // Closes the unread body to release the response.
                response.body().close();
            }

        }
    }

}
