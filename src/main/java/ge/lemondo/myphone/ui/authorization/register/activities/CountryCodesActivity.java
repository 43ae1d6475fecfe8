/*
 * Lists the countries through CountryCodeAdapter and returns the tapped row's position to the
 * caller with RESULT_OK, closing with a slide-out animation. The back button closes with the same
 * animation and sets no result, which the caller receives as RESULT_CANCELED.
 */
package ge.lemondo.myphone.ui.authorization.register.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.authorization.register.adapters.CountryCodeAdapter;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

/**
 * Country picker. The tapped row's index in MyApplication.getCountries() goes back as the
 * "position" extra.
 */
public class CountryCodesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_codes);

        ListView listView = (ListView) findViewById(R.id.country_codes_list_view);
        listView.setAdapter(new CountryCodeAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position alone; it is valid only against the same list, in the same order,
                // that CountryCodeAdapter showed.
                data.putExtra("position", position);
                setResult(RESULT_OK, data);
                finish();
                // overridePendingTransition must come after finish to change the animation of this
                // close.
                overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
            }
        });

        changeStatusBarColor();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so the transition set after it applies to
        // that exit.
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    void changeStatusBarColor() {
        // Same guard as at sign-in: the status bar colour call needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }
}
