/*
 * Gson fills each field from the reply key named in its SerializedName, and the getters return the
 * fields unchanged; keys missing from the reply leave their fields null. The error fields come
 * from ResponseBaseModel. GetPinCodeActivity hands a successful reply to
 * Credentials.fillCredentials and then sets the mobile number, e-mail and password itself.
 */
package ge.lemondo.myphone.retrofit.responsemodels;

import com.google.gson.annotations.SerializedName;

import ge.lemondo.myphone.models.Gender;

import java.util.Date;

/**
 * Login reply. Gender is read by constant name and Birthday as "yyyy-MM-dd" (ServiceFactory's
 * adapters).
 */
public class ResLogin extends ResponseBaseModel {

    @SerializedName("UserId")
    private String userId;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("PersonalId")
    private String personalId;

    @SerializedName("SipPhoneNumber")
    private String sipPhoneNumber;

    @SerializedName("Address")
    private String address;

    @SerializedName("City")
    private String city;

    @SerializedName("Country")
    private String country;

    /**
     * Matches the constant names MALE and FEMALE exactly; see Gender.
     */
    @SerializedName("Gender")
    private Gender gender;

    @SerializedName("Birthday")
    private Date birthday;

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPersonalId() {
        return personalId;
    }

    public String getSipPhoneNumber() {
        return sipPhoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Gender getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }
}
