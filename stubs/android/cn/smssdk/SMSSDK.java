/* Stand-in for the SMS service's SDK (cn.smssdk). SKELETON: compiles only. */
package cn.smssdk;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    public static void registerEventHandler(EventHandler handler) {
    }

    public static void unregisterEventHandler(EventHandler handler) {
    }

    public static void getVerificationCode(String country, String phone) {
    }

    public static String getVersion() {
        return "stand-in";
    }
}
