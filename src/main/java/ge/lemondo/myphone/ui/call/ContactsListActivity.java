package ge.lemondo.myphone.ui.call;

import android.os.Bundle;

import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.navigation.fragments.ContactsListFragment;

/**
 * The contacts list opened from the call screen, so a contact can be looked up during a call.
 */
public class ContactsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ContactsListFragment.newInstance())
                    .commit();
        }
    }
}
