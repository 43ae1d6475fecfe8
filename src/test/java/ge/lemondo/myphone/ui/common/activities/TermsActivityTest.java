/*
 * Checks that the terms page follows the saved language. The test loads it once with the default,
 * then saves "ka" as the `Lang` preference and reruns the application's `onCreate` to load it
 * again.
 */
package ge.lemondo.myphone.ui.common.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import ge.lemondo.myphone.ui.common.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Api;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * Opens the terms screen, waits 1.5 s for the text to load, and returns the HTML last passed
     * to the `WebView` through `loadDataWithBaseURL`.
     */
    private String terms(Phone phone) {
        phone.app.startActivity(new Intent(phone.app, TermsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.waitFor(1500);
        return shadowOf((WebView) phone.find("terms_web_view")).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void termsComeInTheSavedLanguage() {
        Api.start();
        Phone phone = new Phone();
        assertTrue(terms(phone).contains("Terms of use"));
        MyApplication.getInstance().savePreference("Lang", "ka");
        // The language is applied in `onCreate`, so it is called again after the preference is
        // saved.
        MyApplication.getInstance().onCreate(); // a restart applies the saved language
        // The expected text is given as Unicode escapes so the source stays ASCII.
        assertTrue(terms(phone).contains("\u10d2\u10d0\u10db\u10dd\u10e7\u10d4\u10dc\u10d4\u10d1\u10d8\u10e1"));
    }
}
