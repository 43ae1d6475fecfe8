/*
 * Keeps one MQTT client per process, held as a lazily built singleton, that connects to the chat
 * broker, subscribes to the user's own SIP number and turns incoming JSON into stored
 * conversations, messages and notifications. connect() moves the shared status field from
 * DISCONNECTED to CONNECTING, and the connect listener sets it to CONNECTED once the callback is
 * attached and the subscription is requested. Each arriving payload is parsed, stored, possibly
 * shown as a notification and then rebroadcast locally. disconnect() unsubscribes, disconnects and
 * drops the singleton, so the next getInstance builds a new client. The static open-conversation
 * id suppresses notifications for the chat on screen.
 */
package ge.lemondo.myphone.paho;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class represent one MQTT connection
 */
public class Connection {

    /**
     * The handle and the MQTT client id hold the same string, built once in the constructor;
     * equals() and isHandle() compare on the handle.
     */
    private String clientHandle = null, clientId = null;
    private String host = null;
    private int port = 0;
    /**
     * The only connection state; connect() acts only while this is DISCONNECTED, and sendMessage()
     * publishes only while it is CONNECTED.
     */
    private ConnectionStatus status = ConnectionStatus.NONE;
    private MqttAndroidClient client = null;
    private Context context = null;
    private MqttConnectOptions conOpt;
    private boolean sslConnection = false;
    /**
     * Cleared by deleteInstance(), after which getInstance() creates a new Connection with a newly
     * built client id.
     */
    private static Connection instance = null;

    /**
     * id of the conversation currently open (for preventing push notifications)
     */
    private static long currentConversationId;

    /**
     * @return id of the conversation currently open (for preventing push notifications)
     */
    public long getCurrentConversationId() {
        // The value is static, so every Connection instance reads the same id; it is 0 until it is
        // set.
        return currentConversationId;
    }

    /**
     * @param currentConversationId id of the conversation currently open (for preventing push notifications)
     */
    public void setCurrentConversationId(long currentConversationId) {
        // Writes the static field, so the value survives deleteInstance() and a rebuilt singleton.
        Connection.currentConversationId = currentConversationId;
    }

    /**
     * Installed on the client only after a connect succeeds, so no messages are handled before
     * that.
     */
    MqttCallback clientCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Log.i("MYPHONE","connectionLost");
            // Marked DISCONNECTED first so that the connect() call below passes its status check.
            changeConnectionStatus(ConnectionStatus.DISCONNECTED);

