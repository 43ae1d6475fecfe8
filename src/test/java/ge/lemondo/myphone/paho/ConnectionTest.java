/*
 * Drives the MQTT connection's message handling and checks what reaches storage, notifications and
 * conversation keys. One test publishes through a broker and polls for the result, while the rest
 * call the client callback directly, so each message is handled before the next line runs.
 * Messages are JSON: a chat, a "Message" of type sms, or a "System" member update. Each
 * conversation is looked up afterwards by its slash-separated number key.
 */
package ge.lemondo.myphone.paho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Broker;
import phonehost.ContactsProvider;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Before
    public void contactsProvider() {
        // Each test gets a fresh Robolectric provider for the contacts authority, so any contacts
        // query made while handling a message is answered by ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Test
    public void messageOnOwnNumberIsSavedAndNotified() throws Exception {
        Phone phone = Broker.signedInPhone();
        new Broker().publish("2000001", Broker.chat("2000002", "2000002/2000001/", "Hi"));
        Conversation conversation = null;
        // Delivery through the broker is asynchronous, so the loop polls up to 50 times with a 100
        // ms wait, about five seconds, and stops as soon as the conversation exists; on timeout
        // conversation stays null and the next line fails.
        for (int i = 0; i < 50 && (conversation = Conversation.getConversationByPhones("2000002/2000001/")) == null; i++) {
            phone.waitFor(100);
        }
        assertTrue(conversation.getId() > 0);
        assertEquals("Hi", conversation.getLastMessage());
        assertFalse(conversation.isRead());
        List<String> shown = new ArrayList<>();
        for (Notification notification : phone.notifications()) {
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // The list's text is the failure message, so a miss shows every title and body that was
        // posted.
        assertTrue(shown.toString(), shown.contains("2000002: Hi"));
    }

    @Test
    public void eachConversationsNotificationOpensThatConversation() throws Exception {
        Users.signIn();
        Connection connection = Connection.getInstance(MyApplication.getInstance());
        connection.clientCallback.messageArrived("2000001", new MqttMessage(Broker.chat("2000002", "2000002/2000001/", "Hi").getBytes()));
        connection.clientCallback.messageArrived("2000001", new MqttMessage(Broker.chat("2000003", "2000003/2000001/", "Hello").getBytes()));
        NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String numbers : new String[]{"2000002/2000001/", "2000003/2000001/"}) {
            long id = Conversation.getConversationByPhones(numbers).getId();
            // The notification id is the conversation id cast to int, and the last intent saved by
            // its content PendingIntent is the one that opens the screen, which must carry that
            // conversation's id.
            Intent[] opens = shadowOf(shadowOf(manager).getNotification((int) id).contentIntent).getSavedIntents();
            assertEquals(id, opens[opens.length - 1].getLongExtra("conversation_id", -1));
        }
    }

    @Test
    public void smsFromAnUnknownNumberStartsAnSmsConversation() throws Exception {
        Users.signIn();
        Connection.getInstance(MyApplication.getInstance()).clientCallback.messageArrived("2000001", new MqttMessage(
                "{\"Message\":{\"from\":\"995577123456\",\"to\":\"2000001\",\"type\":\"sms\",\"text\":\"Hi\"}}".getBytes()));
        // The sender 995577123456 is keyed as 577123456, without its 995 prefix.
        Conversation sms = Conversation.getConversationByPhones("577123456/2000001/");
        assertTrue(sms.isSms());
        assertFalse(sms.getPhoneList().get(0).isMyphone()); // so a reply goes as an SMS too
    }

    @Test
    public void memberUpdateReKeysConversationUnlessNewKeyIsTaken() throws Exception {
        Users.signIn();
        Conversation pair = Conversation.getConversationByNumbers("2000002/2000001/");
        pair.saveOrUpdate();
        Conversation trio = Conversation.getConversationByNumbers("2000003/2000002/2000001/");
        trio.saveOrUpdate();
        MqttMessage update = new MqttMessage(("{\"System\":{\"UpdateChatMemeber\":1,"
                + "\"old\":\"2000002/2000001/\",\"new\":\"2000003/2000002/2000001/\"}}").getBytes());
        Connection connection = Connection.getInstance(MyApplication.getInstance());

        connection.clientCallback.messageArrived("2000001", update);
        // The first update is ignored because the three-number key already belongs to the saved
        // trio.
        assertEquals("2000002/2000001/", pair.getPhoneNumbersString());

        trio.delete();
        MyApplication.getInstance().getConversationList().remove(trio);
        // With the trio gone from storage and from the application's in-memory list, the same
        // update re-keys the pair in place, giving it three members and making it a group.
        connection.clientCallback.messageArrived("2000001", update);
        assertEquals("2000003/2000002/2000001/", pair.getPhoneNumbersString());
        assertEquals(3, pair.getPhoneList().size());
        assertTrue(pair.isGroup());
    }
}
