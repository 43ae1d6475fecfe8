/*
 * Collects a new user's personal details for registration, checks them locally, then asks the
 * server for phone numbers using the entered email. On success it stores every field in the shared
 * Credentials singleton and opens ChooseNumberActivity with the returned numbers. Views are
 * matched by their String tag against localized string resources, so each input's tag decides both
 * which field a layout tap focuses and which underline the shared focus listener recolors. The
 * chosen country and the terms acceptance come back through onActivityResult from
 * CountryCodesActivity and TermsActivity, and every handler relies on the views that onCreate
 * looks up first.
 */
package ge.lemondo.myphone.ui.authorization.register.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Country;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.common.activities.TermsActivity;
import ge.lemondo.myphone.ui.common.listeners.ResponseFromServerInterface;
import ge.lemondo.myphone.utils.CustomException;
import ge.lemondo.myphone.utils.JSONParser;
import ge.lemondo.myphone.utils.Utils;

import java.text.ParseException;

import org.json.JSONException;

public class PersonalInfoActivity extends BaseActivity {

    /**
     * Request codes let onActivityResult tell the country picker's result apart from the terms
     * screen's result; they only need to differ from each other.
     */
    private static final int COUNTRY_CODE_REQUSET_CODE = 101;
    private static final int TERMS_ACTIVITY_CODE = 102;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText cityEditText;
    private EditText mailEditText;

    private EditText passwordEditText;
    private EditText rePasswordEditText;

    /**
     * Each underline is recolored by onFocusChangeListener when the field with the matching tag
     * gains or loses focus.
     */
    private View firstNameUnderlineView;
    private View lastNameUnderlineView;
    private View cityUnderlineView;
    private View mailUnderlineView;


    private View passwordUnderlineView;
    private View rePasswordUnderlineView;

    private CheckBox termsCheckBox;

    private TextView countryTextView;

    private EditText idCardEditText;
    private View idCardUnderlineView;
    private EditText addressEditText;
    private View addressUnderlineView;
    /**
     * Created when the server request starts and dismissed in responseInUiThread, so it only holds
     * a dialog after a click that passed validation.
     */
    private ProgressDialog pd;

    /**
     * Moves focus to the EditText whose string resource equals the clicked view's tag. A null tag
     * or one that matches no resource does nothing, and the country text and terms box are not
     * handled here.
     */
    public void onItemLayoutClick(View view) {
        String tag = (String) view.getTag();
        if (getString(R.string.id_card).equals(tag)) {
            idCardEditText.requestFocus();
        }
        if (getString(R.string.first_name).equals(tag)) {
            firstNameEditText.requestFocus();
        }
        if (getString(R.string.last_name).equals(tag)) {
            lastNameEditText.requestFocus();
        }
        if (getString(R.string.email).equals(tag)) {
            mailEditText.requestFocus();
        }
        if (getString(R.string.password).equals(tag)) {
            passwordEditText.requestFocus();
        }
        if (getString(R.string.re_password).equals(tag)) {
            rePasswordEditText.requestFocus();
        }
        if (getString(R.string.city).equals(tag)) {
            cityEditText.requestFocus();
        }
        if (getString(R.string.address).equals(tag)) {
            addressEditText.requestFocus();
        }
    }

