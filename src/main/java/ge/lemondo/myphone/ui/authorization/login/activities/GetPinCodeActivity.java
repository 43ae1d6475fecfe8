/*
 * Drives a three-step sign-in on one layout: showStep makes exactly one of the mobile, PIN and
 * login sections visible, and each button handler validates its fields, shows a progress dialog
 * and sends one request through the authorization API. The mobile number is kept in the
 * Credentials singleton after a successful PIN request, and both the PIN check and the login read
 * it from there, so the steps must succeed in that order. A successful login stores the reply and
 * the typed values in Credentials, marks the user signed in and replaces this screen with the main
 * screen.
 */
package ge.lemondo.myphone.ui.authorization.login.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.retrofit.AuthorizationApiInterface;
import ge.lemondo.myphone.retrofit.ResponseCallBack;
import ge.lemondo.myphone.retrofit.ServiceFactory;
import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;
import ge.lemondo.myphone.retrofit.responsemodels.ResLogin;
import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.authorization.register.activities.PersonalInfoActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.utils.AnalyticsTrackers;
import ge.lemondo.myphone.utils.Utils;

import retrofit2.Call;

/**
 * Sign-in in three steps on one screen: the mobile number gets a PIN by SMS, the PIN is checked,
 * then the user signs in with e-mail and password or goes on to registration.
 */
public class GetPinCodeActivity extends BaseActivity {

    private EditText mobileEditText;
    private EditText pinEditText;
    private EditText mailEditText;
    private EditText passwordEditText;
    private View mobileLayout;
    private View pinLayout;
    private View loginLayout;
    private ProgressDialog pd;
    /**
     * Retrofit interface from ServiceFactory, made once in onCreate and used by all three request
     * handlers.
     */
    private AuthorizationApiInterface apiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pin_code);

        mobileEditText = (EditText) findViewById(R.id.get_pin_code_mobile);
        pinEditText = (EditText) findViewById(R.id.get_pin_code_pin);
        mailEditText = (EditText) findViewById(R.id.get_pin_code_email);
        passwordEditText = (EditText) findViewById(R.id.get_pin_code_password);
        mobileLayout = findViewById(R.id.get_pin_code_mobile_layout);
        pinLayout = findViewById(R.id.get_pin_code_pin_layout);
        loginLayout = findViewById(R.id.get_pin_code_login_layout);
        apiInterface = ServiceFactory.getInstance().getService(AuthorizationApiInterface.class);

        changeStatusBarColor();
    }

    private void showStep(View step) {
        mobileLayout.setVisibility(step == mobileLayout ? View.VISIBLE : View.GONE);
        pinLayout.setVisibility(step == pinLayout ? View.VISIBLE : View.GONE);
        loginLayout.setVisibility(step == loginLayout ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the trimmed text; when it is empty the field also gets the required-field error and
     * focus, and callers must still check for the empty result and stop.
     */
    private String getRequired(EditText editText) {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            editText.setError(getString(R.string.required_field_text));
            editText.requestFocus();
        }
        return text;
    }

    public void onSendPinClick(View view) {
        final String mobile = getRequired(mobileEditText);
        if (TextUtils.isEmpty(mobile)) return;
        pd = ProgressDialog.show(this, "", getString(R.string.processing), true);
        // Each request's check value is the hash256 of its fields joined in order, followed by the
        // salt string; here that is the number alone.
        Call<ResBooleanResult> call = apiInterface.sendPinCode(mobile, Utils.hash256(mobile + "CHECK_KEY_SALT"));
        call.enqueue(new ResponseCallBack<ResBooleanResult>(this, pd) {
            @Override
            public void onSuccess(ResBooleanResult result) {
                // Only a true Result stores the number and moves on; false shows the not-sent
                // message and leaves the mobile step visible.
                if (result.getResult()) {
                    Credentials.getInstance().setMobileNo(mobile);
                    showStep(pinLayout);
                } else onFailed(getString(R.string.screens_pin_not_sent));
            }
        });
    }

    public void onCheckPinClick(View view) {
        String pin = getRequired(pinEditText);
        if (TextUtils.isEmpty(pin)) return;
        // Read from Credentials rather than from the mobile field, so it is the number the PIN was
        // sent to.
        String mobile = Credentials.getInstance().getMobileNo();
        pd = ProgressDialog.show(this, "", getString(R.string.processing), true);
        // Hashes mobile, then PIN, then salt; for mobile 555 and PIN 1234 the input is
        // "5551234CHECK_KEY_SALT".
        Call<ResBooleanResult> call = apiInterface.checkPinCode(mobile, pin, Utils.hash256(mobile + pin + "CHECK_KEY_SALT"));
        call.enqueue(new ResponseCallBack<ResBooleanResult>(this, pd) {
            @Override
            public void onSuccess(ResBooleanResult result) {
                if (result.getResult()) showStep(loginLayout);
                else onFailed(getString(R.string.screens_wrong_pin));
            }
        });
    }

    public void onLoginClick(View view) {
        // Password is checked before e-mail, so when both are empty both fields get the error but
        // focus ends on the e-mail field, the last to request it.
        final String password = getRequired(passwordEditText);
        final String mail = getRequired(mailEditText);
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(password)) return;
        final String mobile = Credentials.getInstance().getMobileNo();
        pd = ProgressDialog.show(this, "", getString(R.string.processing), true);
        // The order in the hash is mail, password, mobile, then salt.
        Call<ResLogin> call = apiInterface.login(mail, password, mobile, Utils.hash256(mail + password + mobile + "CHECK_KEY_SALT"));
        call.enqueue(new ResponseCallBack<ResLogin>(this, pd) {
            @Override
            public void onSuccess(ResLogin result) {
                // Fills from the reply first and sets the mobile, e-mail and password after it, so
                // the stored values are the ones used for this request.
                Credentials.getInstance().fillCredentials(result);
                Credentials.getInstance().setMobileNo(mobile);
                Credentials.getInstance().setEmail(mail);
                Credentials.getInstance().setPassword(password);
                // MainActivity reads this flag on later starts and then starts SipService itself.
                MyApplication.getInstance().savePreference("is_signed", true);
                MyApplication.getInstance().saveCurrentUser();
                openMainActivity();
            }
        });
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears the task so back from the main screen does not return to sign-in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.setInfobipUser(this);

        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
                .send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action")
                        .setAction("Login button pressed")
                        .setLabel("Login").build());
        startActivity(intent);
        // SIP starts here for a fresh sign-in; finish then removes this screen.
        startService(new Intent(this, SipService.class));
        finish();
    }

    /**
     * Registration sends the checked mobile number from Credentials; a typed e-mail prefills its
     * field.
     */
    public void onRegisterClick(View view) {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra("UserName", mailEditText.getText().toString().trim());
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left_in, R.anim.none);
    }

    void changeStatusBarColor() {
        // setStatusBarColor exists from API 21; the window must draw system bar backgrounds and
        // drop translucent status for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }
}
