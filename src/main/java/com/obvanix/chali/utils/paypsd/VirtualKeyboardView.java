/*
 * Builds a number pad below an inflated header and turns key presses into calls on one OnKey
 * listener. The twelve labels are laid out in rows of three in array order, so the last row holds
 * a blank key, 0 and the delete key.
 */
package com.obvanix.chali.utils.paypsd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;

/**
 * The number pad under the password boxes: 1 to 9, 0 and a delete key, with a bar on top
 * (getLayoutBack) that closes the sheet.
 */
public class VirtualKeyboardView extends LinearLayout {

    /** A digit, or null for the delete key. */
    public interface OnKey {
        void onKey(String digit);
    }

    /**
     * Array order is screen order, three per row; the empty label is a blank place with no click
     * handler.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "删除"};
    private final View layoutBack;
    private OnKey onKey;

    public VirtualKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_virtual_keyboard, this, true);
        layoutBack = findViewById(R.id.layoutBack);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new horizontal row starts at indices 0, 3, 6 and 9 and is appended after the views
            // of the inflated layout.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final String key = KEYS[i];
            TextView tv = (TextView) inflater.inflate(R.layout.item_keyboard_key, row, false);
            tv.setText(key);
            if (!key.isEmpty()) {
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onKey != null) {
                            // The delete label is sent as null, every other label as its own text.
                            onKey.onKey(key.equals("删除") ? null : key);
                        }
                    }
                });
            }
            row.addView(tv);
        }
    }

    public void setOnKey(OnKey onKey) {
        this.onKey = onKey;
    }

    public View getLayoutBack() {
        return layoutBack;
    }
}
