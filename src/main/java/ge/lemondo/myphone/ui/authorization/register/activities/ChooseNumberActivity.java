/*
 * Lets the user pick a phone number from the "numbers" intent extra, then registers and logs in.
 * onFinishRegistationClick stores the chosen number in Credentials and runs register through
 * MyApplication.getResponseFromServer, which hands the result to responseInUiThread. On success a
 * confirmation dialog appears, and closing it in any way starts openMainActivity. That step logs
 * in, then opens MainActivity and starts SipService. Both steps share the progress dialog pd,
 * which dismissDialog and onDestroy close.
 */
package ge.lemondo.myphone.ui.authorization.register.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.authorization.register.adapters.ChooseNumberListAdapter;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.common.listeners.ResponseFromServerInterface;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.utils.AnalyticsTrackers;
import ge.lemondo.myphone.utils.CustomException;
import ge.lemondo.myphone.utils.JSONParser;
import ge.lemondo.myphone.utils.Utils;

import java.text.ParseException;

import org.json.JSONException;

public class ChooseNumberActivity extends BaseActivity {

    ListView mListView;
    ChooseNumberListAdapter mAdapter;
    /**
     * Reassigned for each server step, so dismissDialog always closes the one most recently shown.
     */
    ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_number);

        mListView = (ListView) findViewById(R.id.choose_number_list_view);
        mAdapter = new ChooseNumberListAdapter(this, getIntent().getStringArrayExtra("numbers"));
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter records the tapped row, and getSelectedNumber reads it when
                // registration is submitted.
                mAdapter.setActivePosition(position);
            }
        });


        changeStatusBarColor();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, which has already finished the activity, so the custom
        // exit animation replaces the default one.
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    public void onFinishRegistationClick(View view) {
        pd = ProgressDialog.show(this, "", getString(R.string.processing), true);
        // The selected number is put into the Credentials singleton before the register request
        // starts.
        Credentials.getInstance().setSipPhoneNumber(mAdapter.getSelectedNumber());

        ((MyApplication) getApplication()).getResponseFromServer(new ResponseFromServerInterface() {
            @Override
            public Object sendToServer() throws JSONException, ParseException, CustomException {
                return JSONParser.getInstance().register();
            }

            @Override
            public void responseInUiThread(Object result, CustomException exception) {
                pd.dismiss();
                // A null result, or false with no exception, only closes the progress dialog, and
                // the user stays on this screen.
                if (result != null && (Boolean) result) {
                    Dialog dialog = new Dialog(ChooseNumberActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_account_successfully_created);
                    dialog.findViewById(R.id.account_successfully_created_ok_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setCancelable(true);

                    // The OK button and a cancel both end in dismiss, since setCancelable is true,
                    // so every way of closing the dialog leads to openMainActivity.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            openMainActivity();
                        }
                    });

                    dialog.show();


                } else if (exception != null) {
                    Toast.makeText(ChooseNumberActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openMainActivity() {
        // Replaces pd with a new progress dialog for the login step.
        pd = ProgressDialog.show(this, "", getString(R.string.processing), true);

        ((MyApplication) getApplication()).getResponseFromServer(new ResponseFromServerInterface() {
            @Override
            public Object sendToServer() throws JSONException, ParseException, CustomException {
                // login's return value is ignored. Success here means it returned without
                // throwing.
                JSONParser.getInstance().login();
                return true;
            }

            @Override
            public void responseInUiThread(Object result, CustomException exception) {

                dismissDialog();
                if (result != null && (Boolean) result) {
                    Intent intent = new Intent(ChooseNumberActivity.this, MainActivity.class);
                    // Clearing the task means Back from the main screen cannot return to
                    // registration.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Utils.setInfobipUser(ChooseNumberActivity.this);

                    AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory("UI Action")
                                    .setAction("Login button pressed")
                                    .setLabel("Login").build());
                    startActivity(intent);
                    // SipService starts only after a successful login, right after MainActivity is
                    // launched.
                    startService(new Intent(ChooseNumberActivity.this, SipService.class));
                    finish();
                } else if (exception != null)
                    Toast.makeText(ChooseNumberActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();


            }
        });
    }

    /**
     * Exceptions thrown by dismiss are swallowed, for example when the dialog's window is already
     * gone.
     */
    private void dismissDialog() {
        try {
            if (pd != null && pd.isShowing())
                pd.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still showing so it does not outlive the activity.
        dismissDialog();

    }
}
