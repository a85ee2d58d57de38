/*
 * Stand-in for the row listener of a list-dialog widget library (com.widget.dialog), which no package
 * registry serves.
 */
package com.widget.dialog.listener;

public interface OnDialogItemClickListener {
    void onItemClick(int which);
}
