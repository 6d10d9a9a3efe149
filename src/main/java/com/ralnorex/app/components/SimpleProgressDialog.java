/*
 * Shows a title-less dialog that holds only a spinning ProgressBar on a transparent window and
 * keeps the screen on while visible. The constructor is private, so show is the only entry point,
 * and it returns the dialog already shown. The caller must dismiss it, because
 * setCancelable(false) blocks the back key and outside taps.
 */
package com.ralnorex.app.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class SimpleProgressDialog extends Dialog{

    /**
     * The spinner spans the dialog's width and wraps its height.
     */
    private ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

    private SimpleProgressDialog(Context context) {
        super(context);
        init(context);
    }

    public static SimpleProgressDialog show(Context context){
        SimpleProgressDialog simpleProgressDialog = new SimpleProgressDialog(context);
        simpleProgressDialog.show();
        return simpleProgressDialog;
    }

    private void init(Context context){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ProgressBar progressBar = new ProgressBar(context);
        addContentView(progressBar, params);
        setCancelable(false);
    }
}
