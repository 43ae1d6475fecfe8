/*
 * Runs as a started service that registers the SIP account, connects the MQTT chat connection and,
 * once registered, keeps itself in the foreground with a notification. When no SIP user name is
 * stored, it first fetches the SIP parameters and balance from the server and registers in the UI
 * callback. Otherwise it registers at once. Either way the outcome is broadcast locally.
 * Separately, on every start and on every change to the contacts' phone-number table, a background
 * thread copies contact names and photos into recent-call records. onDestroy releases the
 * observer, notifications and chat connection that this service set up.
 */
package ge.lemondo.myphone.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.paho.Connection;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.listeners.ResponseFromServerInterface;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.utils.CustomException;
import ge.lemondo.myphone.utils.JSONParser;
import ge.lemondo.myphone.utils.Utils;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Service to handle SIP registration and call functionality
 */
public class SipService extends Service {

    /**
     * Whether SIP registration succeeded. It guards onStartCommand so that repeated starts do not
     * register again, and it is reset in onCreate and onDestroy.
     */
    private boolean registered;

    /**
     * Observer for changes in the contacts' phone numbers
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The contacts query is moved onto a new thread so it does not run on the observer
            // Handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPhoneNumbersFromDb();
                }
            }).start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registered = false;
        // notifyForDescendants is false, so only changes reported for the phone content URI itself
        // reach onChange.
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                false, mObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An earlier successful start skips registration entirely, but the contacts sync at the
        // end still runs on every start.
        if (!registered) {
            // An empty SIP user name sends this start down the server-fetch path, so registration
            // happens later in responseInUiThread.
            if (TextUtils.isEmpty(Credentials.getInstance().getSipUserName())) {
                MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {
                    @Override
                    public Object sendToServer() throws JSONException, ParseException, CustomException {
                        // The SIP parameters and balance are loaded before the user is saved, and
                        // returning true marks success for responseInUiThread.
                        JSONParser.getInstance().getSIPParams();
                        JSONParser.getInstance().getBalance();
                        MyApplication.getInstance().saveCurrentUser();
                        return true;
                    }

                    @Override
                    public void responseInUiThread(Object result, CustomException error) {
                        // A null result means the fetch did not succeed, so registration is not
                        // attempted and any error text is shown as a toast. Unlike the direct
                        // branch, the service is not stopped here.
                        if (result != null) {
                            registered = CallManager.getInstance().registerSIP();
                            connectChat();
                            sendResultToBroadcast(registered);
                            if (registered) {
                                showForegroundNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
                            }
                        } else {
                            registered = false;
                            if (error != null) {
                                Toast.makeText(MyApplication.getInstance(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else{
                // With credentials already stored, registration runs synchronously, and a failed
                // registration stops the service.
                registered = CallManager.getInstance().registerSIP();
                connectChat();
                sendResultToBroadcast(registered);
                if (registered) {
                    showForegroundNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
                }
                else {
                    stopSelf();
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPhoneNumbersFromDb();
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again. The intent argument is not read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    /**
     * Connect Chat with MQTT broker
     */
    private void connectChat() {
        Connection.getInstance(MyApplication.getInstance()).connect();
    }

    /**
     * Sending result in broadcast
     *
     * @param registered - whether SIP registration succeeded
     */
    private void sendResultToBroadcast(boolean registered) {
        // The action and the boolean extra use the same string. Receivers filter on that action
        // and read the extra to learn the registration result, and the local broadcast stays
        // inside this app's process.
        Intent intent = new Intent("ge.lemondo.myphone.sip_registration");
        intent.putExtra("ge.lemondo.myphone.sip_registration", registered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Show notification
     *
     * @param notificationId - Notification Id
     */
    private void showForegroundNotification(int notificationId) {
        Intent newIntent = new Intent(getBaseContext(), MainActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and no flags are used. Because of FLAG_ACTIVITY_CLEAR_TASK, tapping the
        // notification opens MainActivity in a fresh task.
        PendingIntent pending = PendingIntent.getActivity(getBaseContext(), 0, newIntent, 0);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(getBaseContext())
                .setTicker("Account logged in")
                .setSmallIcon(R.drawable.barcode_icon)
                .setAutoCancel(false)
                .setContentTitle("MyPhone is running")
                .setContentIntent(pending);

        // CallManager.FIRST_CALL_NOTIFICATION_ID is the same ID CallManager passes when it posts
        // its active-call notifications.
        startForeground(notificationId, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registered = false;
        MyApplication.getInstance().cancelAllNotification();
        // Unregistering here pairs with the registration in onCreate, so the observer does not
        // outlive the service.
        getContentResolver().unregisterContentObserver(mObserver);
        Utils.disableInfobip(MyApplication.getInstance());

        // Detaching the chat client's callback before disconnecting means no further chat events
        // are delivered to it once the service ends.
        Connection.getInstance(MyApplication.getInstance()).getClient().setCallback(null);
        Connection.getInstance(MyApplication.getInstance()).disconnect();
    }


    /**
     * Fetching contacts' phone numbers from the contacts provider and updating recent calls with them
     */
    private void getPhoneNumbersFromDb() {

        // Without READ_CONTACTS nothing is queried and the recent-call records stay as they are.
        int hasReadContactsPermission = ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                android.Manifest.permission.READ_CONTACTS);

        if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {

            String lookup_key = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
            String phone_number = ContactsContract.CommonDataKinds.Phone.NUMBER;
            String display_name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String photo_uri = ContactsContract.CommonDataKinds.Phone.PHOTO_URI;
            String photo_thumb_uri = ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI;
            String contact_id = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

            String[] projection = new String[]{
                    lookup_key,
                    phone_number,
                    display_name,
                    photo_uri,
                    photo_thumb_uri,
                    contact_id};

            // The query keeps only rows whose contact has a phone number and sorts them
            // case-insensitively by display name.
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";

            Cursor contacts = getContentResolver()
                    .query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            projection,
                            selection,
                            null,
                            "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") " + "COLLATE UNICODE ASC");

            if (contacts != null) {
                while (contacts.moveToNext()) {

                    // Each value gets a "name:" prefix, such as "display_name:Ann". A null column
                    // becomes, for example, "photo_uri:null" through string concatenation.
                    String displayName = "display_name:" + contacts.getString(contacts.getColumnIndex(display_name));
                    String photoUri = "photo_uri:" + contacts.getString(contacts.getColumnIndex(photo_uri));
                    String photoThumbUri = "photo_thumb_uri:" + contacts.getString(contacts.getColumnIndex(photo_thumb_uri));
                    String contactId = "contact_id:" + contacts.getString(contacts.getColumnIndex(contact_id));

                    // The number is normalized by Utils.parsePhoneNumber before it goes to
                    // RecentCall.update. A contact with several numbers produces one update per
                    // phone row.
                    RecentCall.update(getApplication(), Utils.parsePhoneNumber(contacts.getString(contacts.getColumnIndex(phone_number))), displayName, photoUri, photoThumbUri, contactId);
                }
                // The cursor is closed once every row has been processed.
                contacts.close();
            }
        }
    }
}
