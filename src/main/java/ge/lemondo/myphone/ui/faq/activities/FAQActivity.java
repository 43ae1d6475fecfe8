/*
 * Shows a searchable list of question-and-answer entries built from the array that MyApplication's
 * getFAQByLang returns. onCreate copies each entry into a ContentValues with "key" and "value",
 * then hands the full list to FAQAdapter. A row click opens FAQDetailsActivity with that pair, or
 * opens a web page for the tariff marker entry. Each edit in the search box filters the full list
 * again and pushes the result to the adapter.
 */
package ge.lemondo.myphone.ui.faq.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.faq.adapters.FAQAdapter;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends BaseActivity {
    FAQAdapter mAdapter;
    private EditText searchEditText;
    /**
     * This is the full, unfiltered list, and every search starts from it, so clearing the box
     * brings every entry back.
     */
    private List<ContentValues> faqList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        final ListView listView = (ListView) findViewById(R.id.faq_list_view);
        searchEditText = (EditText)findViewById(R.id.faq_search_edit_text);

        faqList = new ArrayList<>();
        try {
            // A bad entry, such as one without "value", ends the loop. If entry 3 fails, only
            // entries 0 to 2 are listed.
            for (int i = 0; i < MyApplication.getInstance().getFAQByLang().length(); i++) {
                ContentValues values = new ContentValues(2);
                values.put("key", MyApplication.getInstance().getFAQByLang().getJSONObject(i).getString("key"));
                values.put("value", MyApplication.getInstance().getFAQByLang().getJSONObject(i).getString("value"));
                faqList.add(values);
            }
        }catch (Exception e){
            // keep whatever entries were parsed before the failure
        }
        mAdapter = new FAQAdapter(this, faqList);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is read through the list view's adapter rather than from faqList by
                // index, so it follows whatever rows the adapter is showing.
                ContentValues values = (ContentValues)listView.getItemAtPosition(position);

                // An answer equal to the __TARIFF__ marker is never shown as text. That row opens
                // a web page through ACTION_VIEW instead.
                if(!values.getAsString("value").equals("__TARIFF__")) {
                    Intent intent = new Intent(FAQActivity.this, FAQDetailsActivity.class);
                    intent.putExtra("question", values.getAsString("key"));
                    intent.putExtra("answer", values.getAsString("value"));
                    startActivity(intent);
                    // The details screen slides in from the right while this one stays in place,
                    // and onBackPressed in both activities plays the reverse.
                    overridePendingTransition(R.anim.right_to_left_in, R.anim.none);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carrier.example/tarrifs/")));
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            // This list is rebuilt on every text change, so each result is a fresh list and never
            // a narrowed earlier one.
            private List<ContentValues> filterList;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterList = new ArrayList<>();
                // The query is trimmed and lower-cased, so matching ignores case and surrounding
                // spaces. An empty box gives "", which every string contains, so all entries
                // return.
                String filterString = searchEditText.getText().toString().trim().toLowerCase();

                for(int i = 0; i < faqList.size(); i++) {
                    // A substring of either the answer or the question is enough. Typing "Roam"
                    // keeps an entry whose question is "What is roaming?".
                    if (faqList.get(i).getAsString("value").toLowerCase().contains(filterString) || faqList.get(i).getAsString("key").toLowerCase().contains(filterString)) {
                        filterList.add(faqList.get(i));
                    }
                }

                mAdapter.refresh(filterList );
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
        overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
    }

    /**
     * From Lollipop on, the window must draw system bar backgrounds and must not be translucent
     * for setStatusBarColor to take effect.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }
}
