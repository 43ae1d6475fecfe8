/*
 * Shows the signed-in user's profile from Credentials and lets the user switch the SIP port and
 * change gender and birthday. The port toggle writes "80" or "5060" to preferences and has
 * CallManager apply it at once. The birthday is held two ways: calendar drives the display text
 * and the picker's starting date, and the birth date view's tag carries the yyyy-MM-dd string the
 * server receives. onUpdateClick reads the spinner and that tag, sends a signed update, and only
 * on a true result writes gender and calendar back to Credentials and saves the user.
 */
package ge.lemondo.myphone.ui.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Gender;
import ge.lemondo.myphone.retrofit.CommonApiInterface;
import ge.lemondo.myphone.retrofit.ResponseCallBack;
import ge.lemondo.myphone.retrofit.ServiceFactory;
import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;

public class AccountSettingsActivity extends BaseActivity {

    private Spinner genderSpinner;
    private TextView birthDateTextView;
    /**
     * Gender labels from resources. Both the adapter's count and its row texts come from here, and
     * position 0 must be the male label to match onUpdateClick.
     */
    private String[] genderArray;
    private ProgressDialog pd;
    private Gender gender;
    /**
     * Set by the date picker callback, then overwritten in onUpdateClick from the view tag, which
     * is the value actually sent.
     */
    private String birthday;
    private SimpleDateFormat dateFormat;
    /**
     * Starts at the stored birthday and follows every picked date. On success it becomes the new
     * stored birthday.
     */
    private Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        genderSpinner = (Spinner) findViewById(R.id.account_settings_gender_spinner);
        birthDateTextView = (TextView) findViewById(R.id.account_settings_birth_date);
        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.tb_account_settings_port);
        // An unset port reads as 5060. Only the exact value "80" turns the toggle on, and any
        // other stored value shows it off.
        String port = MyApplication.getInstance().getValue("sip_port", "5060");
        if (port.equals("80"))
            toggleButton.setChecked(true);
        else toggleButton.setChecked(false);
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not save the preference again or call changeSipPort.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) MyApplication.getInstance().savePreference("sip_port", "80");
                else MyApplication.getInstance().savePreference("sip_port", "5060");
                // Runs after the preference is written, so changeSipPort acts on the newly saved
                // port.
                CallManager.getInstance().changeSipPort();

            }
        });
        // Display format follows the device locale, unlike the English yyyy-MM-dd tag that is sent
        // to the server.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        calendar = Calendar.getInstance();
        calendar.setTime(Credentials.getInstance().getBirthday());
        genderArray = getResources().getStringArray(R.array.gender_array);
        GenderSpinnerAdapter genderSpinnerAdapter = new GenderSpinnerAdapter(this, R.layout.gender_spinner_item);
        genderSpinnerAdapter.setDropDownViewResource(R.layout.currency_spinner_item);
        genderSpinner.setAdapter(genderSpinnerAdapter);
        // Any gender other than MALE selects position 1.
        if(Credentials.getInstance().getGender()== Gender.MALE){
            genderSpinner.setSelection(0);
        }
        else genderSpinner.setSelection(1);
        birthDateTextView.setText(dateFormat.format(Credentials.getInstance().getBirthday()));
        // Seeds the tag with the stored birthday, so an update without a picked date resends the
        // current value.
        birthDateTextView.setTag(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Credentials.getInstance().getBirthday()));
        ((TextView) findViewById(R.id.account_settings_first_name)).setText(Credentials.getInstance().getName());
        ((TextView) findViewById(R.id.account_settings_last_name)).setText(Credentials.getInstance().getSurname());
        ((TextView) findViewById(R.id.account_settings_telephone_number)).setText(Credentials.getInstance().getMobileNo());
        ((TextView) findViewById(R.id.account_settings_account_id)).setText(Credentials.getInstance().getUserId());
        ((TextView) findViewById(R.id.account_settings_status)).setText(Credentials.getInstance().getStatus());
        ((TextView) findViewById(R.id.account_settings_email)).setText(Credentials.getInstance().getEmail());
        ((TextView) findViewById(R.id.account_settings_myphone_number)).setText(Credentials.getInstance().getSipPhoneNumber());
        changeStatusBarColor();



    }

    /**
     * Overrides getCount with the resource array, because the ArrayAdapter was created with no
     * items of its own. The closed spinner and its drop-down rows both use the same custom view.
     */
    private class GenderSpinnerAdapter extends ArrayAdapter<String> {
        Context context;
        LayoutInflater mInflater;

        GenderSpinnerAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return genderArray.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        private View getCustomView(int position, View convertView, ViewGroup parent) {
            // The font is loaded from assets only when a row is newly inflated. Recycled rows keep
            // the typeface they already have.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gender_spinner_item, parent, false);
                ((TextView) convertView.findViewById(R.id.gender_spinner_text)).setTypeface(
                        Typeface.createFromAsset(context.getAssets(), "fonts/bpg_gel_deja_vu_sans_extra_light_caps.ttf"));
            }
            ((TextView) convertView.findViewById(R.id.gender_spinner_text)).setText(genderArray[position]);
            return convertView;
        }

    }

    public void onBirthdateClick(View view) {
        DatePickerDialog datePicker =
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Builds the server string from the picker, adding 1 to the zero-based
                        // month and padding to two digits. Month index 2 becomes 03 and day 7
                        // becomes 07.
                        birthday = view.getYear()
                                + "-" + (view.getMonth() + 1 < 10 ? "0" + (view.getMonth() + 1) : (view.getMonth() + 1))
                                + "-" + (view.getDayOfMonth() < 10 ? "0" + view.getDayOfMonth() : view.getDayOfMonth());
                        // calendar is kept in step with the tag, so the displayed date and the
                        // birthday saved on success match what was sent.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The server-format string travels in the view tag; onUpdateClick reads it
                        // back. If no date is picked in this activity, the tag holds the stored
                        // birthday, set in onCreate.
                        birthDateTextView.setTag(birthday);
                        birthDateTextView.setText(dateFormat.format(calendar.getTime()));

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.show();


    }

    public void onUpdateClick(View view) {
        // Position 0 means MALE and anything else means FEMALE. The enum ordinal is what goes to
        // the server.
        gender = (genderSpinner.getSelectedItemPosition() == 0) ? Gender.MALE : Gender.FEMALE;
        pd = ProgressDialog.show(this, "", getString(R.string.updating), true);
        // Read back from the tag, so the sent date is either the last picked one or the stored one
        // set in onCreate.
        birthday = (String) birthDateTextView.getTag();
        CommonApiInterface apiInterface = ServiceFactory.getInstance().getService(CommonApiInterface.class);
        // The hash covers user id, birthday, gender ordinal and a constant suffix, joined in that
        // order, and it must be built from the same values passed as parameters.
        Call<ResBooleanResult> call = apiInterface.updateUserInfo(Credentials.getInstance().getUserId(), birthday, gender.ordinal(),
                Utils.hash256(Credentials.getInstance().getUserId() + birthday + gender.ordinal() + "API_SECRET_PLACEHOLDER"));
        // The progress dialog is passed to ResponseCallBack along with the activity.
        call.enqueue(new ResponseCallBack<ResBooleanResult>(this, pd) {
            @Override
            public void onSuccess(ResBooleanResult result) {
                // Local state changes only when the server returns true. A false result goes to
                // onFailed and Credentials keep their old values.
                if (result.getResult()) {
                    Credentials.getInstance().setGender(gender);
                    Credentials.getInstance().setBirthday(calendar.getTime());
                    // Persists the updated Credentials after both fields are set, so the saved
                    // user holds the new gender and birthday together.
                    MyApplication.getInstance().saveCurrentUser();
                } else onFailed("User iformation wasn't updated, try again");
            }
        });

    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a left-to-right slide out. It is applied after
        // super.onBackPressed has begun finishing the activity.
        overridePendingTransition(R.anim.none,R.anim.left_to_right_out);
    }
}
