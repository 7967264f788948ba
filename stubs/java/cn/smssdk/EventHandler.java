/*
 * Stand-in for the SMS SDK's callback (cn.smssdk.EventHandler): SMSSDK calls afterEvent with the
 * event (get or submit code), the result (SMSSDK.RESULT_*) and its data.
 */
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
