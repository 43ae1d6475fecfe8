package ge.lemondo.myphone.utils;

import android.os.Bundle;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;

/**
 * Opened after a crash by AMDCUncaughtExceptionHandler; shows the stack trace it saved under the
 * "exception" preference.
 */
public class AMDCUnhandledExceptionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unhandled_exception);

		((TextView) findViewById(R.id.unhandled_exception_text))
				.setText(MyApplication.getInstance().getValue("exception", ""));
	}
}
