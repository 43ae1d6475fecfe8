/*
 * Decides the first screen at launch. A signed-in user goes immediately to MainActivity, or to
 * ActiveCallActivity if CallManager reports a call in progress. Anyone else sees the splash image
 * for SPLASH_DURATION and is then sent to SliderActivity by the openSlider runnable. A stored
 * crash-mode flag is reset on the way. onBackPressed and openSlider share mIsBackButtonPressed, so
 * backing out during the wait stops the slider from opening.
 */
package ge.lemondo.myphone.ui.authorization.login.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;

public class SplashScreenActivity extends BaseActivity {

    /**
     * In milliseconds, as postDelayed expects.
     */
    private static final int SPLASH_DURATION = 2000;

    private ImageView splashImageView;

    // Flag to determine if user had pressed the back button while the splash screen was showing
    private boolean mIsBackButtonPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        splashImageView = (ImageView) findViewById(R.id.splash_screen_image_view);

        try {
            // The crash-mode flag is written back to false only when it is set, so each launch
            // starts with it cleared.
            if (MyApplication.getInstance().getValue("ISINCRASHMODE", false))
                MyApplication.getInstance().savePreference("ISINCRASHMODE", false);

            boolean isSigned = MyApplication.getInstance().getValue("is_signed", false);
            Log.e("MY_PHONE", "" + isSigned);
            if (isSigned) {


                MyApplication.getInstance().getCurrentUser();


                Intent intent = null;
                if (CallManager.getInstance().getActiveCall() == null) {
                    intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                } else {
                    intent = new Intent(SplashScreenActivity.this, ActiveCallActivity.class);
                }
                // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from the destination
                // cannot return to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            } else {


                // The Handler posts to the main looper. The runnable still fires after a back
                // press, which is why it checks the flag before opening the slider.
                new Handler().postDelayed(openSlider, SPLASH_DURATION);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the splash drawable from the ImageView once the activity is destroyed.
        splashImageView.setImageDrawable(null);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity. The flag then tells the pending openSlider
        // not to start the slider.
        mIsBackButtonPressed = true;
    }

    /**
     * Runs once after the delay. It opens the slider only if the user has not backed out, and
     * calls finish in both cases.
     */
    Runnable openSlider = new Runnable() {
        @Override
        public void run() {
            if (!mIsBackButtonPressed) {
                Intent intent = new Intent(SplashScreenActivity.this, SliderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            finish();

        }
    };
}
