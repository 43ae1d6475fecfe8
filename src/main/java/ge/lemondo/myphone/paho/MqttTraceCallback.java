package ge.lemondo.myphone.paho;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Writes the MQTT client's trace to the log under the tag each trace call gives.
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
