package app.download.util;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.a.e;
import com.b.a.n;
import com.b.a.p;
import com.b.a.r;

import java.io.IOException;
import java.util.HashMap;

public final class HttpUtils {

    private static n client = new n();

    public static void get(String url, HttpCallback callback) {

        p request = new p.a_2().a(url).a();
        client.a(request).a(callback);
    }

    public static void getWithParams(String url, HashMap<String, String> params, HttpCallback callback) {

        p.a_2 builder = new p.a_2();
        builder.a(url);

        for (String key : params.keySet()) {
            builder.b(key, params.get(key));
        }

        p request = builder.a();
        client.a(request).a(callback);
    }


    /**
     * Results arrive off the main thread. Both handlers repost them to the main looper, so
     * onSuccess and onError run on the UI thread. Subclasses override those two methods.
     */
    public static class HttpCallback implements e {

        Handler successHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    onSuccess(msg.obj.toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        Handler errorHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries the HTTP status code, or 0 for a transport failure.
                onError(msg.what, msg.obj.toString());
            }
        };

        public void onSuccess(String content) throws PackageManager.NameNotFoundException {
        }
        ;

        public void onError(int statusCode, String error) {
        }

        @Override
        public void a(p request, IOException e) {
            // Transport failures are reported with status 0 and the exception text.
            errorHandler.sendMessage(errorHandler.obtainMessage(0, e.toString()));
        }

        @Override
        public void a(r response) throws IOException {
            // Only 200 counts as success. Every other code, including other 2xx codes, goes to
            // onError.
            if (response.code() == 200) {
                successHandler.sendMessage(successHandler.obtainMessage(0, response.f().e()));
            } else {
                errorHandler.sendMessage(errorHandler.obtainMessage(response.code(), response.c()));
            }

        }
    }

}
