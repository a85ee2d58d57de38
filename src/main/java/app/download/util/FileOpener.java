package app.download.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Builds ACTION_VIEW intents for local files, with the MIME type chosen from the file extension.
 */
public final class FileOpener {

    static String defaultValue = "";

    /**
     * Opens the file at the given path using the given <code>activity</code>; a missing file or a
     * directory opens nothing.
     */
    public static void openFile(Context activity, String file) {
        Intent intent = buildOpenIntent(activity, file);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Creates an {@link Intent} filled with the correct MIME type to open the
     * file at the given path, or null if it is missing or a directory.
     */
    private static Intent buildOpenIntent(Context activity, String file) {
        Intent result = null;

        // Build Intent.
        File intentFile = new File(file);
        if (intentFile == null || !intentFile.exists() || intentFile.isDirectory()) {
            return null;
        }
        String extension = StringUtils.getFileExtension(intentFile.getName()).toLowerCase();
        String defaultMime = "*/*";
        result = new Intent();
        // NEW_TASK allows the start from a Context that is not an Activity.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.setAction(Intent.ACTION_VIEW);

        // Default -- any.
        String type = defaultMime;

        // Determine more specific type when it is possible.
        boolean isAudio = false;
        if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid") || extension.equals("xmf") || extension.equals("ogg") || extension.equals("wav")) {
            type = "audio/*";
            isAudio = true;
        }
        // Later checks would overwrite earlier ones, but each extension matches only one branch,
        // so their order does not matter.
        if (extension.equals("3gp") || extension.equals("mp4")) {
            type = "video/*";
            result.putExtra("oneshot", 0);
            result.putExtra("configchange", 0);
        }
        if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") || extension.equals("jpeg") || extension.equals("bmp")) {
            result.addCategory(Intent.CATEGORY_DEFAULT);
            type = "image/*";
        }
        if (extension.equals("apk")) {
            type = "application/vnd.android.package-archive";
        }
        if (extension.equals("ppt")) {
            type = "application/vnd.ms-powerpoint";
            result.addCategory(Intent.CATEGORY_DEFAULT);
        }
        if (extension.equals("txt")) {
            type = "text/plain";
            result.addCategory(Intent.CATEGORY_DEFAULT);
        }

        if (isAudio) {
            result.putExtra("oneshot", 0);
            result.putExtra("configchange", 0);
        }

        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(activity, "com.example.download", intentFile);
        result.setDataAndType(fileUri, type);

        return result;
    }
}