            // Reconnects through getInstance(), which builds a new instance if deleteInstance()
            // has cleared the old one, and only when the network is up and the user is signed in.
            if(Utils.isNetworkAvailable() && MyApplication.getInstance().getValue("is_signed",false)){
                Connection.getInstance(MyApplication.getInstance()).connect();
            }

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            try {

                // The payload bytes are read as a JSON string; anything that fails to parse lands
                // in the JSONException catch and is dropped without the local broadcast.
                JSONObject messageJSON = new JSONObject(message.toString());

                // A "Message" object carries a chat or SMS; a "System" object carries membership
                // updates; any other JSON skips storage but is still broadcast.
                if(messageJSON.has("Message")){
                    JSONObject chatJSON = messageJSON.getJSONObject("Message");
                    String from = chatJSON.getString("from");
                    // A message from a blocked number returns early, so it is neither stored,
                    // notified nor broadcast.
                    if(MyApplication.getInstance().getBlockedContacts().contains(from)){
                        return;
                    }
                    String to = chatJSON.getString("to");
                    Conversation conversation;
                    // SMS conversations are found by the sender's phone, while chat conversations
                    // are found by the "to" numbers.
                    if(chatJSON.has("type") && "sms".equals(chatJSON.getString("type"))){
                        Conversation newConversation = new Conversation(true);
                        // The sender gets a leading "+" for the conversation lookup; for example,
                        // from "12345" is searched as "+12345", while the message's own sender
                        // below is looked up as plain "12345".
                        Phone fromPhone = Phone.getPhoneByNumber("+"+from);
                        newConversation.addPhone(fromPhone);
                        // Reuses a stored conversation with the same phone string when one exists;
                        // otherwise the freshly built one is saved below.
                        conversation = Conversation.getConversationByPhones(newConversation.getPhoneNumbersString());
                        if(conversation==null){
                            // this is new conversation
                            conversation = newConversation;
                        }
                        conversation.setSms(true);
                    }else{
                        conversation = Conversation.getConversationByNumbers(to);
                        conversation.setSms(false);
                    }

                    Message messageEntity = new Message();
                    messageEntity.setContent(chatJSON.getString("text"));
                    conversation.setLastMessage(chatJSON.getString("text"));
                    conversation.setRead(false);
                    // Saved before the message is built so that a new conversation has an id for
                    // setConversationId and for the notification.
                    conversation.saveOrUpdate();
                    Phone fromContact = Phone.getPhoneByNumber(from);
                    messageEntity.setPhone(fromContact);
                    messageEntity.setConversationId(conversation.getId());
                    // Type 1 marks the stored message as incoming.
                    messageEntity.setType(1);
                    messageEntity.saveOrUpdate();

                    // A notification is shown only when the conversation is not the one currently
                    // open.
                    if(currentConversationId != conversation.getId()){
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(MyApplication.getInstance())
                                        .setSmallIcon(R.drawable.replay_message_selector)
                                        .setContentTitle(fromContact.getDisplayName())
                                        .setContentText(messageEntity.getContent())
                                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                        .setAutoCancel(true);
                        // Creates an Intent for the Activity
                        Intent notifyIntent =
                                new Intent(MyApplication.getInstance(), ChatActivity.class);

                        // ChatActivity receives the conversation id and is_new false, so it opens
                        // the existing conversation.
                        notifyIntent.putExtra("conversation_id",conversation.getId());
                        notifyIntent.putExtra("is_new",false);

                        // Creates the PendingIntent
                        TaskStackBuilder stackBuilder =
                                TaskStackBuilder.create(MyApplication.getInstance());


                        // Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(ChatActivity.class);

                        // Adds the Intent that starts the Activity to the top of the stack
                        stackBuilder.addNextIntent(notifyIntent);
                        // The conversation id is the request code, so each conversation gets its
                        // own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of one
                        // already pending.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        (int) conversation.getId(),
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotificationManager =
                                (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                        // ID allows you to update the notification later on.

                        Notification notif = mBuilder.build();
                        // Clearing defaults keeps the sound chosen here; during an active SIP call
                        // the builder's default notification sound stays, otherwise the app's raw
                        // sound replaces it.
                        notif.defaults = 0;
                        if(CallManager.getInstance().getActiveCall()==null) {
                            notif.sound = Uri.parse("android.resource://"
                                    + MyApplication.getInstance().getPackageName() + "/" + R.raw.message_notification_sound);
                        }
                        // Vibration and lights are added back after the defaults were cleared.
                        notif.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                        // Using the conversation id as the notification id means a new message
                        // replaces the earlier notification for the same conversation.
                        mNotificationManager.notify((int) conversation.getId(), notif);

                    }

                }else if(messageJSON.has("System")){
                    JSONObject systemJSON = messageJSON.getJSONObject("System");
                    // The key is matched exactly as spelled, and only the value 1 triggers the
                    // update.
                    if(systemJSON.has("UpdateChatMemeber") && systemJSON.getInt("UpdateChatMemeber") == 1){
                        String oldNumbers = systemJSON.getString("old");
                        String newNumbers = systemJSON.getString("new");
                        Conversation conversation = Conversation.getConversationByNumbers(oldNumbers);
                        Conversation presenceChecker = Conversation.getConversationByNumbers(newNumbers);
                        // An id of -1 is taken to mean no conversation yet holds the new numbers;
                        // only then is the old conversation renamed to them and marked as a group.
                        if(presenceChecker.getId() == -1){
                            conversation.setPhoneNumbersString(newNumbers,true);
                            conversation.setGroup(true);
                            conversation.saveOrUpdate();
                        }
                    }
                }

                // Every parsed payload, stored or not, is rebroadcast in its raw form for in-app
                // listeners.
                Intent intent = new Intent("ge.lemondo.myphone.mqtt_message_received");
                intent.putExtra("message",message.toString());
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            } catch (JSONException e) {
                // we are ignoring incoming messages that are not in correct json format
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i("MYPHONE","deliveryComplete");
        }
    };

