/*
 * Runs a phone dial pad screen: key presses insert characters into a phone-input field at the
 * cursor, a delete key removes characters, and the call key places a SIP call through CallManager.
 * Once the text reaches three characters, each edit restarts a contacts loader that looks the
 * typed number up by phone and shows the first matching display name. If nothing matches, the
 * lookup may be retried with a mapped number from MyApplication's lists. mSearchString is shared
 * between the text watcher, onCreateLoader and onLoadFinished. The loader manager only exists
 * after onActivityCreated, so lookups during earlier text changes are skipped.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.contacts.EditContactDetailsActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.utils.Utils;


public class DialpadFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private LinearLayout rootView;
    private EditText numberEditText;
    private TextView contactTextView;
    private MainActivity mActivity;

    private LoaderManager mLoaderManager;
    private static final String[] PROJECTION = new String[]{ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
    private static final int LOADER_CONTACTS_ID = 0;
    private String mSearchString = "";

    /**
     * Inserts the character at the cursor, or overwrites the selected range. For "123" with the
     * cursor at 1, pressing 4 gives "1423".
     */
    private void clickedCharacter(String character) {
        int start = numberEditText.getSelectionStart();
        int end = numberEditText.getSelectionEnd();

        // Selection offsets can be -1 when the field has no selection, so both are clamped to 0
        // and the character goes at the start.
        start = Math.max(start, 0);
        end = Math.max(end, 0);
        // Replace the selection, if there is one, with the character
        numberEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                character, 0, character.length());
    }

    public static DialpadFragment newInstance() {
        return new DialpadFragment();
    }

    /**
     * Keeps mSearchString equal to the field text and starts a contact lookup for it. Added in
     * onCreateView and removed in onDetach.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSearchString = s.toString();
            // Fewer than three characters, or no loader manager yet, clears the shown name instead
            // of querying. Setting "12" clears the name, and "123" restarts the loader.
            if(s.length() >= 3 && mLoaderManager != null) {
                mLoaderManager.restartLoader(LOADER_CONTACTS_ID, null, DialpadFragment.this);
            } else {
                contactTextView.setText("");
            }

            // Hides the cursor once the field is emptied, matching the delete and long-press
            // handlers. A click on the field shows it again.
            if (TextUtils.isEmpty(s)) {
                numberEditText.setCursorVisible(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_dialpad_tab, container, false);
        numberEditText = (EditText) rootView.findViewById(R.id.call_tab_number_text_view);
        numberEditText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        numberEditText.setCursorVisible(true);
                    }
                }
        );

        // A raw phone input type together with selectable text lets the field keep a cursor and
        // selection while the dial pad keys supply the input.
        numberEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        numberEditText.setTextIsSelectable(true);

        // Placeholder that matches no contact until the user types
        mSearchString = "$//&*";
        final RelativeLayout deleteLayout = (RelativeLayout) rootView.findViewById(R.id.dialpad_tab_delete_layout);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The trimmed text decides the branch: a field holding only whitespace hides the
                // cursor and is left unchanged.
                String s = numberEditText.getText().toString().trim();
                if(!TextUtils.isEmpty(s)) {

                    int selectionStart = numberEditText.getSelectionStart();
                    int selectionEnd = numberEditText.getSelectionEnd();

                    selectionStart = Math.max(selectionStart, 0);
                    selectionEnd = Math.max(selectionEnd, 0);
                    // With no selection, the range is widened by one character to the left, so
                    // "123" with the cursor at 3 becomes "12". At offset 0 the range stays empty
                    // and nothing is removed.
                    if(selectionStart == selectionEnd && selectionStart > 0) {
                        selectionStart -= 1;
                    }
                    // Delete the selection, if there is one
                    numberEditText.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
                            "", 0, 0);


                } else {
                    numberEditText.setCursorVisible(false);
                }
            }
        });

        deleteLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clearing the text also fires the watcher, which blanks the contact name.
                numberEditText.setText("");
                numberEditText.setCursorVisible(false);
                return true;
            }
        });


        final View addContactLayout = rootView.findViewById(R.id.dialpad_tab_add_contact_layout);
        addContactLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String number = numberEditText.getText().toString().trim();
                        // Opens the contact editor with _id -1 and the trimmed typed number as
                        // PhoneNo.
                        Intent intent = new Intent(mActivity, EditContactDetailsActivity.class);
                        intent.putExtra("_id", (long) -1);
                        intent.putExtra("PhoneNo", number);
                        startActivity(intent);
                    }
                }
        );

        // Each key's tag is the character it types, and dialpadClickListener inserts that tag.
        rootView.findViewWithTag("1").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("2").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("3").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("4").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("5").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("6").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("7").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("8").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("9").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("0").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("*").setOnClickListener(dialpadClickListener);
        rootView.findViewWithTag("#").setOnClickListener(dialpadClickListener);
        // Only the 0 key gets a long-press handler, which makes it type "+".
        rootView.findViewWithTag("0").setOnLongClickListener(dialpadLongClickListener);

        contactTextView = (TextView) rootView.findViewById(R.id.dialpad_contact_textview);
        // Registered last so that setting up the views above does not trigger a lookup before
        // contactTextView is assigned.
        numberEditText.addTextChangedListener(mTextWatcher);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Guards against onDetach running for a fragment whose view was never created.
        if(numberEditText != null) {
            numberEditText.removeTextChangedListener(mTextWatcher);
        }
    }

    View.OnClickListener dialpadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            clickedCharacter((String) v.getTag());
        }
    };

    /**
     * Maps a long press to an alternate character by the key's tag. For an unmapped tag it returns
     * false, so the long press is not consumed.
     */
    View.OnLongClickListener dialpadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String digit = (String) v.getTag();
            boolean consumed = true;
            switch (digit) {
                case "*":
                    clickedCharacter(",");
                    break;

                case "#":
                    clickedCharacter(";");
                    break;

                case "0":
                    clickedCharacter("+");
                    break;

                default:
                    consumed = false;
                    break;

            }
            return consumed;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is cast to MainActivity, so this fragment can only be hosted by that
        // activity.
        mActivity = (MainActivity) getActivity();

        rootView.findViewById(R.id.dialpad_tab_call_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String number = numberEditText.getText().toString().trim();
                        // An empty or whitespace-only field shows a toast and places no call.
                        // Otherwise the trimmed number goes to CallManager.
                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(mActivity, "Please enter the number", Toast.LENGTH_SHORT).show();
                        } else {
                            CallManager.getInstance().makeCall(number);
                        }
                    }
                }
        );


        // A tel: URI in the launching intent prefills the field. The watcher sees that text, but
        // mLoaderManager is still null here, so no restart happens. initLoader below then queries
        // with that number.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // Prefills the field from a tel: URI with a non-empty number, e.g. "tel:555" gives
            // "555". The number is decoded, so "tel:%2B555" gives "+555".
            if (uri != null && uri.toString().length() > "tel:".length() && uri.toString().startsWith("tel:")) {
                numberEditText.setText(uri.getSchemeSpecificPart());
            }
        }

        mLoaderManager = getLoaderManager();
        // initLoader builds its first loader from the current mSearchString: the prefilled number,
        // or the placeholder set in onCreateView.
        mLoaderManager.initLoader(LOADER_CONTACTS_ID, null, DialpadFragment.this);

    }


    /**
     * Builds the phone lookup loader for the current mSearchString, read when the loader is
     * created or restarted.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_CONTACTS_ID:
                int actionPermission = ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                        Manifest.permission.READ_CONTACTS);
                // Without READ_CONTACTS permission, no CursorLoader is built and null is returned.
                if(actionPermission == PackageManager.PERMISSION_GRANTED) {
                    // PhoneLookup's filter URI takes the number as an encoded path segment, and
                    // matching rows are sorted by display name in ascending order.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(mSearchString));
                    loader = new CursorLoader(getActivity(), contactUri, PROJECTION, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CONTACTS_ID:
                // The old name is cleared first, so a null cursor leaves the label empty.
                contactTextView.setText("");
                if(cursor != null) {
                    if(cursor.getCount() >= 1) {
                        cursor.moveToFirst();
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        contactTextView.setText(name);
                    } else {
                        contactTextView.setText("");
                        // The retry is attempted only when the result of Utils.parsePhoneNumber,
                        // followed by "/", occurs in the app's phones string. It is also required
                        // that this number is not a key of the mobile map.
                        mSearchString = Utils.parsePhoneNumber(mSearchString);
                        if(MyApplication.getInstance().getMyphonePhonesString().contains(mSearchString + "/")) {
                            if(!MyApplication.getInstance().getMyphoneMobileList().containsKey(mSearchString)) {
                                // Retry the lookup with the mobile number mapped to this number
                                mSearchString = Utils.getKeyByValue(mSearchString, MyApplication.getInstance().getMyphoneMobileList());
                                // The number is replaced by the key that maps to it, and the
                                // restart reads the new mSearchString.
                                mLoaderManager.restartLoader(LOADER_CONTACTS_ID, null, DialpadFragment.this);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_CONTACTS_ID:
                break;
        }
    }
}
