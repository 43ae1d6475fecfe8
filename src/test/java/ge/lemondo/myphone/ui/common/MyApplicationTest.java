/*
 * Checks that `saveCurrentUser` followed by `getCurrentUser` restores the signed-in `Credentials`.
 * The user is saved, the singleton's fields are cleared or overwritten, and then the saved values
 * must come back from storage. The id, email, SIP number and balance expected here are those the
 * `Users.signIn` credentials carry.
 */
package ge.lemondo.myphone.ui.common;

import static org.junit.Assert.assertEquals;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Gender;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void savedUserIsRestored() throws Exception {
        Credentials saved = Users.signIn();
        saved.setGender(Gender.FEMALE);
        saved.setBirthday(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-17"));
        saved.setCity("Tbilisi");
        MyApplication.getInstance().saveCurrentUser();
        // Every field checked later is cleared or changed here, so each assertion can only pass if
        // the value was restored from storage.
        saved.clear();
        saved.setEmail("");
        saved.setCity("");
        saved.setGender(Gender.MALE);
        saved.setBirthday(null);

        MyApplication.getInstance().getCurrentUser();
        Credentials restored = Credentials.getInstance();
        assertEquals("1", restored.getUserId());
        assertEquals("nino@example.com", restored.getEmail());
        assertEquals("2000001", restored.getSipPhoneNumber());
        assertEquals("Tbilisi", restored.getCity());
        assertEquals(Gender.FEMALE, restored.getGender());
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd").format(restored.getBirthday()));
        assertEquals(5.0, restored.getAllBalance()[0], 0);
    }
}