    IMqttToken connectToken;
    /**
     * Runs when the broker accepts the connection; the status stays CONNECTING until this or
     * onFailure runs.
     */
    IMqttActionListener connectActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            try {
                Log.i("MYPHONE","MQTT Connected");
                // The callback is set before subscribing so that messages delivered on the new
                // subscription reach messageArrived.
                client.setCallback(clientCallback);
                // The topic is the user's SIP phone number, at QoS 1; a failed subscription is
                // ignored and the status still becomes CONNECTED.
                client.subscribe(Credentials.getInstance().getSipPhoneNumber(), 1, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.i("MYPHONE","subscribe Success " + Credentials.getInstance().getSipPhoneNumber());
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        // do nothing
                    }
                });
                // Not reached if subscribe throws, which leaves the status at CONNECTING, so
                // connect() will not retry until something resets it.
                status = ConnectionStatus.CONNECTED;
            } catch (MqttException e) {
                // do nothing
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // Resetting to DISCONNECTED lets a later connect() try again.
            status = ConnectionStatus.DISCONNECTED;
        }
    };

    /**
     * Create a connection object
     * @param context context used by the MQTT client
     */
    private Connection(Context context){

        this.context = context;
        // Put together the MQTT ClientIdentifier
        // SIP phone number + timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy mm:hh");
        // The client id is the SIP number followed by the formatted current time, so instances
        // built at different times get different ids.
        clientHandle = Credentials.getInstance().getSipPhoneNumber() + sdf.format(new Date());
        clientId = clientHandle;
        host = context.getString(R.string.mqtt_host);
        port = 1883;

        // Create some default options
        conOpt = new MqttConnectOptions();
        // A non-clean session asks the broker to keep the subscription and queued QoS 1 messages
        // across reconnects under the same client id.
        conOpt.setCleanSession(false);
        status = ConnectionStatus.DISCONNECTED;
        // Needs host, port and clientId to be set first, since the broker URI and id are read from
        // them.
        createNewClient();
    }

    /**
     * Synchronized so concurrent first calls cannot create two clients; later calls ignore the
     * passed context.
     */
    public static synchronized Connection getInstance(Context context) {
        if (instance == null) {
            instance = new Connection(context);
        }
        return instance;
    }

    /**
     * Only drops the reference; it does not disconnect the client.
     */
    public static synchronized void deleteInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    private void createNewClient(){
        String mqttConnSpec = "tcp://" + host + ":" + port;

        client = new MqttAndroidClient(context, mqttConnSpec, clientId);
        // trace client activity
        client.setTraceCallback(new MqttTraceCallback());
    }

    public void disconnect()
    {
        try {
            // Unsubscribe and disconnect are sent only if the client is not already DISCONNECTED;
            // the status is changed before the calls are made.
            if(this.status != ConnectionStatus.DISCONNECTED){
                changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                client.unsubscribe(Credentials.getInstance().getSipPhoneNumber());
                client.disconnect(null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {



                    }
                });
            }
            // Resets the status of whatever instance is current, then drops the singleton so the
            // next connect uses a newly built client.
            getInstance(MyApplication.getInstance()).changeConnectionStatus(ConnectionStatus.DISCONNECTED);
            deleteInstance();
        } catch (MqttException e) {
        }
    }

    public void connect(){
        try {
            // Calls made while CONNECTING or CONNECTED do nothing, which stops duplicate connect
            // attempts.
            if(this.status == ConnectionStatus.DISCONNECTED){
                status = ConnectionStatus.CONNECTING;
                // The call is asynchronous; the final status is set later by
                // connectActionListener.
                connectToken = client.connect(conOpt, null, connectActionListener);

            }

        } catch (MqttException e) {
            // Restores DISCONNECTED so a later connect() can retry.
            status = ConnectionStatus.DISCONNECTED;
        }
    }

    public void sendMessage(String mqttTopicText,String mqttMessageText,IMqttActionListener messageSentListener){
        try {
            // When the client is not connected the message is silently not sent, and the listener
            // is never called.
            if(status == ConnectionStatus.CONNECTED && client != null){
                // Published at QoS 1 and not retained, using the platform's default charset for
                // the text bytes.
                client.publish(mqttTopicText,mqttMessageText.getBytes(),1,false,null,messageSentListener);
            }
        } catch (MqttException e) {
        }
    }

    public String handle() {
        return clientHandle;
    }

    public boolean isConnected(){
        return status == ConnectionStatus.CONNECTED;
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus){
        status = connectionStatus;
    }

    /**
     * @return a string representation of the object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(clientId);
        sb.append("\n ");
        // Each status maps to a localized string resource, followed by the host name.
        switch (status) {
            case CONNECTED:
                sb.append(context.getString(R.string.connectedto));
                break;
            case DISCONNECTED:
                sb.append(context.getString(R.string.disconnected));
                break;
            case NONE:
                sb.append(context.getString(R.string.no_status));
                break;
            case CONNECTING:
                sb.append(context.getString(R.string.connecting));
                break;
            case DISCONNECTING:
                sb.append(context.getString(R.string.disconnecting));
                break;
            case ERROR:
                sb.append(context.getString(R.string.connectionError));
                break;
        }
        sb.append(" ");
        sb.append(host);
        return sb.toString();
    }

    public boolean isHandle(String handle) {
        return this.clientHandle.equals(handle);
    }

    /**
     * Two connections are equal when their client handles match; hashCode is not overridden.
     */
    public boolean equals(Object other){
        if(!(other instanceof Connection)){
            return false;
        }
        Connection c = (Connection)other;
        return this.clientHandle.equals(c.clientHandle);
    }

    public String getId() {
        return clientId;
    }

    public String getHostName() {
        return host;
    }

    public boolean isConnectedOrConnecting() {
        // Used to tell whether a connect is already in progress or done.
        return (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING);
    }

    public boolean noError() {
        return status != ConnectionStatus.ERROR;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public void addConnectionOptions(MqttConnectOptions connOpts) {
        this.conOpt = connOpts;
    }

    public MqttConnectOptions getConnectionOptions() { return conOpt; }

    public int getPort(){
        return port;
    }

    public int isSSL(){
        // Returns 1 or 0 instead of a boolean; the flag is only ever false here.
        return sslConnection ? 1:0;
    }

}
