/*
 * Turns a received push broadcast into an activity launch. onReceive takes the intent's extras and
 * passes them to getStartActivityIntent, which chooses ActiveCallActivity when a "data" extra
 * equals "Call" and MainActivity otherwise, then copies every extra onto the launch intent.
 */
package ge.lemondo.myphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;

public class AppboyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        context.startActivity(getStartActivityIntent(context, getPushExtrasBundle(intent)));
    }

    public static final String SOURCE_KEY = "source";

    /**
     * A null bundle leads to MainActivity with no extras. The comparison is case-sensitive, so a
     * "data" value of "call" also falls through to MainActivity.
     */
    private Intent getStartActivityIntent(Context context, Bundle pushExtrasBundle) {
        Intent startActivityIntent=null;

        if(pushExtrasBundle!=null) {
            String data= pushExtrasBundle.getString("data");
            if(!TextUtils.isEmpty(data) && data.equals("Call")) {
                startActivityIntent = new Intent(context, ActiveCallActivity.class);
            }
        }
        if (startActivityIntent == null) {
            startActivityIntent = new Intent(context, MainActivity.class);
        }
        // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance of the target activity and closes the activities
        // above it, rather than stacking a new copy.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (pushExtrasBundle != null) {
            startActivityIntent.putExtras(pushExtrasBundle);
        }
        return startActivityIntent;
    }

    private Bundle getPushExtrasBundle(Intent intent) {
        return intent.getExtras();
    }
}
