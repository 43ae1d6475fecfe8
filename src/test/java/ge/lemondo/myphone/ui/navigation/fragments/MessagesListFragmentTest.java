/*
 * Checks the conversations tab. receive signs in through Broker and publishes each message to the
 * user's number 2000001. After each one it waits until the conversation list grows, and at the end
 * it opens the chat tab; lastMessages then reads each row's last message. One test covers
 * ordering, the unread marker, the SMS, Chat and All tabs, and search. The other deletes a
 * conversation by swipe and calls the other party. The phone field is set only by receive, so each
 * test calls it first.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Broker;
import phonehost.ContactsProvider;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class MessagesListFragmentTest {

    @Before
    public void contactsProvider() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    private Phone phone;

    @Test
    public void newestFirstWithUnreadMarkerTabsAndSearch() throws Exception {
        // The first message is an SMS in a JSON envelope from 995599000111. The second is a chat
        // from 2000002 under the key "2000002/2000001/", the same form that
        // getConversationByPhones looks up.
        receive("{\"Message\":{\"from\":\"995599000111\",\"to\":\"2000001\",\"type\":\"sms\",\"text\":\"Call me\"}}",
                Broker.chat("2000002", "2000002/2000001/", "Hello"));
        // Newest first: "Hello" arrived after "Call me", so it leads.
        assertEquals("[Hello, Call me]", lastMessages().toString());
        // Neither conversation has been opened, so the new-message marker shows.
        assertEquals(View.VISIBLE, phone.find("conversations_list_item_new_message_indicator").getVisibility());
        phone.tap("SMS");
        assertEquals("[Call me]", lastMessages().toString());
        phone.tap("Chat");
        assertEquals("[Hello]", lastMessages().toString());
        phone.tap("All");
        // "599" occurs only in the SMS sender's number, so search also matches the other party's
        // number.
        phone.type("contacts_search_edit_text", "599");
        assertEquals("[Call me]", lastMessages().toString());
        // "hell" is found through the chat's message text.
        phone.type("contacts_search_edit_text", "hell");
        assertEquals("[Hello]", lastMessages().toString());
    }

    @Test
    public void swipeDeletesAConversationAndCallsTheOtherParty() throws Exception {
        receive(Broker.chat("2000002", "2000002/2000001/", "Hello"), Broker.chat("2000003", "2000003/2000001/", "Bye"));
        // The id is taken before deletion so that the database row can be checked afterwards.
        long bye = Conversation.getConversationByPhones("2000003/2000001/").getId();
        phone.swipe("Bye");
        phone.tap("delete_viber");
        phone.tap("Yes");
        assertEquals("[Hello]", lastMessages().toString());
        // Reloads conversations from the database, so the null below reflects storage rather than
        // the list shown.
        MyApplication.getInstance().getConversationsListFromDb();
        assertNull(Conversation.getConversationById(bye));

        phone.swipe("Hello");
        phone.tap("call_from_message");
        phone.waitFor(2000);
        assertTrue(phone.top() instanceof ActiveCallActivity);
        // The call must reach the SIP server as an INVITE to the other party, 2000002.
        assertTrue(SipServer.log().contains("call 0: INVITE sip:2000002@127.0.0.1:5060"));
    }

    /** The app signed in, the messages received from another client, the conversations tab shown. */
    private void receive(String... messages) throws Exception {
        phone = Broker.signedInPhone();
        for (String message : messages) {
            // The count is taken before each publish. The loop ends once the list grows, or after
            // 50 waits of 100 ms.
            int count = MyApplication.getInstance().getConversationList().size();
            new Broker().publish("2000001", message);
            for (int i = 0; i < 50 && MyApplication.getInstance().getConversationList().size() == count; i++) phone.waitFor(100);
        }
        // The tab is opened only after every message has arrived.
        phone.tap("main_tab_chat");
    }

    private List<String> lastMessages() {
        ListView list = (ListView) phone.find("messages_conversations_list");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((Conversation) list.getItemAtPosition(i)).getLastMessage());
        }
        return texts;
    }
}
