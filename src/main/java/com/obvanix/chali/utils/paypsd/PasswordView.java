/*
 * Collects a six-digit password from its keypad into a buffer and mirrors the buffer's length in
 * six boxes. Each key press from VirtualKeyboardView goes through onKey, which edits the buffer,
 * redraws the boxes and calls the finish listener once six digits are in. The cancel image, amount
 * and forgot text are handed out by getters for the host to wire up.
 */
package com.obvanix.chali.utils.paypsd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;

/**
 * The pay password sheet: the amount, six boxes filled from its keypad, "forgot" and a close
 * image. Once six digits are in, OnPasswordInputFinish gets them.
 */
public class PasswordView extends LinearLayout implements VirtualKeyboardView.OnKey {

    public interface OnPasswordInputFinish {
        void inputFinish(String password);
    }

    private static final int LENGTH = 6;
    private final TextView[] boxes = new TextView[LENGTH];
    private final StringBuilder password = new StringBuilder();
    private final ImageView img_cancel;
    private final TextView tv_money, tv_forget;
    private final VirtualKeyboardView keyboard;
    private OnPasswordInputFinish finish;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_password, this, true);
        img_cancel = (ImageView) findViewById(R.id.img_cancel);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        LinearLayout ll_pass = (LinearLayout) findViewById(R.id.ll_pass);
        for (int i = 0; i < LENGTH; i++) {
            // Inflated without attaching so that the box layout's own parameters apply, then added
            // to the row.
            boxes[i] = (TextView) LayoutInflater.from(context).inflate(R.layout.item_password_box, ll_pass, false);
            ll_pass.addView(boxes[i]);
        }
        keyboard = (VirtualKeyboardView) findViewById(R.id.virtual_keyboard);
        keyboard.setOnKey(this);
    }

    public void setOnFinishInput(OnPasswordInputFinish finish) {
        this.finish = finish;
    }

    @Override
    public void onKey(String digit) {
        // A null key deletes the last digit, if there is one; digits past the sixth are dropped.
        if (digit == null) {
            if (password.length() > 0) {
                password.deleteCharAt(password.length() - 1);
            }
        } else if (password.length() < LENGTH) {
            password.append(digit);
        }
        // Every box is redrawn on each key, so box i shows a dot exactly when i is below the typed
        // length.
        for (int i = 0; i < LENGTH; i++) {
            boxes[i].setText(i < password.length() ? "●" : "");
        }
        // Fires on any digit that leaves six in the buffer, so a further digit after the sixth
        // calls it again with the same six.
        if (digit != null && password.length() == LENGTH && finish != null) {
            finish.inputFinish(password.toString());
        }
    }

    public ImageView getImgCancel() {
        return img_cancel;
    }

    public VirtualKeyboardView getVirtualKeyboardView() {
        return keyboard;
    }

    public TextView getMoney() {
        return tv_money;
    }

    public TextView getforget() {
        return tv_forget;
    }
}
