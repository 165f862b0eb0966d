package com.obvanix.chali.utils;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

// SKELETON: compiles only; its issue gives it its behaviour.
public class HtmlPop extends DialogFragment {
    public HtmlPop(String url, Activity activity) {
    }
}
