/*
 * Shows a message for the long duration, either as a Snackbar on the activity's decor view or as a
 * Toast from any context.
 */
package app.download.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.widget.Toast;

public class MessageUtils {

    public static void showSnackbar(Activity activity, String message) {
        Snackbar.make(activity.getWindow().getDecorView(), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
