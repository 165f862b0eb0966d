/*
 * Stand-in for the SMS service's SDK (cn.smssdk, Mob SMSSDK). No SMS is sent: asking for a code
 * logs it and reports EVENT_GET_VERIFICATION_CODE / RESULT_COMPLETE to every registered handler on
 * the main thread. The code is the phone's last four digits; the shop server stand-in, which plays
 * the SMS service's check, accepts only that code for that phone.
 */
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    private static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /** "Sends" the code for that phone: logs it, then reports the outcome to the handlers. */
    public static void getVerificationCode(String country, final String phone) {
        final boolean sent = phone != null && phone.matches("\\d{4,}");
        if (sent) {
            Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code(phone));
        }
        final List<EventHandler> now;
        synchronized (SMSSDK.class) {
            now = new ArrayList<EventHandler>(handlers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : now) {
                    if (sent) {
                        handler.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
                    } else {
                        handler.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                                new IllegalArgumentException("not a phone number: " + phone));
                    }
                }
            }
        });
    }

    /** The code the service sends to a phone: its last four digits. */
    static String code(String phone) {
        return phone.substring(phone.length() - 4);
    }

    public static String getVersion() {
        return "stand-in";
    }
}
