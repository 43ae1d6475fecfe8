/*
 * Handles Infobip mobile-messaging broadcasts by dispatching on the intent action. The
 * registration events write token values into the default SharedPreferences under the
 * ApplicationPreferences keys. Communication errors store the latest error message there. A
 * received message that carries a custom payload is shown as a notification with its "body" text
 * and a sound from a raw resource; actions that match none of these are ignored.
 */
package ge.lemondo.myphone.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import ge.lemondo.myphone.R;

import org.infobip.mobile.messaging.Event;
import org.infobip.mobile.messaging.Message;
import org.infobip.mobile.messaging.mobile.MobileMessagingError;
import org.json.JSONObject;

public class InfobipBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Both registration handlers read the token through this extra key.
     */
    public static final String EXTRA_GCM_TOKEN = "org.infobip.mobile.messaging.gcm.GCM_TOKEN";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each constant key is compared against the action, not the other way round, so a
        // broadcast without an action matches nothing instead of throwing.
        if (Event.REGISTRATION_ACQUIRED.getKey().equals(intent.getAction()))
        {
            onRegistrationAcquired(context, intent);
        }
        else if (Event.REGISTRATION_CREATED.getKey().equals(intent.getAction()))
        {
            onRegistrationCreated(context, intent);
        }
        else if (Event.API_COMMUNICATION_ERROR.getKey().equals(intent.getAction()))
        {
            onApiCommunicationError(context, intent);
        } else if (Event.MESSAGE_RECEIVED.getKey().equals(intent.getAction())){

            // Only the custom payload is used. A message without one posts no notification.
            Message message = Message.createFrom(intent.getExtras());
            JSONObject customPayload=message.getCustomPayload();
            if(customPayload!=null){
                // A payload that has no "body" field gives an empty notification text.
                String body=customPayload.optString("body","");
                // The sound is addressed by package name and raw resource id, so it plays from the
                // app's own resources.
                Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.launcher)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(body)
                                .setSound(notification);

                Notification n  = mBuilder.build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // getSystemService may return null, and in that case the notification is silently
                // dropped.
                if (manager != null) {
                    // The notification id is always 0, so each new message replaces the one
                    // already shown instead of adding another.
                    manager.notify(0, n);
                }

            }

        }
    }

    /**
     * Only the token is stored, and it overwrites any earlier value. If the extra is missing,
     * putString with null removes the key.
     */
    void onRegistrationAcquired(Context context, Intent intent) {
        String gcmToken = intent.getStringExtra(EXTRA_GCM_TOKEN);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences
                .edit()
                .putString(ApplicationPreferences.GCM_TOKEN, gcmToken)
                .apply();
    }

    /**
     * The token and the Infobip id go through one editor, so they are written together. apply
     * saves them to disk asynchronously.
     */
    void onRegistrationCreated(Context context, Intent intent) {
        String gcmToken = intent.getStringExtra(EXTRA_GCM_TOKEN);
        String infobipInternalId = intent.getStringExtra("org.infobip.mobile.messaging.infobip.token");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences
                .edit()
                .putString(ApplicationPreferences.GCM_TOKEN, gcmToken)
                .putString(ApplicationPreferences.INFOBIP_REGISTRATION_ID, infobipInternalId)
                .apply();
    }

    void onApiCommunicationError(Context context, Intent intent) {
        MobileMessagingError error = (MobileMessagingError) intent.getSerializableExtra("org.infobip.mobile.messaging.exception");

        // "error\n" is stored only when the exception extra is absent. When it is present, its
        // message is stored, even if that message is null.
        String errorMessage = "error\n";
        if (error != null) {
            errorMessage = error.getMessage();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences
                .edit()
                .putString(ApplicationPreferences.LAST_API_COMMUNICATION_ERROR, errorMessage)
                .apply();
    }

    /**
     * Preference keys shared by the three handlers, so each value is always written under the same
     * name.
     */
    public class ApplicationPreferences {
        public static final String GCM_TOKEN = "org.infobip.mobile.messaging.demo.GCM_TOKEN";
        public static final String LAST_API_COMMUNICATION_ERROR = "org.infobip.mobile.messaging.demo.LAST_API_COMMUNICATION_ERROR";
        public static final String INFOBIP_REGISTRATION_ID = "org.infobip.mobile.messaging.demo.INFOBIP_REGISTRATION_ID";
    }
}
