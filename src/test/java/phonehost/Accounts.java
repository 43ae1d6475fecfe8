package phonehost;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts made on the API server as the app makes them, and the PIN the server's "SMS" carries. */
public class Accounts {

    /** Registers a new account (unseen e-mail and ID card) through JSONParser; returns its e-mail. */
    public static String register(String password) throws Exception {
        return register(password, "599000000");
    }

    /** The same with the given mobile number. */
    public static String register(String password, String mobile) throws Exception {
        long n = System.nanoTime() % 100000000000L;
        String mail = "user" + n + "@example.com";
        Credentials c = Credentials.getInstance();
        c.setEmail(mail);
        c.setPassword(password);
        c.setName("Nino");
        c.setSurname("Beridze");
        c.setPersonalId(String.format("%011d", n));
        c.setMobileNo(mobile);
        c.setAddress("");
        c.setCity("");
        c.setCountry("Georgia");
        c.setSipPhoneNumber(JSONParser.getInstance().getNewPhoneNumbers(mail)[0]);
        JSONParser.getInstance().register();
        c.clear();
        return mail;
    }

    /** Registers a new account (password "pass1") and signs it in through JSONParser, saved as the app saves it. */
    public static Credentials signIn() throws Exception {
        Credentials user = Credentials.getInstance();
        user.setEmail(register("pass1"));
        user.setPassword("pass1");
        user.setMobileNo("599000000");
        JSONParser.getInstance().login();
        MyApplication.getInstance().saveCurrentUser();
        return user;
    }

    /** Runs the step that asks for a PIN and returns the PIN the server printed for it. */
    public static String pin(Runnable step) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("PIN for \\S+: (\\d+)").matcher(printed.toString());
        String pin = null;
        while (m.find()) {
            pin = m.group(1);
        }
        return pin;
    }
}
