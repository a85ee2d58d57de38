/*
 * Stand-in for a list-dialog widget library (com.widget.dialog), which no package registry serves: an
 * android.app.AlertDialog list that hands the tapped row to the listener.
 */
package com.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.widget.dialog.listener.OnDialogItemClickListener;

public class ListDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setItems(String[] items, final OnDialogItemClickListener listener) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onItemClick(which);
                }
            });
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }
    }
}
