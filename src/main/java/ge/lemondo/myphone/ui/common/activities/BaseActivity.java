/*
 * Base activity whose onStart builds an Infobip MobileMessaging instance, with notification
 * display turned off, each time the activity becomes visible.
 */
package ge.lemondo.myphone.ui.common.activities;

import android.app.Activity;

import org.infobip.mobile.messaging.MobileMessaging;

public class BaseActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        new MobileMessaging.Builder(getApplication())
                .withoutDisplayNotification()
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


}
