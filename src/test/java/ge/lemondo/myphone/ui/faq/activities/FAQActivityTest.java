/*
 * Drives the FAQ screen of a signed-in phone to check two things: typing in the search box narrows
 * the question list, and tapping a result either opens an answer screen or sends a view intent out
 * of the app. Every test starts from the list that openFaq opens, with the API started before
 * sign-in.
 */
package ge.lemondo.myphone.ui.faq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Api;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    private Phone phone;
    private ListView list;

    /**
     * Runs before each test, so every test begins on the unfiltered list, which holds six
     * questions in the first test.
     */
    @Before
    public void openFaq() {
        Api.start();
        phone = Users.signedInPhone();
        phone.tap("main_faq");
        list = (ListView) phone.find("faq_list_view");
    }

    @Test
    public void searchOpensAnswerAndTariffOpensBrowser() {
        assertEquals(6, list.getCount());
        phone.type("faq_search_edit_text", "block");
        // The wait lets the typed text reach the list before its count is read.
        phone.waitFor(100);
        assertEquals(1, list.getCount());
        phone.tap("How do I block a contact?");
        assertTrue(phone.top() instanceof FAQDetailsActivity);
        assertTrue(((TextView) phone.find("faqdetail_answer")).getText().toString().startsWith("Open the contact"));

        phone.back();
        phone.type("faq_search_edit_text", "rates");
        phone.waitFor(100);
        phone.tap("What are the call rates?");
        // The tariff row is checked through the last intent the phone sent outside the app. Only
        // its action is compared, not its target.
        Intent browser = phone.outside.get(phone.outside.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void filterMatchesAnswerOrQuestionIgnoringCaseAndSpaces() {
        phone.type("faq_search_edit_text", "birth");
        assertEquals("How do I change my account details?", question(0));
        assertEquals(1, list.getCount());
        // Upper case and the leading and trailing spaces are ignored, so " MY ACCOUNT " still
        // finds the question containing "my account".
        phone.type("faq_search_edit_text", " MY ACCOUNT ");
        assertEquals("How do I change my account details?", question(0));
        assertEquals(1, list.getCount());
    }

    private String question(int row) {
        // Each row is a ContentValues whose "key" entry holds the question text.
        return ((ContentValues) list.getItemAtPosition(row)).getAsString("key");
    }
}
