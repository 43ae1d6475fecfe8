/*
 * Walks the sign-in flow through the UI against the fake API: skip the slider, request a PIN, try
 * a wrong PIN and then the real one, then a wrong password and the right one. Each server error
 * must show as a toast. Success must land on the main screen with "is_signed" set, and relaunching
 * must open the main screen directly.
 */
package ge.lemondo.myphone.ui.authorization.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ge.lemondo.myphone.ui.common.MyApplication;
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
public class GetPinCodeActivityTest {

    @Test
    public void signInShowsServerErrorsThenMainScreenAlsoAfterRestart() throws Exception {
        Api.start();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        String mail = Accounts.register("pass1");
        Phone phone = new Phone();
        phone.launch();
        // 2100 ms lets the splash screen pass before "Skip" is tapped on the slider.
        phone.waitFor(2100);
        phone.tap("Skip");
        phone.type("get_pin_code_mobile", "599111222");
        // Accounts.pin runs the taps and returns the PIN the fake server sent during them.
        String pin = Accounts.pin(() -> {
            phone.tap("Send PIN code");
            phone.waitFor(2000);
        });
        phone.type("get_pin_code_pin", "00000");
        phone.tap("Check PIN code");
        phone.waitFor(1000);
        assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast());
        phone.type("get_pin_code_pin", pin);
        phone.tap("Check PIN code");
        phone.waitFor(1000);
        phone.type("get_pin_code_email", mail);
        phone.type("get_pin_code_password", "wrong");
        phone.tap("Sign in");
        phone.waitFor(1000);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        phone.type("get_pin_code_password", "pass1");
        phone.tap("Sign in");
        phone.waitFor(1000);
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(MyApplication.getInstance().getValue("is_signed", false));

        assertTrue(phone.launch() instanceof MainActivity);
    }
}
