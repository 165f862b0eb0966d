/*
 * Static helpers: a mobile number pattern, the server-busy message, a network check, reads of
 * phone, token and login flag from the private "user" SharedPreferences, a write of that flag, and
 * two-decimal rounding. share and editor are static and reassigned on every call.
 */
package com.obvanix.chali.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.text.DecimalFormat;

public class StringUtils {
    /**
     * Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
     */
    public final static String PHONE = "^1[34578]\\d{9}$";
    public final static String FAN_MANG = "服务器繁忙，请稍后重试";
    private static SharedPreferences share;
    private static SharedPreferences.Editor editor;

    /**
     * True only when an active network exists and reports itself available.
     */
    public static boolean isOpenNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable();
        } else {
            return false;
        }
    }

    /**
     * 获取SharedPreferences里面的phone
     */
    public static String getPhone(Activity activity) {
        share = activity.getSharedPreferences("user", activity.MODE_PRIVATE);
        return share.getString("phone", "");
    }

    /**
     * 获取SharedPreferences里面的token
     */
    public static String getToken(Activity activity) {
        share = activity.getSharedPreferences("user", activity.MODE_PRIVATE);
        return share.getString("token", "");
    }
    /**
     * 获取SharedPreferences里面的isBoolean
     */
    public static boolean isLoggedIn(Activity activity) {
        share = activity.getSharedPreferences("user", activity.MODE_PRIVATE);
        return share.getBoolean("isBoolean", false);
    }

    public static void setLoggedIn(Activity activity, boolean loggedIn) {
        share = activity.getSharedPreferences("user", activity.MODE_PRIVATE);
        editor = share.edit();
        editor.putBoolean("isBoolean", loggedIn);
        // commit() writes synchronously before returning.
        editor.commit();
    }

    /**
     * Rounds through text using the "#.00" pattern; for example 3.14159 becomes "3.14" and parses
     * back to 3.14.
     */
    public static Double getDouble(double d) {
        DecimalFormat df = new DecimalFormat("#.00");
        return Double.parseDouble(df.format(d));
    }
}
