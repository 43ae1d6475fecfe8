/*
 * Holds the signed-in account's profile, SIP settings and balances in one lazily created shared
 * instance returned by getInstance. fillCredentials copies a login response into it. The setters
 * for the SIP number, user id and status also write to app preferences, and their getters read the
 * preference back when the in-memory value is empty. The selected currency is kept only in
 * preferences and decides which balance getBalance formats.
 */
package ge.lemondo.myphone.models;

import android.text.TextUtils;

import ge.lemondo.myphone.retrofit.responsemodels.ResLogin;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.Date;

public class Credentials {

    private String name = "No Name", surname, password, server = "", personalId, sipUserName = "", sipPassword = "",
            status, country, localPhoneNumber, city, mobileNo, email, sipPhoneNumber = "", userId, address;
    private double balanceGEL = 0.0, balanceUSD = 0.0, balanceEUR = 0.0;
    private static Credentials instance;
    private Gender gender;
    private Date birthday;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Credentials getInstance() {
        if (instance == null) {
            instance = new Credentials();
        }
        return instance;
    }

    /**
     * Uses the setters so their side effects apply: the SIP number and user id go to preferences,
     * and setCountry derives the local dialing code. A missing gender becomes MALE.
     */
    public void fillCredentials(ResLogin resLogin) {
        setUserId(resLogin.getUserId());
        setName(resLogin.getFirstName());
        setSurname(resLogin.getLastName());
        setPersonalId(resLogin.getPersonalId());
        setSipPhoneNumber(resLogin.getSipPhoneNumber());
        setAddress(resLogin.getAddress());
        setCity(resLogin.getCity());
        setCountry(resLogin.getCountry());
        setGender(resLogin.getGender() != null ? resLogin.getGender() : Gender.MALE);
        setBirthday(resLogin.getBirthday());
    }

    /**
     * Only the fields named here are reset, and fields such as email and status keep their values.
     * Because sipPhoneNumber and userId become empty, their getters will reload them from
     * preferences on the next call.
     */
    public void clear() {
        server = personalId = name = surname = password = address = sipUserName = sipPhoneNumber = userId = "";
        balanceEUR = balanceGEL = balanceUSD = 0;
    }

    public String getLocalPhoneNumber() {
        return localPhoneNumber;
    }

    public void setLocalPhoneNumber(String localPhoneNumber) {
        this.localPhoneNumber = localPhoneNumber;
    }

    public Date getBirthday() {
        // An unset birthday is replaced by the current date and kept, so later calls return that
        // same date.
        if (birthday == null) {
            birthday = new Date();
        }
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Gender getGender() {
        if (gender == null) {
            gender = Gender.MALE;
        }
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Chooses the balance by the stored currency index: 0 is GEL, 1 is USD and 2 is EUR, and any
     * other index formats 0.0. For example, index 2 with balanceEUR 5.5 gives "5.50", using the
     * default locale's decimal separator.
     */
    public String getBalance() {
        double balance = 0.0;
        switch (getCurrency()) {
            case 0:
                balance = balanceGEL;
                break;
            case 1:
                balance = balanceUSD;
                break;
            case 2:
                balance = balanceEUR;
                break;

        }
        return String.format("%.2f", balance);
    }

    public void setBalance(double balanceGEL, double balanceUSD, double balanceEUR) {
        this.balanceGEL = balanceGEL;
        this.balanceUSD = balanceUSD;
        this.balanceEUR = balanceEUR;
    }

    /**
     * The order matches setBalance: GEL, USD, EUR.
     */
    public double[] getAllBalance() {
        return new double[]{balanceGEL, balanceUSD, balanceEUR};
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    /**
     * An empty field falls back to the value saved under sip_phone_name, which defaults to an
     * empty string.
     */
    public String getSipPhoneNumber() {
        if (TextUtils.isEmpty(sipPhoneNumber)) {
            sipPhoneNumber = MyApplication.getInstance().getValue("sip_phone_name", "");
        }
        return sipPhoneNumber;
    }

    public void setSipPhoneNumber(String sipPhoneNumber) {
        MyApplication.getInstance().savePreference("sip_phone_name", sipPhoneNumber);
        this.sipPhoneNumber = sipPhoneNumber;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Besides storing the name, this resets localPhoneNumber to "+995" and then replaces it with
     * the phone code of the first country in the application's list whose name matches ignoring
     * case. A name with no match keeps "+995".
     */
    public void setCountry(String country) {
        this.country = country;
        // Add international code to phone
        localPhoneNumber = "+995";
        for (int i = 0; i < MyApplication.getInstance().getCountries().size(); i++) {
            if (MyApplication.getInstance().getCountries().get(i).getName().toLowerCase().equals(country.toLowerCase())) {
                localPhoneNumber = MyApplication.getInstance().getCountries().get(i).getPhoneCode();
                break;
            }
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        // Never returns null, so Conversation's userName initializer gets an empty string when no
        // email is set.
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId)) {
            userId = MyApplication.getInstance().getValue("user_id", "");
        }
        return userId;
    }

    public void setUserId(String userId) {
        MyApplication.getInstance().savePreference("user_id", userId);
        this.userId = userId;
    }

    public String getStatus() {
        if (TextUtils.isEmpty(status)) {
            status = MyApplication.getInstance().getValue("user_status", "");
        }
        return status;
    }

    public void setStatus(String status) {
        MyApplication.getInstance().savePreference("user_status", status);
        this.status = status;
    }

    /**
     * The currency is stored only in preferences, not in a field, so getCurrency reads the
     * preference on every call and defaults to 0.
     */
    public void setCurrency(int currencyPos) {
        MyApplication.getInstance().savePreference("currency_type", currencyPos);
    }

    public int getCurrency() {
        return MyApplication.getInstance().getValue("currency_type", 0);
    }
}
