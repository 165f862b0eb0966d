/*
 * A Dialog that shows a caller-supplied view with the given theme and centers its window through
 * gravity. Both public constructors end in the same setup, with the shorter one passing the static
 * 160 and 120 defaults. The protected constructor only forwards the cancelable flag and cancel
 * listener to Dialog and sets no content.
 */
package com.obvanix.chali.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MyDialogShow extends Dialog {

    private static int default_width = 160; //默认宽度
    private static int default_height = 120;//默认高度

    public MyDialogShow(Context context, View layout, int style) {
        this(context, default_width, default_height, layout, style);
    }

    public MyDialogShow(@NonNull Context context, int default_width, int default_height, View layout, @StyleRes int themeResId) {
        super(context, themeResId);

        //set content
        setContentView(layout);

        //set window params
        Window window = getWindow();
        // Changing the returned attributes has no effect on its own; setAttributes below pushes
        // the new gravity back to the window.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
    }

    protected MyDialogShow(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
