/*
 * Checks the account settings screen for a user whom the @Before step registers and logs in on the
 * API, saves locally, and then opens settings for. The email, personal id and SIP number are made
 * unique from the last six digits of System.nanoTime, so repeated runs register distinct users.
 * One test checks the shown fields and that the port toggle moves the SIP account to port 80. The
 * other sets gender and birthday, sends them with Update, and confirms that both the saved "creds"
 * JSON and a new login return them.
 */
package ge.lemondo.myphone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.TextView;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Gender;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.JSONParser;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phonehost.Api;
import phonehost.ContactsProvider;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    private Phone phone;
    private Credentials user;

    /** A user registered on the server and signed in, on the account settings screen. */
    @Before
    public void openAccountSettings() throws Exception {
        Api.start();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        user = Users.signIn();
        // %06d zero-pads the remainder, so 1234 becomes "001234" and the value always has six
        // digits.
        String n = String.format("%06d", System.nanoTime() % 1000000);
        user.setEmail("acc" + n + "@example.com");
        user.setPassword("secret12");
        user.setPersonalId("01024" + n);
        user.setSipPhoneNumber("3" + n);
        user.setAddress("Rustaveli 1");
        user.setCity("Tbilisi");
        user.setCountry("Georgia");
        // Registration comes before login, and saveCurrentUser stores the result before the phone
        // launches.
        JSONParser.getInstance().register();
        JSONParser.getInstance().login();
        MyApplication.getInstance().saveCurrentUser();
        phone = new Phone();
        phone.launch();
        phone.tap("main_account_settings");
    }

    @Test
    public void showsUserAndPortToggleModifiesSipAccount() {
        assertTrue(phone.top() instanceof AccountSettingsActivity);
        assertEquals(user.getEmail(), text("account_settings_email"));
        assertEquals(user.getUserId(), text("account_settings_account_id"));
        // "Male" is shown even though setup set no gender.
        assertEquals("Male", text("gender_spinner_text"));

        phone.tap("tb_account_settings_port");
        // The toggle stores "sip_port" as 80 in place of the default 5060.
        assertEquals("80", MyApplication.getInstance().getValue("sip_port", "5060"));
        List<String> log = SipServer.log();
        // The last SIP log line must carry the user's SIP name at port 80, and that line doubles
        // as the failure message.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).contains(user.getSipUserName() + "@127.0.0.1:80;"));
    }

    @Test
    public void birthdayAndGenderAreSentAndSaved() throws Exception {
        phone.tap("account_settings_gender_spinner");
        phone.tap("Female");
        phone.tap("account_settings_birth_date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 4 is May, giving 1990-05-17.
        picker.updateDate(1990, 4, 17);
        phone.tap("OK");
        phone.tap("Update");
        phone.waitFor(1000);

        // After Update, the saved creds hold the birthday as yyyy-MM-dd and the gender in upper
        // case.
        JSONObject saved = new JSONObject(MyApplication.getInstance().getValue("creds", ""));
        assertEquals("1990-05-17", saved.getString("Birthday"));
        assertEquals("FEMALE", saved.getString("Gender"));
        // Both fields are reset locally before the login, so matching values afterwards must come
        // back from the server.
        user.setGender(Gender.MALE);
        user.setBirthday(null);
        JSONParser.getInstance().login();
        assertEquals(Gender.FEMALE, user.getGender());
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd").format(user.getBirthday()));
    }

    private String text(String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }
}
