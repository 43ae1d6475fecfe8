/*
 * Checks the keypad tab. Digit keys fill the number and look up a matching contact name, a long
 * press on "0 +" appends "+", the delete key removes one character on tap and everything on long
 * press, and the add-contact key opens the editor with the number. A second test starts
 * MainActivity with a tel: URI and checks that the number field shows it decoded. Both tests
 * register the contacts provider before signing in.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import ge.lemondo.myphone.ui.contacts.EditContactDetailsActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Contacts;
import phonehost.ContactsProvider;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class DialpadFragmentTest {

    @Test
    public void keysDeleteClearNameAndAddContact() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Contacts.add("Ann", "599123456");
        Users.signIn();
        Phone phone = new Phone();
        phone.launch();
        phone.tap("main_tab_keypad");
        TextView number = (TextView) phone.find("call_tab_number_text_view");
        TextView name = (TextView) phone.find("dialpad_contact_textview");
        // Each key is tapped by its label, one per digit.
        for (char c : "599123456".toCharArray()) phone.tap(String.valueOf(c));
        // The name is read only after a wait, so that the contact lookup for the typed number has
        // finished.
        phone.waitFor(300);
        assertEquals("Ann", name.getText().toString());
        // The long press turns the number into "599123456+". That matches no contact, so the name
        // field is emptied.
        phone.longTap("0 +");
        phone.waitFor(300);
        assertEquals("599123456+", number.getText().toString());
        assertEquals("", name.getText().toString());
        // A single tap removes only the trailing "+".
        phone.tap("dialpad_tab_delete_layout");
        assertEquals("599123456", number.getText().toString());
        phone.tap("dialpad_tab_add_contact_layout");
        assertTrue(phone.top() instanceof EditContactDetailsActivity);
        // The editor receives the typed number in the "PhoneNo" extra.
        assertEquals("599123456", phone.top().getIntent().getStringExtra("PhoneNo"));
        phone.back();
        // Tested after returning from the editor; the long press empties the whole number.
        phone.longTap("dialpad_tab_delete_layout");
        assertEquals("", number.getText().toString());
    }

    @Test
    public void telLinkFillsTheNumberDecoded() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Users.signIn();
        Phone phone = new Phone();
        // "%2B" is the percent-encoded "+", so the field must read "+995599123456".
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        phone.app.startActivity(new Intent(phone.app, MainActivity.class).setData(Uri.parse("tel:%2B995599123456"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        assertEquals("+995599123456", ((TextView) phone.find("call_tab_number_text_view")).getText().toString());
    }
}
