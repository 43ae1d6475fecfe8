/*
 * Checks two paths from the main screen of a signed-in phone: opening the terms page for reading
 * only, and switching the app language. The language test follows the choice through the saved
 * "Lang" value, the tab labels, the contacts tab and the FAQ list. It then rebuilds the process
 * state in an English locale to show that the saved choice wins. Both tests get their phone from
 * signedIn.
 */
package ge.lemondo.myphone.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.TermsActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Api;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void termsFromMainScreenHaveNoAcceptButton() {
        Phone phone = signedIn();
        phone.tap("main_terms");
        // The page is loaded into the WebView with loadDataWithBaseURL, and the wait lets that
        // happen before the shadow's last load is read.
        phone.waitFor(1000);

        assertTrue(phone.top() instanceof TermsActivity);
        WebView web = phone.top().findViewById(R.id.terms_web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        // When opened from the main screen, the accept button is GONE rather than merely
        // invisible.
        assertEquals(View.GONE, phone.top().findViewById(R.id.terms_accept).getVisibility());
    }

    @Test
    public void languageSwitchRelabelsTabsAndFaqAndStaysAfterRestart() {
        Phone phone = signedIn();
        // A single tap moves from English to Georgian. The saved "Lang" becomes "ka", and the same
        // button then reads "English" so the user can switch back.
        phone.tap("main_language");

        assertEquals("ka", MyApplication.getInstance().getValue("Lang", "en"));
        assertEquals("კონტაქტები", text(phone, "main_tab_contacts"));
        assertEquals("English", text(phone, "main_language"));
        // The contacts tab relabels itself on the broadcast.
        phone.find("ყველა");
        phone.tap("main_faq");
        ListView faq = (ListView) phone.find("faq_list_view");
        assertEquals("როგორ დავრეკო?", ((ContentValues) faq.getItemAtPosition(0)).getAsString("key"));
        // This lookup goes by label text, so it requires the FAQ screen itself to show the new
        // language.
        phone.find("უკან");

        // A restart: a new process starts in the phone's language; the application applies the saved one.
        phone.back();
        // Setting both the JVM default locale and the resources' configuration to English
        // reproduces a fresh process on an English phone. Calling onCreate again then gives the
        // application its chance to re-apply the saved "ka".
        Locale.setDefault(Locale.ENGLISH);
        Configuration config = new Configuration();
        config.locale = Locale.ENGLISH;
        phone.app.getResources().updateConfiguration(config, null);
        phone.app.onCreate();
        phone.launch();
        // The tab shows Georgian again after relaunch, so the stored language outlasts the
        // restart.
        assertEquals("კონტაქტები", text(phone, "main_tab_contacts"));
    }

    /**
     * Starts the API before signing in, the same order FAQActivityTest uses in its setup.
     */
    private static Phone signedIn() {
        Api.start();
        return Users.signedInPhone();
    }

    private static String text(Phone phone, String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }
}
