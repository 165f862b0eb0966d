/*
 * Reads the screen size in pixels from the activity's default display.
 */
package com.obvanix.chali.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen's height and width in px.
 */
public class HightAndWidth {

    public static int getHight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    public static int getWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    private static DisplayMetrics metrics(Activity activity) {
        // Each call fills a fresh DisplayMetrics; nothing is cached, so a rotation shows up on the
        // next call.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
