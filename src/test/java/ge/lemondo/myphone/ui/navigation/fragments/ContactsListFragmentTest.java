/*
 * Exercises the contacts list against a ContactsProvider that the @Before step registers under
 * "com.android.contacts", so that Contacts.add writes rows the app reads back. Each test adds
 * contacts, signs in and launches the phone. It then reads the list through names and
 * sectionHeaders, and the All tab's letter index through positions. The sync test also registers
 * accounts on the API and polls MyApplication until the background sync has filled its mobile and
 * contact maps, because those arrive after launch.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;
import java.util.List;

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
public class ContactsListFragmentTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Before
    public void contactsProvider() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Test
    public void listShowsOwnNumberLetterSectionsAndSideBar() {
        for (String name : new String[]{"Bob", "anna", "Eka", "ნინო", "Bill Van Dyke", "Zura"}) Contacts.add(name, "599000111");
        Users.signIn();
        phone.launch();
        // The first row shows the user's own formatted number. It is a header view, so names and
        // sectionHeaders start after it.
        assertEquals("+995 32 2000001", ((TextView) phone.find("contact_list_item_fullname")).getText().toString());
        // Sorting ignores case, so "anna" comes before "Bill Van Dyke", and the non-Latin name
        // comes after every Latin one.
        assertEquals("[anna, Bill Van Dyke, Bob, Eka, Zura, ნინო]", names().toString());
        // A header appears only on the first row of each letter, so the two B names give one "B".
        // The non-Latin name falls under "#".
        assertEquals("[A, B, E, Z, #]", sectionHeaders().toString());
        // Positions among the contacts; a letter without contacts takes the one before it.
        assertEquals("{A=0, B=1, C=1, D=1, E=3, F=3, Y=3, Z=4, #=5}", positions("ABCDEFYZ#"));

        View sideBar = ((ViewGroup) phone.find("contacts_alphabet_side_bar_layout")).getChildAt(0);
        // The bar is treated as 27 equal bands, one per letter and one for "#". Going 4.5 bands
        // down touches the middle of the fifth band.
        float y = sideBar.getHeight() / 27f * 4.5f; // the fifth letter, E
        long t = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // The chosen letter appears in the overlay text as soon as the touch arrives, before any
        // wait.
        assertEquals("E", ((TextView) phone.find("contacts_visibled_word")).getText().toString());
        phone.waitFor(100);
        ListView list = (ListView) phone.find("conatcts_listview");
        // After the scroll, the first visible contact is Eka, at position 3 in the map above. The
        // stored name keeps a trailing space, so it is compared untrimmed here, while names()
        // trims.
        assertEquals("Eka ", ((Contact) list.getItemAtPosition(list.getFirstVisiblePosition())).getFullName());
    }

    @Test
    public void onlyNonLatinNamesAreListedToo() {
        // With a single, non-Latin contact there is no Latin section at all, and the name must
        // still be listed.
        Contacts.add("ნინო", "599000111");
        Users.signIn();
        phone.launch();
        assertEquals("[ნინო]", names().toString());
    }

    @Test
    public void searchFiltersByNameOrNumberOnEachTab() {
        Contacts.add("Anna", "599 000 001");
        long bob = Contacts.add("Bob", "599000002");
        Users.signIn();
        // Favourites are stored as ids wrapped in "|", so a single favourite is "|id|".
        MyApplication.getInstance().setFavoriteContacts("|" + bob + "|");
        phone.launch();
        // The name search ignores case, so "ANN" finds Anna.
        phone.type("contacts_search_edit_text", "ANN");
        phone.waitFor(200);
        assertEquals("[Anna]", names().toString());
        // "0000" matches both contacts by number. Anna's "599 000 001" only contains it once the
        // spaces are gone (599000001).
        phone.type("contacts_search_edit_text", "0000");
        phone.waitFor(200);
        assertEquals("[Anna, Bob]", names().toString());
        phone.tap("Favourites");
        assertEquals("[Bob]", names().toString());
        phone.type("contacts_search_edit_text", "ann");
        phone.waitFor(200);
        // On Favourites, "ann" leaves nothing, because Anna is not a favourite.
        assertEquals("[]", names().toString());
        phone.type("contacts_search_edit_text", ""); // cleared on this tab
        // An empty query restores the tab's whole list, and the check runs with no wait.
        assertEquals("[Bob]", names().toString());
    }

    @Test
    public void myPhoneSyncListsRegisteredUsersWithTheirIndicator() throws Exception {
        Api.start();
        Accounts.register("pass1"); // a MyPhone user with the mobile 599000000
        Accounts.register("pass1", "599000004");
        // Gio's number carries "+995" and spaces, yet it has to be recognised as the account on
        // 599000000.
        Contacts.add("Gio", "+995 599 000 000");
        Contacts.add("Gia", "599000004");
        Contacts.add("Lela", "555111222");
        Users.signIn();
        phone.launch();
        // Polls up to 50 times at 100 ms, five seconds at most, until the sync has mapped
        // 599000000.
        for (int i = 0; i < 50 && !MyApplication.getInstance().getMyphoneMobileList().containsKey("599000000"); i++) phone.waitFor(100);
        // The mapped value must be "2" followed by six digits, the same form as the account
        // numbers these tests use, such as 2000001.
        assertTrue(MyApplication.getInstance().getMyphoneMobileList().get("599000000").matches("2\\d{6}"));
        // Waits in the same way until both registered contacts are in the MyPhone list. Lela is
        // not registered, so the list stops at two.
        for (int i = 0; i < 50 && MyApplication.getInstance().getMyphoneContactList().size() < 2; i++) phone.waitFor(100);
        phone.tap("MyPhone");
        // The MyPhone tab has its own section map, in which G starts at 0.
        assertEquals("[Gia, Gio]", names().toString());
        assertEquals(0, (int) MyApplication.getInstance().getMyphoneSectionToPosition().get("G"));
        assertEquals(View.VISIBLE, phone.find("contact_list_item_myphone_indicator").getVisibility());
        phone.type("contacts_search_edit_text", "lel"); // Lela is in All only
        phone.waitFor(200);
        assertEquals("[]", names().toString());
    }

    private String positions(String letters) {
        StringBuilder sb = new StringBuilder("{");
        for (char c : letters.toCharArray()) {
            // Reads the All tab's map. A letter missing from it would print as "null", because
            // StringBuilder appends a null Integer that way.
            sb.append(sb.length() > 1 ? ", " : "").append(c).append('=').append(MyApplication.getInstance().getAllSectionToPosition().get("" + c));
        }
        return sb.append('}').toString();
    }

    private List<String> names() {
        ListView list = (ListView) phone.find("conatcts_listview");
        List<String> names = new ArrayList<>();
        // Trims each name because stored full names can end in a space, as "Eka " shows.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((Contact) list.getItemAtPosition(i)).getFullName().trim());
        }
        return names;
    }

    private List<String> sectionHeaders() {
        ListView list = (ListView) phone.find("conatcts_listview");
        List<String> headers = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            // Asks the adapter to rebuild each row. A letter counts only when the parent of the
            // section text is VISIBLE.
            TextView section = list.getAdapter().getView(i, null, list).findViewById(ge.lemondo.myphone.R.id.contact_list_item_section_text);
            if (((View) section.getParent()).getVisibility() == View.VISIBLE) headers.add(section.getText().toString());
        }
        return headers;
    }
}
