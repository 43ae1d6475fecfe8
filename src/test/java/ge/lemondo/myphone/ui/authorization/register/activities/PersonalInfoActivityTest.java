/*
 * Tests the personal-info registration screen. One test runs the whole flow from PIN to a chosen
 * SIP number. The others open the screen directly to check field validation and the server's
 * taken-mail error. Field errors are read from each TextView's error, while the terms check shows
 * as a toast.
 */
package ge.lemondo.myphone.ui.authorization.register.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.ui.navigation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phonehost.Accounts;
import phonehost.Api;
import phonehost.ContactsProvider;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    /**
     * Returns the field's error text, or null when the field shows none.
     */
    private String error(Phone phone, String field) {
        CharSequence error = ((TextView) phone.find(field)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Names and password are fixed; a rePassword other than "pass1" produces the mismatch error.
     */
    private void fill(Phone phone, String idCard, String mail, String rePassword) {
        phone.type("personal_info_id_card", idCard);
        phone.type("personal_info_first_name", "Nino");
        phone.type("personal_info_last_name", "Beridze");
        phone.type("personal_info_email", mail);
        phone.type("personal_info_password", "pass1");
        phone.type("personal_info_re_password", rePassword);
    }

    private Phone personalInfo() {
        Phone phone = new Phone();
        // The application context is not an activity, so the start needs FLAG_ACTIVITY_NEW_TASK.
        phone.app.startActivity(new Intent(phone.app, PersonalInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        return phone;
    }

    @Test
    public void registerPicksCountryAcceptsTermsChoosesNumberThenMainScreen() {
        Api.start();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Keeping n below 10^11 lets "%011d" zero-pad it to an 11-digit ID, such as 1234 giving
        // 00000001234, and makes the ID and e-mail differ between runs.
        long n = System.nanoTime() % 100000000000L;
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(2100);
        phone.tap("Skip");
        phone.type("get_pin_code_mobile", "599111333");
        String pin = Accounts.pin(() -> {
            phone.tap("Send PIN code");
            phone.waitFor(2000);
        });
        phone.type("get_pin_code_pin", pin);
        phone.tap("Check PIN code");
        phone.waitFor(1000);
        phone.tap("New account");
        fill(phone, String.format("%011d", n), "new" + n + "@example.com", "pass1");
        phone.tap("personal_info_country_text");
        phone.tap("Albania");
        phone.tap("Read the terms");
        phone.waitFor(1000);
        phone.tap("terms_accept");
        assertTrue(((CheckBox) phone.find("personal_info_terms_agreed_check_box")).isChecked());
        phone.tap("Next");
        phone.waitFor(1000);
        // Takes the number shown in the choose-number item and taps it by that text.
        String number = ((TextView) phone.find("choose_number_item_text")).getText().toString();
        phone.tap(number);
        phone.tap("Finish registration");
        phone.waitFor(1000);
        phone.tap("OK");
        phone.waitFor(1000);
        assertTrue(phone.top() instanceof MainActivity);
        // The chosen number becomes the SIP number, and the picked country is stored.
        assertEquals(number, Credentials.getInstance().getSipPhoneNumber());
        assertEquals("Albania", Credentials.getInstance().getCountry());
    }

    @Test
    public void checksShowOnTheirFields() {
        Phone phone = personalInfo();
        // Tapping Next on an empty form flags the required name, the e-mail format and the
        // 11-digit ID.
        phone.tap("Next");
        assertEquals("Required field", error(phone, "personal_info_first_name"));
        assertEquals("Wrong e-mail format", error(phone, "personal_info_email"));
        assertEquals("The ID number has 11 digits", error(phone, "personal_info_id_card"));
        // A 10-digit ID, a mail without "@" and a repeat password of "pass2" each fail.
        fill(phone, "0123456789", "nino-at-example", "pass2");
        phone.tap("Next");
        assertEquals("The ID number has 11 digits", error(phone, "personal_info_id_card"));
        assertEquals("Wrong e-mail format", error(phone, "personal_info_email"));
        assertEquals("Passwords does not match", error(phone, "personal_info_re_password"));
        // With all fields valid, only the unchecked terms box stops the step, via a toast.
        fill(phone, "01234567890", "nino@example.com", "pass1");
        phone.tap("Next");
        assertNull(error(phone, "personal_info_id_card"));
        assertEquals("Please accept the terms", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenEmailShowsOnMailField() throws Exception {
        Api.start();
        String mail = Accounts.register("pass1");
        Phone phone = personalInfo();
        fill(phone, "01234567890", mail, "pass1");
        // The terms box is ticked directly so the request reaches the server, which rejects the
        // mail registered earlier.
        phone.tap("personal_info_terms_agreed_check_box");
        phone.tap("Next");
        phone.waitFor(1000);
        assertEquals("This e-mail is already registered", error(phone, "personal_info_email"));
    }
}
