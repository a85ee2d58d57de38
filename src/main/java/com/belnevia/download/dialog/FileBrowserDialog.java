/*
 * Shows a folder's entries as a list dialog and opens a fresh dialog for each folder tapped. The
 * path of a tapped plain file goes to the listener. show fixes the root, and the root decides
 * where the ".." entry stops appearing, so stepping back up ends there.
 */
package com.belnevia.download.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the folders below a root and hands back the file that is tapped.
 */
public class FileBrowserDialog {

    public interface FileSelectListener {
        void onFileSelected(String path);
    }

    private Context context;
    private String root;

    public FileBrowserDialog(Context context) {
        this.context = context;
    }

    public void show(String rootPath, String title, FileSelectListener listener) {
        root = rootPath;
        browse(new File(rootPath), title, listener);
    }

    private void browse(final File dir, final String title, final FileSelectListener listener) {
        // listFiles gives null when dir is not a folder or cannot be read. In that case the dialog
        // shows an empty list, or only "..".
        File[] children = dir.listFiles();
        if (children == null) {
            children = new File[0];
        }
        // Entries are ordered by File's natural path order.
        Arrays.sort(children);
        final List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // files and names are parallel lists, so the tapped index picks the matching File. The
        // ".." entry sits at index 0 and maps to the parent folder.
        if (!dir.getPath().equals(new File(root).getPath())) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        for (File child : children) {
            files.add(child);
            // A folder gets a trailing slash, so a folder named video is listed as "video/".
            names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = files.get(which);
                        if (file.isDirectory()) {
                            browse(file, title, listener);
                        } else {
                            listener.onFileSelected(file.getPath());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
