/*
 * Wraps java.io.File for path-string checks: whether a path exists or is a directory, recursive
 * deletion, and creating each missing directory along a slash-separated path.
 */
package app.download.util;

import java.io.File;

public class FileUtils {

    /**
     * Depth-first: every child is deleted before its directory, and the walk stops at the first
     * failure, so a partly deleted tree can remain.
     */
    private static boolean deleteRecursive(File file) {
        if (file.isDirectory())
            for (String child : file.list())
                if (!deleteRecursive(new File(file, child)))
                    return false;

        return file.delete();
    }

    public static boolean isDirectory(String path) {
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    public static boolean delete(String path) {
        File file = null;
        try {
            file = new File(path);

            // A path that does not exist reports false rather than counting as already deleted.
            if (file.exists()) {
                return deleteRecursive(file);
            } else {
                return false;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean createDirs(String path) {
        String[] paths = path.split("/");
        String tmp = paths[0];
        boolean success = true;

        if (paths.length > 0) {

            // For "/sdcard/dl" the parts are "", "sdcard" and "dl", so tmp grows to "/sdcard" and
            // then "/sdcard/dl", and each one is made if missing.
            for (int i = 1; i < paths.length; i++) {
                tmp += "/" + paths[i];
                File file = new File(tmp);
                if (!file.exists()) {
                    success = file.mkdir();
                }
            }
        } else {
            return false;
        }

        return success;
    }

    public static boolean exists(String path) {
        File f = new File(path);
        return f.exists();
    }

}
