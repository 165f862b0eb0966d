package com.obvanix.chali.utils.wheelview;

import android.content.Context;
import android.view.View;

// SKELETON: compiles only; its issue gives it its behaviour.
public class WheelView extends View {
    public WheelView(Context context) {
        super(context);
    }
}
