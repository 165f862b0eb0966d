/* Stand-in for the SMS service's SDK (cn.smssdk). SKELETON: compiles only. */
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
