/*
 * Drives the chat screen end to end on a simulated phone through the `phonehost` helpers. The
 * tests cover loading older pages, live delivery, copying, group and SMS routing, and photo
 * sending. Each test signs a phone in, works the UI by view id or visible text, and checks what
 * the app saves. Outgoing traffic is checked on `Broker` subscribers, which `next(phone)` reads as
 * "topic payload" strings. The `messages`, `chips` and `size` helpers turn views and heard
 * messages into plain strings for the assertions.
 */
package ge.lemondo.myphone.ui.chat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phonehost.Accounts;
import phonehost.Api;
import phonehost.Broker;
import phonehost.Contacts;
import phonehost.ContactsProvider;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Runs before each test so that contact queries from the app reach the fake `ContactsProvider`
     * registered under the contacts authority.
     */
    @Before
    public void contactsProvider() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    private Phone phone;

    @Test
    public void openChatPagesOlderMessagesShowsNewOnesLiveAndCopies() throws Exception {
        // `Broker.signedInPhone()` gives a phone already signed in, so the chat tab opens without
        // a login flow.
        phone = Broker.signedInPhone();
        Conversation conversation = Conversation.getConversationByNumbers("2000002/2000001/");
        conversation.saveOrUpdate();
        // Saves 25 incoming messages whose times rise by one second each. M1 is dated 25 s ago and
        // M25 1 s ago, so the content order matches the time order.
        for (int i = 1; i <= 25; i++) {
            Message message = new Message();
            message.setContent("M" + i);
            message.setType(1);
            message.setCreateDate(System.currentTimeMillis() - (26 - i) * 1000L);
            message.setPhone(ge.lemondo.myphone.models.Phone.getPhoneByNumber("2000002"));
            message.setConversationId(conversation.getId());
            message.saveOrUpdate();
        }
        // The list row is found by its last-message text, so it must be set before the chat tab is
        // opened.
        conversation.setLastMessage("M25");
        conversation.saveOrUpdate();
        phone.tap("main_tab_chat");
        // Touch mode must be on before the row is tapped, as it is on a real finger tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger's tap does
        phone.tap("M25");
        phone.waitFor(500);
        // Only the newest page is loaded at first. With 25 messages, M6 at the top means a
        // 20-message page (25 − 20 + 1 = 6).
        assertEquals("M6", messages().get(0));
        // Scrolls up at most ten times, stopping once all 25 messages are loaded, so a failed load
        // ends in an assertion and not an endless loop.
        for (int i = 0; i < 10 && messages().size() < 25; i++) {
            phone.scroll("chat_listview", true);
            phone.waitFor(300);
        }
        assertEquals("M1", messages().get(0));

        // Publishes a message from the other member to the signed-in number's topic, as a remote
        // sender would.
        new Broker().publish("2000001", Broker.chat("2000002", "2000002/2000001/", "Live"));
        // Polls up to 50 × 100 ms for the live message to be appended after the 25 loaded ones.
        for (int i = 0; i < 50 && messages().size() < 26; i++) phone.waitFor(100);
        assertEquals("Live", messages().get(25));
        // While the conversation is open, the incoming text must not also show up as a
        // notification.
        for (Notification shown : phone.notifications()) {
            assertFalse("Live".equals(shown.extras.getString(Notification.EXTRA_TEXT)));
        }
        // A long tap on a bubble copies its text, which is then read back from the system
        // clipboard.
        phone.longTap("Live");
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Live", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void groupOfMyPhoneContactsIsPublishedToEachMember() throws Exception {
        // Starts the local API server so the registrations and the contact check below have a
        // backend.
        Api.start();
        Accounts.register("pass1", "599000002");
        Accounts.register("pass1", "599000003");
        Contacts.add("Gio", "599000002");
        Contacts.add("Lela", "599000003");
        phone = Broker.signedInPhone();
        // The mapping of mobile numbers to app numbers fills in the background after sign-in, so
        // the test waits up to 5 s for both entries.
        for (int i = 0; i < 50 && MyApplication.getInstance().getMyphoneMobileList().size() < 2; i++) phone.waitFor(100);
        String gio = MyApplication.getInstance().getMyphoneMobileList().get("599000002");
        String lela = MyApplication.getInstance().getMyphoneMobileList().get("599000003");
        // Listens on both members' app-number topics so that every message sent to the group can
        // be collected.
        Broker members = new Broker(gio, lela);
        phone.tap("main_tab_chat");
        phone.tap("New group");
        phone.tap("Gio");
        // A number ended by a comma becomes a chip. The DEL key on the empty field then removes
        // that last chip, so only the contact chip and the second member remain.
        phone.type("create_conversation_phones_edit_text", "2000009,");
        phone.key("create_conversation_phones_edit_text", "DEL");
        phone.type("create_conversation_phones_edit_text", lela + ",");
        assertEquals("[Gio, " + lela + "]", chips().toString());

        phone.type("chat_edit_text", "Hi all");
        phone.tap("chat_send_btn");
        Conversation group = ((ChatActivity) phone.top()).getConversation();
        // Builds the expected payload from the same `Message` helper the app uses, with the
        // group's number string.
        String payload = Message.createOutgoingMqttMessageString("Hi all", "2000001", group.getPhoneNumbersString());
        // The two copies may arrive in either order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(gio + " " + payload, lela + " " + payload)),
                new HashSet<>(Arrays.asList(members.next(phone), members.next(phone))));
        // Besides the one-copy-per-member check, the saved group must hold three numbers and a
        // database id.
        assertEquals(3, group.getPhoneList().size());
        assertTrue(group.getId() > 0);
        assertEquals("[Hi all]", messages().toString());
    }

    @Test
    public void numberOutsideMyPhoneGoesToTheSmsTopic() throws Exception {
        phone = Broker.signedInPhone();
        // Subscribes to the SMS gateway topic, the only place a message to a number outside the
        // app should go.
        Broker gateway = new Broker("Myphone/sms");
        phone.tap("main_tab_chat");
        phone.tap("New chat");
        phone.type("create_conversation_phones_edit_text", "+995599000111,");
        phone.type("chat_edit_text", "Hello");
        phone.tap("chat_send_btn");
        // The expected payload shows the +995 prefix stripped from the recipient, leaving
        // 599000111.
        assertEquals("Myphone/sms " + Message.createOutgoingMqttMessageString("Hello", "1", "599000111"), gateway.next(phone));
        assertTrue(((ChatActivity) phone.top()).getConversation().isSms());
    }

    @Test
    public void aMyPhoneFlaggedNumberChatsUnlessLongerThanNineDigits() {
        phone = Broker.signedInPhone();
        // Flags a 7-digit number and a 13-digit international number as app numbers before either
        // conversation exists.
        ge.lemondo.myphone.models.Phone.getPhoneByNumber("2000002").setMyphone(true);
        ge.lemondo.myphone.models.Phone.getPhoneByNumber("+4915112345678").setMyphone(true);
        assertFalse(send("2000002").isSms());
        // The 13-digit number is sent as SMS despite the flag, and the flag is cleared in storage,
        // as the last assertion shows.
        assertTrue(send("+4915112345678").isSms());
        assertFalse(ge.lemondo.myphone.models.Phone.getPhoneByNumber("+4915112345678").isMyphone());
    }

    @Test
    public void photoFromPickerAndCameraIsResizedUploadedAndSent() throws Exception {
        Api.start();
        // Signs in against the API server, then marks the saved preference so the started phone
        // opens signed in.
        Accounts.signIn();
        MyApplication.getInstance().savePreference("is_signed", true);
        phone = Broker.startedPhone();
        String me = Credentials.getInstance().getSipPhoneNumber();
        Broker other = new Broker("2000002");
        // An incoming message creates the conversation, which is then found in the list by its
        // text "A photo?".
        other.publish(me, Broker.chat("2000002", "2000002/" + me + "/", "A photo?"));
        phone.waitFor(1000);
        phone.tap("main_tab_chat");
        phone.tap("A photo?");

        phone.tap("Photo");
        phone.tap("Choose from library");
        File picked = File.createTempFile("picked", ".png");
        // A 1600×800 image should arrive as 1000×500: the longer side is capped at 1000 and the
        // ratio kept (1600→1000, 800→500).
        ImageIO.write(new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "png", picked);
        phone.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("1000x500", size(other.next(phone)));

        phone.tap("Photo");
        phone.tap("Take a photo");
        // Recreates the chat activity while the camera is outside, so the capture result must
        // survive the rebuilt activity.
        phone.stack.get(phone.stack.size() - 1).controller.recreate(); // while the camera is open
        // The camera writes to the `EXTRA_OUTPUT` URI that the app put on its capture intent, so
        // the test writes a 600×1200 image there itself.
        Uri output = phone.outside.get(phone.outside.size() - 1).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = phone.app.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(600, 1200, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // The camera answers with an empty intent, because the image is already at the output URI.
        // 600×1200 should scale to 500×1000 (factor 1000/1200).
        phone.answerOutside(Activity.RESULT_OK, new Intent());
        assertEquals("500x1000", size(other.next(phone)));

        phone.waitFor(1000);
        // After the upload settles, the outgoing bubble shows an image, and tapping it opens a
        // dialog with the enlarged view.
        assertEquals(View.VISIBLE, phone.find("chat_message_item_outgoing_text_image").getVisibility());
        phone.tap("chat_message_item_outgoing_text_image");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(ge.lemondo.myphone.R.id.iv_dialog).isShown());
    }

    /** A conversation with the number started as the recent calls' Message button starts one, and a text sent. */
    private Conversation send(String number) {
        phone.app.startActivity(new Intent(phone.app, ChatActivity.class).putExtra("number", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // `settle()` lets the activity finish starting before the text field is typed into.
        phone.settle();
        phone.type("chat_edit_text", "Hi");
        phone.tap("chat_send_btn");
        return ((ChatActivity) phone.top()).getConversation();
    }

    /**
     * Reads the list adapter and not the visible rows. It keeps only items that are `Message`
     * instances, in adapter order, so any other kind of row is skipped.
     */
    private List<String> messages() {
        ListView list = (ListView) phone.find("chat_listview");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Message) {
                texts.add(((Message) list.getItemAtPosition(i)).getContent());
            }
        }
        return texts;
    }

    /**
     * Each child of the chip layout is read as a `TextView`, so the result lists chip labels in
     * the order they were added.
     */
    private List<String> chips() {
        LinearLayout layout = (LinearLayout) phone.find("create_conversation_phones_linear_layout");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The longer side of the image whose URL the heard chat message carries. */
    private static String size(String heard) throws Exception {
        // A heard string is "topic payload". The JSON after the first space carries the image URL
        // in `Message.text`, which `ImageIO` downloads. The result is width×height, such as
        // "1000x500".
        String url = new org.json.JSONObject(heard.substring(heard.indexOf(' ') + 1)).getJSONObject("Message").getString("text");
        BufferedImage image = ImageIO.read(new URL(url));
        return image.getWidth() + "x" + image.getHeight();
    }
}
