/*
 * Keeps at most one progress spinner open through a static field. Each show method first dismisses
 * the held dialog and then opens a new one for the given context, the three differing only in
 * their fixed message. closeDialog dismisses whatever is held.
 */
package com.obvanix.chali.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class MyDialog {
    private static ProgressDialog progressDialog;
    public static void showDiaLog(Context context){
        closeDialog();
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage("\u6b63\u5728\u52a0\u8f7d...");
        // Touches outside the dialog do not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
    public static void showExitDiaLog(Context context){
        closeDialog();
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage("\u6b63\u5728\u9000\u51fa...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
    public static void showLoginDiaLog(Context context){
        closeDialog();
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage("\u6b63\u5728\u767b\u9646...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Does nothing before the first show; the reference is kept after dismissal, so a second call
     * dismisses the same dialog again.
     */
    public static void closeDialog(){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


}
