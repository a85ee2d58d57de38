package com.belnevia.download.dialog;

import android.app.Dialog;
import android.content.Context;

import com.belnevia.dowmload.R;

/**
 * A spinner shown while a request or a parse runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        // A touch outside does not close it, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
    }
}
