/*
 * Checks where the app starts. A fresh install shows the splash screen, then the slider, whose
 * next button reads the start text after three pages and opens the PIN screen on the fourth tap,
 * clearing "is_first_opened". A second launch skips the slider. A signed-in user lands on the main
 * screen with its four tab fragments and a running SipService.
 */
package ge.lemondo.myphone.ui.authorization.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.ui.navigation.fragments.ContactsListFragment;
import ge.lemondo.myphone.ui.navigation.fragments.DialpadFragment;
import ge.lemondo.myphone.ui.navigation.fragments.MessagesListFragment;
import ge.lemondo.myphone.ui.navigation.fragments.RecentCallsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void freshInstallShowsSliderOnceThenPinScreen() {
        Phone phone = new Phone();
        assertTrue(phone.launch() instanceof SplashScreenActivity);
        // 2100 ms lets the splash screen move on to the next activity.
        phone.waitFor(2100);
        assertTrue(phone.top() instanceof SliderActivity);
        for (int page = 0; page < 3; page++) {
            phone.tap("slider_next_text");
        }
        assertEquals(phone.app.getString(R.string.start_communication),
                ((TextView) phone.find("slider_next_text")).getText().toString());
        phone.tap("slider_next_text");
        assertTrue(phone.top() instanceof GetPinCodeActivity);
        // The flag defaults to true when absent, so false here proves it was written.
        assertFalse(MyApplication.getInstance().getValue("is_first_opened", true));

        phone.launch();
        phone.waitFor(2100);
        assertTrue(phone.top() instanceof GetPinCodeActivity);
    }

    @Test
    public void signedInUserGetsMainScreenAndSip() {
        Phone phone = Users.signedInPhone();
        MainActivity main = (MainActivity) phone.top();
        int tabs = 0;
        // Only the four tab fragments are counted; of them, only the contacts list may be visible,
        // and the rest must be hidden.
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ContactsListFragment || fragment instanceof DialpadFragment
                    || fragment instanceof RecentCallsFragment || fragment instanceof MessagesListFragment) {
                tabs++;
                assertEquals(fragment instanceof ContactsListFragment, fragment.isVisible());
            }
        }
        assertEquals(4, tabs);
        assertNotNull(phone.service(SipService.class));
    }
}
