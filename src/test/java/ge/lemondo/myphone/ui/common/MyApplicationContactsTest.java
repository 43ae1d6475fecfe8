/*
 * Checks how `MyApplication` turns its pipe- and slash-delimited preference strings back into
 * lists and lookups. It covers favourite contacts, blocked numbers, the stored app flag on phones,
 * and the mapping of app numbers. Each test fills the application's state directly and reads it
 * back through the same singleton.
 */
package ge.lemondo.myphone.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.retrofit.responsemodels.ResGetBlockedPhoneList;
import ge.lemondo.myphone.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.ContactsProvider;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationContactsTest {

    /**
     * The application singleton that Robolectric creates for each test.
     */
    private final MyApplication app = MyApplication.getInstance();

    @Test
    public void favouriteAndBlockedStringsMatchWholeEntriesOnly() throws Exception {
        // Ids 4 and 40 are both present, so "|40|" must select only 40. A substring match would
        // also pick 4.
        for (long id : new long[]{4, 40}) {
            Contact contact = new Contact();
            contact.setId(id);
            contact.setFullName("Gio " + id);
            app.getAllContactList().add(contact);
        }
        app.setFavoriteContacts("|40|");
        app.refreshFavoriteContacts();
        // Favourites are refreshed through the main looper, so it is drained before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getFavoriteContactList().size());
        assertEquals(40, app.getFavoriteContactList().get(0).getId());

        Users.signIn();
        ResGetBlockedPhoneList list = new ResGetBlockedPhoneList();
        list.setPhonesList(Arrays.asList("599000001", "2000009"));
        // `populateResult` stores the server's blocked list under the signed-in user's email plus
        // "_block", joined and bracketed with pipes.
        list.populateResult();
        assertEquals("|599000001|2000009|", app.getValue("nino@example.com_block", ""));
        // A number with a country code and spaces still matches the stored 599000001. "200000", a
        // prefix of a blocked entry, does not match.
        assertTrue(Utils.isPhoneBlocked("+995 599 00 00 01"));
        assertFalse(Utils.isPhoneBlocked("200000"));
    }

    @Test
    public void myPhoneFlagAndNumberMappingAreReadBack() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Users.signIn();
        for (String number : new String[]{"599000001", "2000009"}) {
            Phone phone = new Phone();
            phone.setNumber(number);
            // Numbers starting with "2" are saved flagged, so the second phone read back is the
            // flagged one.
            phone.setMyphone(number.startsWith("2"));
            phone.save();
        }
        app.getPhonesListFromDb();
        assertFalse(app.getPhoneList().get(0).isMyphone());
        assertTrue(app.getPhoneList().get(1).isMyphone());

        // In the slash-bracketed string, a number found there maps to itself, and an absent one
        // gives "".
        app.setMyphonePhonesString("/2000009/599000000/");
        assertEquals("599000000", app.getMyphoneNumberByNumber("599000000"));
        assertEquals("2000009", app.getMyphoneNumberByNumber("2000009"));
        assertEquals("", app.getMyphoneNumberByNumber("599000001"));
    }
}
