/*
 * Receives a broadcast and reads its action but takes no further step, so each broadcast has no
 * effect.
 */
package ge.lemondo.myphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
    }
}
