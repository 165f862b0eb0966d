package com.obvanix.chali.utils.paypsd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// SKELETON: compiles only; its issue gives it its behaviour.
public class PasswordView extends LinearLayout {
    public interface OnPasswordInputFinish {
        void inputFinish(String password);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFinishInput(OnPasswordInputFinish finish) {
    }

    public ImageView getImgCancel() { return null; }
    public VirtualKeyboardView getVirtualKeyboardView() { return null; }
    public TextView getMoney() { return null; }
    public TextView getforget() { return null; }

    public static class VirtualKeyboardView extends LinearLayout {
        public VirtualKeyboardView(Context context) {
            super(context);
        }
        public View getLayoutBack() { return null; }
    }
}
