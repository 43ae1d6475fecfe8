/*
 * Shows the terms and conditions, fetched from the server as HTML, in a web view and tells the
 * caller whether the user accepted them. onCreate shows a progress dialog and requests the terms
 * for the device language. It sends the language together with a value hashed by Utils.hash256,
 * then renders the reply in the web view. The accept button appears only when the launching intent
 * carries a true "register" extra, and it is hidden again if the request fails. Accept returns
 * RESULT_OK and back returns RESULT_CANCELED; both close with the same slide-out animation.
 */
package ge.lemondo.myphone.ui.common.activities;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.retrofit.CommonApiInterface;
import ge.lemondo.myphone.retrofit.ResponseCallBack;
import ge.lemondo.myphone.retrofit.ServiceFactory;
import ge.lemondo.myphone.retrofit.responsemodels.ResGetTerms;
import ge.lemondo.myphone.utils.Utils;

import retrofit2.Call;

/**
 * This activity shows terms and conditions content loaded from the server
 *
 */

public class TermsActivity extends BaseActivity {
      //<editor-fold desc="Class Members">
    private WebView webView;
    private ImageView acceptImageView;
     //</editor-fold>

      //<editor-fold desc="Lifecycle Methods">

    public void onBackClick(View view) {
        // Set before leaving so the caller receives a cancel; onBackPressed then finishes the
        // activity.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the activity has begun finishing, so the slide-out animation replaces the
        // default exit transition.
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    public void onAcceptClick(View view){
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        acceptImageView = (ImageView) findViewById(R.id.terms_accept);

        webView = (WebView) findViewById(R.id.terms_web_view);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        if(getIntent() != null && getIntent().getExtras() != null){
            // If the extras are missing or the flag is false or absent, the button keeps whatever
            // visibility the layout gave it.
            if(getIntent().getExtras().getBoolean("register", false)){
                acceptImageView.setVisibility(View.VISIBLE);
            }
        }

        ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.loading), true);

        CommonApiInterface apiInterface = ServiceFactory.getInstance().getService(CommonApiInterface.class);
        String lang = this.getResources().getConfiguration().locale.getLanguage();
        // The second argument hashes the language code joined with a fixed suffix; a Georgian
        // locale, for example, sends "ka" and the hash of "ka" plus that suffix.
        Call<ResGetTerms> call = apiInterface.getTerms(lang, Utils.hash256(lang+"SIGN_SALT_PLACEHOLDER"));
        call.enqueue(new ResponseCallBack<ResGetTerms>(this, pd) {
            @Override
            public void onSuccess(ResGetTerms result) {
                // No base or history URL is given, so the terms string is rendered as standalone
                // UTF-8 HTML.
                webView.loadDataWithBaseURL(null, result.getTerms(), "text/html", "utf-8", null);

            }

            @Override
            public void onFailed(String errorMsg) {
                super.onFailed(errorMsg);
                // Hides the accept button so that terms which failed to load cannot be accepted.
                acceptImageView.setVisibility(View.GONE);
            }
        });

        changeStatusBarColor();
    }

  //</editor-fold>

      //<editor-fold desc="Helper Methods">

    void changeStatusBarColor() {
        // setStatusBarColor exists only from Lollipop onward, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor has no effect unless bar backgrounds are enabled and translucency
            // is cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

      //</editor-fold>

}