    /**
     * Shared by all eight EditTexts: the focused field's underline turns blue and the field losing
     * focus turns grey_3. The tag must be a String, or the cast throws, and must equal one of the
     * listed resources, or no underline changes.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String tag = (String) v.getTag();

            if (getString(R.string.id_card).equals(tag)) {
                if (hasFocus) {
                    idCardUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    idCardUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.first_name).equals(tag)) {
                if (hasFocus) {
                    firstNameUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    firstNameUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.last_name).equals(tag)) {
                if (hasFocus) {
                    lastNameUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    lastNameUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.email).equals(tag)) {
                if (hasFocus) {
                    mailUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    mailUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.password).equals(tag)) {
                if (hasFocus) {
                    passwordUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    passwordUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.re_password).equals(tag)) {
                if (hasFocus) {
                    rePasswordUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    rePasswordUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.city).equals(tag)) {
                if (hasFocus) {
                    cityUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    cityUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
            if (getString(R.string.address).equals(tag)) {
                if (hasFocus) {
                    addressUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.blue));
                } else {
                    addressUnderlineView.setBackgroundColor(Utils.getColor(PersonalInfoActivity.this, R.color.grey_3));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        firstNameEditText = (EditText) findViewById(R.id.personal_info_first_name);
        lastNameEditText = (EditText) findViewById(R.id.personal_info_last_name);
        cityEditText = (EditText) findViewById(R.id.personal_info_city);
        mailEditText = (EditText) findViewById(R.id.personal_info_email);
        idCardEditText = (EditText) findViewById(R.id.personal_info_id_card);
        passwordEditText = (EditText) findViewById(R.id.personal_info_password);
        rePasswordEditText = (EditText) findViewById(R.id.personal_info_re_password);
        addressEditText = (EditText) findViewById(R.id.personal_info_address);

        idCardUnderlineView = findViewById(R.id.personal_info_id_card_underline_view);
        firstNameUnderlineView = findViewById(R.id.personal_info_first_name_underline_view);
        lastNameUnderlineView = findViewById(R.id.personal_info_last_name_underline_view);
        mailUnderlineView = findViewById(R.id.personal_info_mail_underline_view);
        passwordUnderlineView = findViewById(R.id.personal_info_password_underline_view);
        rePasswordUnderlineView = findViewById(R.id.personal_info_re_password_underline_view);
        cityUnderlineView = findViewById(R.id.personal_info_city_underline_view);
        addressUnderlineView = findViewById(R.id.personal_info_address_underline_view);

        termsCheckBox = (CheckBox) findViewById(R.id.personal_info_terms_agreed_check_box);
        // The default country is looked up before the extras are read, because its name is the
        // fallback when the intent has no "Country" value.
        Country country = Country.getCountryByCode("GE");
        countryTextView = (TextView) findViewById(R.id.personal_info_country_text);
        countryTextView.setText(country.getName());

        firstNameEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        lastNameEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        cityEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        mailEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        idCardEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        passwordEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        rePasswordEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        addressEditText.setOnFocusChangeListener(this.onFocusChangeListener);
        // Only first name, last name, city, email (read from the "UserName" key) and country are
        // prefilled; ID card, address and both passwords always start empty.
        if (getIntent().getExtras() != null) {
            firstNameEditText.setText(getIntent().getExtras().getString("FirstName", ""));
            lastNameEditText.setText(getIntent().getExtras().getString("LastName", ""));
            cityEditText.setText(getIntent().getExtras().getString("City", ""));
            mailEditText.setText(getIntent().getExtras().getString("UserName", ""));
            countryTextView.setText(getIntent().getExtras().getString("Country", country.getName()));
        }

        changeStatusBarColor();
    }

    public void onCountryClick(View view) {
        startActivityForResult(
                new Intent(this, CountryCodesActivity.class), COUNTRY_CODE_REQUSET_CODE);
    }

    /**
     * Every check runs, and each failure overwrites invalidField, so the field that gets focus is
     * the one from the last failed check. For example, an empty password plus a 10-digit ID card
     * ends with focus on the ID card. City and address are optional, and the terms box is only
     * checked once all fields pass.
     */
    public void onNextClick(View view) {

        View invalidField = null;
        if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
            passwordEditText.setError(getString(R.string.required_field_text));
            invalidField = passwordEditText;
        }
        // An empty email fails here and again in the isEmailValid check below; the later setError
        // message replaces this one.
        if (TextUtils.isEmpty(mailEditText.getText().toString().trim())) {
            mailEditText.setError(getString(R.string.required_field_text));
            invalidField = mailEditText;
        }
        if (TextUtils.isEmpty(lastNameEditText.getText().toString().trim())) {
            lastNameEditText.setError(getString(R.string.required_field_text));
            invalidField = lastNameEditText;
        }
        if (TextUtils.isEmpty(firstNameEditText.getText().toString().trim())) {
            firstNameEditText.setError(getString(R.string.required_field_text));
            invalidField = firstNameEditText;
        }
        if (TextUtils.isEmpty(idCardEditText.getText().toString().trim())) {
            idCardEditText.setError(getString(R.string.required_field_text));
            invalidField = idCardEditText;
        }
        // Both passwords are compared after trimming, so "abc " and "abc" count as matching, and
        // the trimmed value is also what gets saved.
        if (!passwordEditText.getText().toString().trim().equals(rePasswordEditText.getText().toString().trim())) {
            rePasswordEditText.setError("Passwords does not match");
            invalidField = rePasswordEditText;
        }
        if (!Utils.isEmailValid(mailEditText.getText().toString().trim())) {
            mailEditText.setError(getString(R.string.wrong_mail_format_text));
            invalidField = mailEditText;
        }
        // The ID card must be exactly 11 characters after trimming and pass Utils.isNumeric.
        // "12345678901" passes, while "1234567890" fails on length.
        if (idCardEditText.getText().toString().trim().length() != 11 || !Utils.isNumeric(idCardEditText.getText().toString().trim())) {
            idCardEditText.setError(getString(R.string.wrong_id_format_text));
            invalidField = idCardEditText;
        }
        if (invalidField != null) {
            invalidField.requestFocus();
        } else if (!termsCheckBox.isChecked()) {
            Toast.makeText(this, R.string.terms_not_agree_error_text, Toast.LENGTH_SHORT).show();
            termsCheckBox.requestFocus();
        } else {
            // The dialog is indeterminate and kept in pd so the response callback can close it.
            pd = ProgressDialog.show(this, "", getString(R.string.loading), true);
            MyApplication.getInstance().getResponseFromServer(new ResponseFromServerInterface() {
                @Override
                public Object sendToServer() throws JSONException, ParseException, CustomException {
                    // Only the trimmed email is sent; the other fields are read again when the
                    // response arrives.
                    return JSONParser.getInstance().getNewPhoneNumbers(mailEditText.getText().toString().trim());
                }

                @Override
                public void responseInUiThread(Object result, CustomException error) {
                    // Dismissed before branching so the dialog closes on success and on error
                    // alike.
                    pd.dismiss();
                    if (result != null) {
                        // Credentials is filled only on a non-null result, from the fields'
                        // contents at response time, just before moving to number selection.
                        Credentials.getInstance().setName(firstNameEditText.getText().toString().trim());
                        Credentials.getInstance().setSurname(lastNameEditText.getText().toString().trim());
                        Credentials.getInstance().setPersonalId(idCardEditText.getText().toString().trim());
                        Credentials.getInstance().setEmail(mailEditText.getText().toString().trim());
                        Credentials.getInstance().setPassword(passwordEditText.getText().toString().trim());
                        Credentials.getInstance().setCity(cityEditText.getText().toString().trim());
                        Credentials.getInstance().setCountry(countryTextView.getText().toString().trim());
                        Credentials.getInstance().setAddress(addressEditText.getText().toString().trim());
                        // The result is cast to String[], so any other result type throws a
                        // ClassCastException here. The array is passed on under the "numbers"
                        // extra.
                        String[] numbers = (String[]) result;
                        Intent intent = new Intent(PersonalInfoActivity.this, ChooseNumberActivity.class);
                        intent.putExtra("numbers", numbers);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left_in, R.anim.none);
                    } else {
                        // A null result is treated as an error, and error is dereferenced without
                        // a null check. Types 305 and 304 are shown on the email and ID card
                        // fields, and any other error becomes a toast.
                        if (error.getExceptionType() == CustomException.EXCEPTION_305) {
                            mailEditText.setError(error.getMessage());
                            mailEditText.requestFocus();
                        } else if (error.getExceptionType() == CustomException.EXCEPTION_304) {
                            idCardEditText.setError(error.getMessage());
                            idCardEditText.requestFocus();
                        } else {
                            Toast.makeText(PersonalInfoActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Recolors the status bar green only on API 21 and above; older devices keep their default
     * status bar.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    public void onTermsClick(View view) {
        Intent intent = new Intent(PersonalInfoActivity.this, TermsActivity.class);
        // The "register" extra is set to true on every launch from this screen.
        intent.putExtra("register", true);
        startActivityForResult(intent, TERMS_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns the list index under "position", which selects from MyApplication's
        // country list. If the key is missing, Bundle.getInt gives 0 and so the first country.
        if (requestCode == COUNTRY_CODE_REQUSET_CODE && resultCode == RESULT_OK) {
            Country country = MyApplication.getInstance().getCountries().get(data.getExtras().getInt("position"));
            countryTextView.setText(country.getName());
        }
        // Any non-OK result from the terms screen, such as leaving with back, unchecks the box, so
        // acceptance is only kept when TermsActivity reports RESULT_OK.
        if (requestCode == TERMS_ACTIVITY_CODE && resultCode == RESULT_OK) {
            termsCheckBox.setChecked(true);
        } else if (requestCode == TERMS_ACTIVITY_CODE) {
            termsCheckBox.setChecked(false);
        }
    }
}
