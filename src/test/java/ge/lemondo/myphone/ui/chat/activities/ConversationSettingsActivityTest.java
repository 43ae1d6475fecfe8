/*
 * Checks the conversation settings screen on a signed-in simulated phone. The tests cover opening
 * a member's contact, adding and removing members, and choosing a chat background. Member changes
 * are checked on a `Broker` listening on both members' topics, each update read as "old > new" by
 * `updates`. The settings are always reached through `openSettings` from the first conversation in
 * the chat tab. `conversation()` reloads the conversation by the id in the top activity's intent,
 * so it sees what was saved.
 */
package ge.lemondo.myphone.ui.chat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;

import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.contacts.ContactDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Accounts;
import phonehost.Api;
import phonehost.Broker;
import phonehost.Contacts;
import phonehost.ContactsProvider;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConversationSettingsActivityTest {

    @Before
    public void contactsProvider() {
        // Runs before each test so that contact lookups from the app, such as the member rows and
        // the contact picker, reach the fake `ContactsProvider`.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    private Phone phone;

    @Test
    public void membersOpenTheirContactAndAreAddedAndRemovedWithNotice() throws Exception {
        Api.start();
        Accounts.register("pass1", "599000004");
        // Keeps the new contact's id so the details screen opened from the member row can be
        // checked against it.
        long lela = Contacts.add("Lela", "2000002");
        Contacts.add("Gio", "599000004");
        phone = Broker.signedInPhone();
        // The number mapping is loaded in the background, so the test polls up to 5 s before
        // reading the second member's app number.
        for (int i = 0; i < 50 && !MyApplication.getInstance().getMyphoneMobileList().containsKey("599000004"); i++) phone.waitFor(100);
        String gio = MyApplication.getInstance().getMyphoneMobileList().get("599000004");
        // Subscribes to both the existing member's topic and the added member's app-number topic.
        Broker members = new Broker("2000002", gio);
        Conversation.getConversationByNumbers("2000002/2000001/").saveOrUpdate();
        openSettings();

        phone.tap("Lela");
        assertTrue(phone.top() instanceof ContactDetailsActivity);
        assertEquals(lela, phone.top().getIntent().getLongExtra("contact_id", -1));
        phone.back();

        // Recreates the settings activity after returning from the details screen, so its member
        // list is rebuilt from the loader.
        phone.stack.get(phone.stack.size() - 1).controller.recreate(); // the loader hands its cursor back
        phone.tap("Add member");
        phone.tap("Gio");
        String withGio = conversation().getPhoneNumbersString();
        assertTrue(withGio.contains(gio + "/"));
        // Both subscribers hear the same "old > new" number-string change, one update each.
        assertEquals(List.of("2000002/2000001/ > " + withGio, "2000002/2000001/ > " + withGio), updates(members));

        // "#2" picks the second Remove button, which removes the member just added, so the string
        // returns to the two-member value.
        phone.tap("Remove#2");
        assertEquals("2000002/2000001/", conversation().getPhoneNumbersString());
        assertEquals(List.of(withGio + " > 2000002/2000001/", withGio + " > 2000002/2000001/"), updates(members));
    }

    @Test
    public void backgroundChosenIsAppliedAndImagesAreGridded() {
        phone = Broker.signedInPhone();
        Conversation conversation = Conversation.getConversationByNumbers("2000002/2000001/");
        conversation.saveOrUpdate();
        // Two of the three contents are image URLs and one is plain text, so the images grid
        // should hold 2 items.
        for (String content : new String[]{"https://localhost:8443/Images/a.png", "Hi", "https://localhost:8443/Images/b.jpg"}) {
            Message message = new Message();
            message.setContent(content);
            message.setPhone(ge.lemondo.myphone.models.Phone.getPhoneByNumber("2000002"));
            message.setConversationId(conversation.getId());
            message.saveOrUpdate();
        }
        openSettings();
        phone.waitFor(500);
        assertEquals(2, ((RecyclerView) phone.find("conversations_settings_images")).getAdapter().getItemCount());

        // The third background choice is stored as index 2, so the index is zero-based. Choosing
        // it returns to the chat screen.
        phone.tap("Background image#3");
        assertTrue(phone.top() instanceof ChatActivity);
        assertEquals(2, conversation.getBackgroundIndex());
        GradientDrawable background = (GradientDrawable) phone.top().getWindow().getDecorView().getBackground();
        // The chosen background is applied as a `GradientDrawable` on the chat window's decor
        // view, and its color is checked.
        assertEquals(0xFFE8F5E9, background.getColor().getDefaultColor());
    }

    private void openSettings() {
        phone.tap("main_tab_chat");
        // Taps the first row with this title id, so with one saved conversation it opens that one.
        phone.tap("conversations_list_item_title");
        phone.tap("chat_settings");
    }

    private Conversation conversation() {
        // Returns the conversation whose id the top activity's intent carries. A missing extra
        // gives -1.
        return Conversation.getConversationById(phone.top().getIntent().getLongExtra("conversation_id", -1));
    }

    /** The two member updates heard next, each as "old > new". */
    private List<String> updates(Broker members) throws Exception {
        List<String> updates = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Splits each heard string at the first space into topic and payload. The old and new
            // member strings sit under `System` in the JSON.
            JSONObject update = new JSONObject(members.next(phone).split(" ", 2)[1]).getJSONObject("System");
            updates.add(update.getString("old") + " > " + update.getString("new"));
        }
        return updates;
    }
}
