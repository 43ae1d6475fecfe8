package phonehost;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.ui.common.MyApplication;

import org.robolectric.Robolectric;

/** A signed-in user, saved as MyApplication saves one after sign-in, and its app (for the tests). */
public class Users {

    public static Credentials signIn() {
        Credentials credentials = Credentials.getInstance();
        credentials.setStatus("1");
        credentials.setUserId("1");
        credentials.setName("Nino");
        credentials.setSurname("Beridze");
        credentials.setEmail("nino@example.com");
        credentials.setMobileNo("555123456");
        credentials.setSipUserName("2000001");
        credentials.setSipPassword("secret");
        credentials.setSipPhoneNumber("2000001");
        credentials.setServer("127.0.0.1");
        credentials.setBalance(5, 0, 0);
        MyApplication.getInstance().saveCurrentUser();
        MyApplication.getInstance().savePreference("is_signed", true);
        return credentials;
    }

    /** The app of a signed-in user, launched on a phone with its contacts provider. */
    public static Phone signedInPhone() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        signIn();
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }
}
