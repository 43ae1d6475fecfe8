/*
 * Shows one FAQ entry, with the "question" extra as plain text and the "answer" extra rendered as
 * HTML. It uses the same green status bar and slide-out back animation as FAQActivity.
 */
package ge.lemondo.myphone.ui.faq.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.utils.Utils;

public class FAQDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqdetails);

        changeStatusBarColor();

        TextView questionTextView = (TextView)findViewById(R.id.faqdetail_question);
        // The activity must be started with both extras, as FAQActivity's row click supplies them.
        // Without extras, getExtras() returns null and this line throws.
        questionTextView.setText(getIntent().getExtras().getString("question"));
        TextView answerTextView = (TextView)findViewById(R.id.faqdetail_answer);
        // Html.fromHtml turns markup in the answer, such as links or line breaks, into styled
        // text.
        answerTextView.setText(Html.fromHtml(getIntent().getExtras().getString("answer")));
    }

    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
}
