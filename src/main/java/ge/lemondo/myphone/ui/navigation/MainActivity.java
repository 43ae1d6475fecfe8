package ge.lemondo.myphone.ui.navigation;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.common.activities.TermsActivity;
import ge.lemondo.myphone.ui.faq.activities.FAQActivity;
import ge.lemondo.myphone.ui.navigation.fragments.ContactsListFragment;
import ge.lemondo.myphone.ui.navigation.fragments.DialpadFragment;
import ge.lemondo.myphone.ui.navigation.fragments.MessagesListFragment;
import ge.lemondo.myphone.ui.navigation.fragments.RecentCallsFragment;
import ge.lemondo.myphone.ui.settings.AccountSettingsActivity;
import ge.lemondo.myphone.utils.JSONParser;

/**
 * Main screen: the contacts, dialpad, recent calls and messages tabs, the edit bar the tabs use
 * while items are selected, and the entries for account settings, FAQ, terms and the language.
 */
public class MainActivity extends BaseActivity {

    private Fragment[] tabs;
    private View editBar;
    private TextView editTitleTextView;
    private View.OnClickListener editOnClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editBar = findViewById(R.id.main_edit_bar);
        editTitleTextView = (TextView) findViewById(R.id.main_edit_title);

        tabs = new Fragment[]{new ContactsListFragment(), new DialpadFragment(),
                new RecentCallsFragment(), new MessagesListFragment()};
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment tab : tabs) {
            transaction.add(R.id.main_fragment_container, tab);
        }
        transaction.commit();
        // A tel: number opens the dialpad, which reads it from the intent.
        showTab(getIntent().getData() != null ? 1 : 0);

        // Nothing else starts SIP for a user who was already signed in.
        if (MyApplication.getInstance().getValue("is_signed", false)) {
            startService(new Intent(this, SipService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public void onTabClick(View view) {
        int position = Integer.parseInt((String) view.getTag());
        showTab(position);
        // The recent calls open without a selection, their long press (which starts one) armed.
        if (tabs[position] instanceof RecentCallsFragment) {
            ((RecentCallsFragment) tabs[position]).clearEditMode();
        }
    }

    private void showTab(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == position) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
        }
        transaction.commit();
    }

    public void onAccountSettingsClick(View view) {
        startActivity(new Intent(this, AccountSettingsActivity.class));
    }

    public void onFAQClick(View view) {
        startActivity(new Intent(this, FAQActivity.class));
    }

    // Without the "register" extra the terms are shown without the accept button.
    public void onTermsClick(View view) {
        startActivity(new Intent(this, TermsActivity.class));
    }

    /**
     * Switches between English and Georgian: saves "Lang", applies it (MyApplication.applyLanguage,
     * as at start), relabels this screen and tells the tabs.
     */
    public void onLanguageClick(View view) {
        String lang = MyApplication.getInstance().getValue("Lang", "en").equals("en") ? "ka" : "en";
        MyApplication.getInstance().savePreference("Lang", lang);
        getResources().updateConfiguration(MyApplication.getInstance().applyLanguage(), null);

        int[][] labels = {{R.id.main_account_settings, R.string.settings_account}, {R.id.main_faq, R.string.settings_faq},
                {R.id.main_terms, R.string.settings_terms}, {R.id.main_language, R.string.settings_language},
                {R.id.main_tab_contacts, R.string.contacts}, {R.id.main_tab_keypad, R.string.keypad},
                {R.id.main_tab_calls, R.string.calls}, {R.id.main_tab_chat, R.string.chat}};
        for (int[] label : labels) {
            ((TextView) findViewById(label[0])).setText(label[1]);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ge.lemondo.myphone.change_language"));
    }

    public void onEditClick(View view) {
        if (editOnClickListener != null) {
            editOnClickListener.onClick(view);
        }
    }

    /**
     * Shows the edit bar with a title and the count of selected items, or hides it.
     */
    public void setEditMode(boolean editMode, String title, int count) {
        editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        editTitleTextView.setText(editMode ? title + " (" + count + ")" : "");
    }

    public void setEditOnClickListener(View.OnClickListener listener) {
        editOnClickListener = listener;
    }

    /**
     * Asks the server which contacts are MyPhone users, off the main thread, once at a time, then
     * tells the contacts list to refresh.
     */
    public void synchronizeContacts() {
        final MyApplication application = MyApplication.getInstance();
        if (application.isMyPhoneContactSynching()) {
            return;
        }
        application.setMyPhoneContactSynching(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONParser.getInstance().checkContacts();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    application.setMyPhoneContactSynching(false);
                }
                LocalBroadcastManager.getInstance(application)
                        .sendBroadcast(new Intent("ge.lemondo.myphone.refresh_myphone_contacts"));
            }
        }).start();
    }
}
