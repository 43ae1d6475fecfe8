/*
 * Checks the contact details screen against contacts in the fake contacts provider. It covers the
 * rows shown, the mail, chat and call actions, favourites, and the edit intent. Setup registers an
 * account whose mobile maps to an app number and signs in, so that number can appear as an extra
 * row. `rows` reads a section's rows as "label value" strings for comparison.
 */
package ge.lemondo.myphone.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.JSONParser;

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
public class ContactDetailsActivityTest {

    private final Phone phone = new Phone();
    private String myPhoneNumber;

    @Before
    public void signedIn() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Api.start();
        Accounts.register("pass1"); // a MyPhone user with the mobile 599000000
        // Asks the API which app number belongs to the registered mobile. The expected rows are
        // built with that number.
        myPhoneNumber = JSONParser.getInstance().checkContact("599000000");
        Users.signIn();
    }

    @Test
    public void detailsShowNumbersWithMyPhoneRowMailAndWebsiteAndReachThem() {
        long id = Contacts.add("Gio", "599000000", "577123456");
        Contacts.add(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "gio@example.com", Email.TYPE, "2");
        Contacts.add(id, Website.CONTENT_ITEM_TYPE, Website.URL, "gio.example.com");
        phone.launch();
        phone.tap("Gio");
        // The row with the app number follows the mobile that maps to it, and the labels shown are
        // those the screen assigns.
        assertEquals("[Home 599000000, MyPhone " + myPhoneNumber + ", Mobile 577123456]", rows("contact_details_phone_items_layout"));
        assertEquals("[Work gio@example.com]", rows("contact_details_mail_items_layout"));
        // "#5" is the fifth value field on the screen. Three phone rows and one mail row come
        // before the website row.
        assertEquals("gio.example.com", ((TextView) phone.find("contact_details_item_value#5")).getText().toString());

        phone.tap("gio@example.com");
        // Tapping the address sends out a chooser, so the mail intent is read from its
        // `EXTRA_INTENT`.
        Intent mail = phone.outside.get(0).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("gio@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // "#2" picks the second row's button, the one on the app-number row.
        phone.tap("Message#2");
        assertTrue(phone.top() instanceof ChatActivity);
        phone.back();
        phone.tap("Call#2");
        phone.waitFor(500);
        assertTrue(phone.top() instanceof ActiveCallActivity);
    }

    @Test
    public void favouriteMarkedShowsOnItsTabAndUnmarkedLeavesIt() {
        long id = Contacts.add("Gio", "599000001");
        phone.launch();
        phone.tap("Gio");
        phone.tap("contact_details_favorite_image");
        // Marking stores the id bracketed with pipes under "favorite_contacts".
        assertEquals("|" + id + "|", MyApplication.getInstance().getValue("favorite_contacts", ""));
        phone.tap("Back");
        phone.tap("Favourites");
        phone.waitFor(100);
        // After marking, the Favourites list holds two rows. After unmarking it falls to one and
        // the stored string to "|".
        assertEquals(2, ((ListView) phone.find("conatcts_listview")).getCount());
        phone.tap("Gio");
        phone.tap("contact_details_favorite_image");
        assertEquals("|", MyApplication.getInstance().getFavoriteContacts());
        phone.tap("Back");
        phone.waitFor(100);
        assertEquals(1, ((ListView) phone.find("conatcts_listview")).getCount());
    }

    @Test
    public void editInContactsAppCarriesTheContactsLookupUri() {
        long id = Contacts.add("Gio", "599000001");
        phone.launch();
        phone.tap("Gio");
        phone.tap("contact_details_edit_img_button");
        phone.tap("contact_details_popup_edit");
        Intent edit = phone.outside.get(0).intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent's data is the lookup URI built from the id and the lookup key the fake
        // provider gives, "0r" plus the id.
        assertEquals(ContactsContract.Contacts.getLookupUri(id, "0r" + id), edit.getData());
    }

    @Test
    public void favouritesSavedBeforeARestartFillTheirTab() {
        long id = Contacts.add("Gio", "599000001");
        Contacts.add("Lela", "599000002");
        MyApplication.getInstance().savePreference("favorite_contacts", "|" + id + "|");
        phone.launch();
        phone.tap("Favourites");
        phone.waitFor(100);
        ListView list = (ListView) phone.find("conatcts_listview");
        assertEquals(2, list.getCount());
        // The favourite sits at position 1, after the list's first row.
        assertEquals(id, list.getItemIdAtPosition(1));
    }

    @Test
    public void numbersAfterAMyPhoneNumberAreShownOnce() {
        Contacts.add("Gio", myPhoneNumber, "599000000", "577123456");
        phone.launch();
        // Waits up to 5 s for the app-number list to contain the number before opening the
        // details.
        for (int i = 0; i < 50 && !MyApplication.getInstance().getMyphonePhonesString().contains(myPhoneNumber + "/"); i++) phone.waitFor(100);
        phone.tap("Gio");
        // The mobile that maps to the first number gets no extra app-number row, so the three
        // numbers appear once each, in order.
        assertEquals("[Home " + myPhoneNumber + ", Mobile 599000000, Work 577123456]", rows("contact_details_phone_items_layout"));
    }

    /** Label and value of each row of a details section. */
    private String rows(String layout) {
        ViewGroup items = (ViewGroup) phone.find(layout);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.getChildCount(); i++) {
            sb.append(i > 0 ? ", " : "")
                    .append(((TextView) items.getChildAt(i).findViewById(ge.lemondo.myphone.R.id.contact_details_item_label)).getText())
                    .append(' ')
                    .append(((TextView) items.getChildAt(i).findViewById(ge.lemondo.myphone.R.id.contact_details_item_value)).getText());
        }
        return sb.append(']').toString();
    }
}
