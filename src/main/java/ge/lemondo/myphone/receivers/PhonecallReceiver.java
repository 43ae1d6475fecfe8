/*
 * Relays a phone-ringing event to listeners inside the app. On a phone-state broadcast it checks
 * the application's stored "is_signed" flag, then the telephony state extra, and sends a local
 * broadcast with a fixed action string only when the state is RINGING.
 */
package ge.lemondo.myphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import ge.lemondo.myphone.ui.common.MyApplication;

public class PhonecallReceiver extends BroadcastReceiver {
    // Notifies the app locally about an incoming call while the user is signed in
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is cast to MyApplication to read the flag. The default of false
        // means an unset flag sends nothing.
        MyApplication app= (MyApplication) context.getApplicationContext();
        boolean isSigned= app.getValue("is_signed",false);
        if(isSigned) {
            String action = intent.getAction();
            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                String state = extras.getString(TelephonyManager.EXTRA_STATE);

                // A missing or empty state is skipped. Only RINGING passes, so OFFHOOK and IDLE,
                // the answer and the end of a call, are never relayed.
                if (!TextUtils.isEmpty(state)) {
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        // LocalBroadcastManager delivers the intent only to receivers registered
                        // in this app's process, never system-wide.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ge.lemondo.myphone.phone_incoming_phone"));
                    }
                }
            }
        }
    }
}
