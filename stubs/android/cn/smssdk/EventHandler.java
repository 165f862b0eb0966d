/*
 * Stand-in for the SMS service's SDK (cn.smssdk, Mob SMSSDK): the callback that SMSSDK reports
 * its events to. Callers subclass it and override afterEvent.
 */
package cn.smssdk;

public class EventHandler {

    /** One event (EVENT_*) with its result (RESULT_COMPLETE, or an error with a Throwable). */
    public void afterEvent(int event, int result, Object data) {
    }
}
