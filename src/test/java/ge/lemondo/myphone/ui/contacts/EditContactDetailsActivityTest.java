/*
 * Checks the create and edit contact screens, and blocking, against the fake contacts provider.
 * The created or edited contact must show up in the provider's data rows and on the app's screens.
 * `stored` reads every data row as "kind value type label" in insertion order for the assertions.
 * The blocking test sends real chat messages through an MQTT client to check that a blocked sender
 * posts no notification.
 */
package ge.lemondo.myphone.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.TextView;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.paho.Connection;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.navigation.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Accounts;
import phonehost.Api;
import phonehost.Contacts;
import phonehost.ContactsProvider;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class EditContactDetailsActivityTest {

    private final Phone phone = new Phone();

    @Before
    public void contactsProvider() {
        // Runs before each test so that contact reads and writes from the app go to the fake
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Test
    public void newContactFromTheListKeepsPhotoNumbersMailWebsiteAndCustomLabel() throws Exception {
        Users.signIn();
        // A 40×40 PNG on disk, returned below as the picker's result.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.launch();
        phone.tap("New contact");
        phone.tap("edit_contact_details_no_picture_img");
        phone.tap("Choose");
        phone.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        phone.type("edit_contact_details_first_name", "Gio");
        phone.tap("Add phone");
        phone.type("edit_contact_details_item_value", "599000001");
        phone.tap("Add phone");
        // "#2" is the second value field, the one created by the second "Add phone".
        phone.type("edit_contact_details_item_value#2", "599000002");
        phone.tap("edit_contact_details_item_type#2");
        phone.tap("Custom");
        phone.tap("Add e-mail");
        phone.type("edit_contact_details_item_value#3", "gio@example.com");
        phone.tap("Add website");
        phone.type("edit_contact_details_item_value#4", "gio.example.com");
        phone.tap("Done");
        // A phone row with the default label stores type 1 and no label. The custom one stores
        // type 0 with the label "Custom". The website row stores neither, and the photo row prints
        // no values.
        assertEquals("[name Gio, phone 599000001 1 null, phone 599000002 0 Custom, email gio@example.com 1 null, "
                + "website gio.example.com null null, photo]", stored());
        assertTrue(phone.top() instanceof MainActivity);
        // The new contact must be findable by name on the main screen.
        phone.find("Gio");
    }

    @Test
    public void newContactFromTheDialpadTakesItsNumber() {
        Users.signIn();
        phone.launch();
        phone.tap("main_tab_keypad");
        // The number typed on the dialpad is carried into the new contact, so only the name is
        // entered.
        phone.type("call_tab_number_text_view", "599000003");
        phone.tap("dialpad_tab_add_contact_layout");
        phone.type("edit_contact_details_first_name", "Lela");
        phone.tap("Done");
        assertEquals("[name Lela, phone 599000003 1 null]", stored());
    }

    @Test
    public void editSavesNameAndCustomLabelAndDeleteRemovesTheContact() {
        Users.signIn();
        long id = Contacts.add("Gio", "599000001", "599000002");
        // Its photo as the app stores one: a JPEG as wide as the screen.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(phone.app.getResources().getDisplayMetrics().widthPixels, 60, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, id);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, jpeg.toByteArray());
        phone.app.getContentResolver().insert(Data.CONTENT_URI, photo);
        phone.launch();
        phone.tap("Gio");
        phone.tap("Edit");
        phone.tap("Remove"); // the row above the one labelled
        // After the removal, the first type field belongs to the remaining number, which gets the
        // custom label "Office".
        phone.tap("edit_contact_details_item_type");
        phone.tap("Custom");
        phone.type("edit_contact_details_custom_label_edit_text", "Office");
        phone.tap("OK");
        phone.type("edit_contact_details_last_name", "Beridze");
        phone.tap("Done");
        assertEquals("Gio Beridze", ((TextView) phone.find("contact_details_display_name")).getText().toString());
        assertEquals("Office", ((TextView) phone.find("contact_details_item_label")).getText().toString());

        phone.tap("Edit");
        phone.tap("Delete contact");
        phone.tap("Yes");
        assertTrue(phone.top() instanceof MainActivity);
        // Deleting leaves no data rows at all, including the photo row inserted by hand.
        assertEquals("[]", stored());
    }

    @Test
    public void blockAndUnblockGoThroughTheServerAndBlockedChatIsDropped() throws Exception {
        Api.start();
        Users.signIn();
        // The block list is stored under the account's email plus "_block".
        String mail = Accounts.signIn().getEmail();
        Contacts.add("Gio", "2000009");
        phone.launch();
        phone.tap("Gio");
        phone.tap("Edit");
        phone.tap("Block user");
        phone.tap("Yes");
        phone.waitFor(1000);
        assertEquals("|2000009|", MyApplication.getInstance().getValue(mail + "_block", ""));
        // After blocking, the button reads "Unblock user".
        phone.find("Unblock user");
        // Notes the current notification count. A message from a blocked sender must not raise it,
        // and one after unblocking must raise it by exactly one.
        int posted = phone.notifications().size();
        chat("2000009", "blocked");
        assertEquals(posted, phone.notifications().size());

        phone.tap("Unblock user");
        phone.tap("Yes");
        phone.waitFor(1000);
        assertEquals("|", MyApplication.getInstance().getValue(mail + "_block", ""));
        chat("2000009", "open");
        assertEquals(posted + 1, phone.notifications().size());
    }

    /** A chat message from a MyPhone number to the signed-in user, through the broker. */
    private void chat(String from, String text) throws Exception {
        // Waits up to 5 s for the app's own broker connection, so the message is not published
        // before the app can receive it.
        for (int i = 0; i < 50 && !Connection.getInstance(phone.app).isConnected(); i++) phone.waitFor(100);
        String to = Credentials.getInstance().getSipPhoneNumber();
        // The client id ends in the current nanoTime so that repeated calls do not reuse an id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "test" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        // Publishes with QoS 1, not retained, to the signed-in number's topic. `to` is the
        // "me/sender/" number string of the conversation.
        client.publish(to, ("{\"Message\":{\"from\":\"" + from + "\",\"to\":\"" + to + "/" + from + "/\",\"text\":\"" + text + "\"}}").getBytes(), 1, false);
        client.disconnect();
        // Gives the app a second to process the message before notifications are counted.
        phone.waitFor(1000);
    }

    /** The stored data rows, in order: kind, value, type and label. */
    private String stored() {
        StringBuilder sb = new StringBuilder("[");
        try (Cursor c = phone.app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                null, null, Data._ID)) {
            while (c.moveToNext()) {
                // The kind is the last path segment of the MIME type without "_v2", for example
                // phone_v2 gives "phone".
                String kind = c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1).replace("_v2", "");
                // A name row prints only `DATA2`, the given-name column, and a photo row prints no
                // values. Other rows print `DATA1` to `DATA3`: value, type and label.
                sb.append(sb.length() > 1 ? ", " : "").append(kind.equals("name") ? "name " + c.getString(2)
                        : kind.equals("photo") ? "photo" : kind + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        return sb.append(']').toString();
    }
}
